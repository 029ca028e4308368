/*
 * Names the AbstractPersistence subclass that receives the scraped record list; runtime retention
 * lets the annotation be read reflectively.
 */
package com.elletec.spider.annotation;

import com.elletec.spider.AbstractPersistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Persistence {

    /**
     *
     * @return class name, which implements {@link AbstractPersistence}
     */
    Class<? extends AbstractPersistence> className();

}

package com.elletec.spider.annotation;

import com.elletec.spider.AbstractMapper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the AbstractMapper subclass whose map translates this field's values.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mapper {

    /**
     *
     * @return class name, which implements {@link AbstractMapper}
     */
    Class<? extends AbstractMapper> className();

}

/*
 * Names an AbstractBreakCondition subclass whose breakSpider compares previous and current data to
 * decide whether processing of a page stops.
 */
package com.elletec.spider.annotation;

import com.elletec.spider.AbstractBreakCondition;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BreakCondition {

    /**
     *
     * @return name of {@link AbstractBreakCondition}
     */
    Class<? extends AbstractBreakCondition> className();
}

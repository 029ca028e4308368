package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.StaticValue} annotation is specified, value of field will be substituted by given in 'value' static value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface StaticValue {

    /**
     * @return a static value of field.
     */
    String value();
}

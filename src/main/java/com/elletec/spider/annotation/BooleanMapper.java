package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Field value is true, if it matches each element in values array. Otherwise value is set to 'false'.
 * If {@link BooleanMapper} annotation is specified, value of the field will be interpreted as boolean, otherwise the field value should be String.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BooleanMapper {

    /**
     * The list of values, which should be interpreted as 'true'
     */
    String[] trueValues();

    /**
     * If set to 'true' - values will be represented as regular expressions
     */
    boolean regularExpression() default false;
}

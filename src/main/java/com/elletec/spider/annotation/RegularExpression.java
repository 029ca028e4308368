package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * one String value can be parsed into multiple fields by regex group
 * Here we have regular expression search. If {@code group} value is specified - return that rather than whole match with the pattern.
 * If {@code formatNicely} value is specified - replace white space with commas.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RegularExpression {

    /**
     * the regular expression to validate the value of this field
     */
    String value();

    /**
     * When true, white space in the match is replaced with commas.
     */
    boolean formatNicely() default false;

    /**
     * Returns that regex group rather than whole match with the pattern.
     *
     * @return the regex group
     */
    int group() default 1;

}

package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.OmitField} annotation is specified, the field will be incorporated into 'hammers' mechanism, but its value will be omited in {@link com.elletec.spider.AbstractPersistence#persist(List)} method.
 * This can be used for writing offline 'hammering' logic.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OmitField {

}

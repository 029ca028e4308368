package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.Required} annotation is specified, the field will be used as a parameter for query
 * Login automatically is such a field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
}

package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.Anonymous} annotation is specified - anonymous request will be used
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Anonymous {

    /**
     * FQDN URL to proxy.json file
     */
    String proxy();

}

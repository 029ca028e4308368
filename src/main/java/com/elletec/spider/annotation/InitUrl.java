package com.elletec.spider.annotation;

import com.elletec.spider.HttpMethod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Request made before the main spider URL; an empty host falls back to the Spider url.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InitUrl {

    /**
     * HTTP method
     */
    HttpMethod method() default HttpMethod.GET;

    /**
     * @return path of the URL to request!
     */
    String path();

    /**
     * @return host part of the URL. If absent - then 'url' from {@link com.elletec.spider.annotation.Spider} annotation will be taken.
     */
    String host() default "";
}

package com.elletec.spider.annotation;

import com.elletec.spider.HttpSessionType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.HttpSession} annotation is specified, every request will be a part of standalone session
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpSession {

    /**
     * @return type of session
     */
    HttpSessionType sessionType() default HttpSessionType.NONE;

}

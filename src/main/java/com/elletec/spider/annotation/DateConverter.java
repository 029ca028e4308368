package com.elletec.spider.annotation;

import com.elletec.spider.AbstractDateConverter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.DateConverter} annotation is specified, the value of field is interpreted as a java.util.Date object.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DateConverter {

    /**
     *
     * @return Class name, which implements {@link com.elletec.spider.AbstractDateConverter}
     */
    Class<? extends AbstractDateConverter> className();

    /**
     *
     * @return 2 letter language code value of language.
     */
    String languageCode() default "";

}

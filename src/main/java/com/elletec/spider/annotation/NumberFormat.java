package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.NumberFormat} annotation is specified, value of field is interpreted as a number.
 * Every value parsed by {@link com.elletec.spider.annotation.RegularExpression} will be handled as a float number if {@code class} is like typeof Float or Integer and all Cyrillic characters will be removed.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NumberFormat {

    /**
     *
     * @return locale like de_DE, en_US, etc
     */
    String locale();

}

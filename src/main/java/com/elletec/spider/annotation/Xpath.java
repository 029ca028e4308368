package com.elletec.spider.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.Xpath} annotation is specified, value of field will parse value from XPath expression.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Xpath {

    /**
     * the XPath expression, which selects a field from HTML document.
     */
    String xPathExpr();

    /**
     * @return the position in the document - set to '-1' if you want parse all elements in the document.
     */
    int itemPosition() default 0;

    /**
     * @return true, if all XPaths elements in one HTML document should be grouped by XPath position
     */
    boolean groupSequenceElements() default false;
}

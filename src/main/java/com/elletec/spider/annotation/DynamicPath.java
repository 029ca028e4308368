package com.elletec.spider.annotation;

import com.elletec.spider.DynamicPathType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * If {@link com.elletec.spider.annotation.DynamicPath} annotation is specified, value of field replaces some 'position' in the path of URL.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicPath {

    /**
     * If field type is not primitive object, then specify the field name, from which to take value, otherwise leave empty.
     */
    String field() default "";

    /**
     *
     * @return the DynamicPathType
     */
    DynamicPathType dynamicPathType() default DynamicPathType.FIELD;

    /**
     *
     * @return the delimiter in a path
     */
    String delimiter();

    /**
     *
     * @return the position in the delimited path, which should be replaced with this value
     */
    int position();
}

package com.elletec.spider.annotation;

import com.elletec.spider.HttpMethod;
import com.elletec.spider.PagingParameterType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a bean class as a spider target; url and path are required, everything else has a default.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Spider {

    /**
     * Query type - GET or POST
     *
     * @return
     */
    HttpMethod method() default HttpMethod.GET;

    /**
     * See documentation for {@link PagingParameterType}
     *
     * @return the pagingParameterType
     */
    PagingParameterType pagingParameterType() default PagingParameterType.RFC;

    /**
     * For xml format: the nested pagingParameterDelimiter e.g. '\' ('2\camera\search.xml')
     * for html format: the paging parameter delimiter of parameter with page number e.g. ';' (".../result.html?listspec/101;27;0.html")
     *
     * @return the nestedPagingParameterDelimiter or pagingParameter Delimiter
     */
    String nestedPagingParameterDelimiter() default ";";

    /**
     * For xml format: the name of nested pagingParameterName e.g. 'search'
     * for html format: the name of parameter with page number e.g. ';'
     *
     * @return the name of nested pagingParameterName
     */
    String nestedPagingParameterName() default ";";

    /**
     * Name of parameter to use as an identifier parameter.
     *
     * @return the name of identifier parameter
     */
    String identifierParameterName() default "";

    /**
     * Regexp for HTML, and 'requestUrl' for XML.
     *
     * @return
     */
    String url();

    /**
     * Template of URL path to substitute user parameter in, e.g.: "search?string="*"&user_id="*"&Survey="..."
     *
     * @return
     */
    String path();

    /**
     * Defines, whether the spider should be treated as a dynamic spider.
     *
     * @return
     */
    boolean dynPath() default false;

    /**
     * URLs can contain special encoding characters, like 'Ä', to prevent unexpected errors, we can define this parameter
     *
     * @return predefined encoding e.g. 'ISO-8859-1'
     */
    String encoding() default "UTF-8";

    /**
     * With {@link com.elletec.spider.annotation.InitUrl} can determine, whether subsequent requests should be made to determine complete result set.
     * It normally consists of one page and then runs through all remaining pages in round trips.
     * If {@code multiplePages} is {@code false} then single pages will be retrieved distinctively
     *
     * @return whether multiple pages are requested
     */
    boolean multiplePages() default false;

    /**
     * Determines, whether the (empty) objects in the request should be filtered out.
     * @return
     */
    boolean filterEmptyObjects() default false;

}

package com.elletec.spider.annotation;

import com.elletec.spider.PaginatedType;
import com.elletec.spider.PagingParameterType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Paging settings; with PARAM the offset runs startValue, startValue+step, and so on.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Paginated {

    /**
     *
     * @return pagination type! {@link PaginatedType#PARAM} or {@link PaginatedType#REGEXP}
     */
    PaginatedType paginatedType() default PaginatedType.PARAM;

    /**
     *
     * @return the nested pagingParameterDelimiter
     */
    String nestedPagingParameterDelimiter() default ";";

    /**
     *
     * @return the name of nested pagingParameterName
     */
    String nestedPagingParameterName() default "";

    /**
     *
     * @return the pagingParameterType {@link com.elletec.spider.PagingParameterType}
     */
    PagingParameterType pagingParameterType() default PagingParameterType.RFC;


    /**
     * Name of offset parameter to replace with next value.
     *
     * @return the name of offset parameter
     */
    String offsetParameterName() default "";

    /**
     * Name of a parameter for maximum objects to retrieve in one query.
     *
     * @return the name of rows parameter
     */
    String rowsParameterName() default "";

    /**
     * How much to add to 'offset' to query next page. This normally equals to 'rows' value.
     *
     * @return
     */
    int step() default 20;

    /**
     * The first value of ' offset'. Default is 0.
     *
     * @return
     */
    int startValue() default 0;

    /**
     * Sometimes with pagination there are duplicate results in the query. If false paginator stops only, when empty result set is reached. Default is: true.
     *
     * @return
     */
    boolean stopOnDuplicates() default true;

    /**
     * @return The Regular Expression value to retrieve next URL, which will be used in query!
     */
    String nextUrlRegExp() default "";

}

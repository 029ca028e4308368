/*
 * Pagination modes for the Paginated annotation: PARAM is its default and REGEXP the other choice.
 */
package com.elletec.spider;

public enum PaginatedType {

    PARAM,
    REGEXP

}

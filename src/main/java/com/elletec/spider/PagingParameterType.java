package com.elletec.spider;

/**
 * Selects how the paging offset and row count are written into the URL.
 */
public enum PagingParameterType {

    /**
     * Creates parameters like .../offset=2&rows=1000
     */
    RFC,
    /**
     * Creates parameters like .../2\1000\search.xml or .../search.html?viewmode=list&search_page=2&...
     */
    NESTED,
    /**
     * Creates parameters like ...&page=4".
     * Needs to be supported on server side.
     */
    REWRITEPATH
}

/*
 * Kinds of value a DynamicPath annotation substitutes into the URL path; FIELD is the default.
 */
package com.elletec.spider;

public enum DynamicPathType {

    FIELD,
    PAGING;

}

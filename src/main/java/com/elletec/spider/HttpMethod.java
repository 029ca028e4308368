/*
 * HTTP request methods selectable in the Spider and InitUrl annotations, where GET is the default.
 */
package com.elletec.spider;

public enum HttpMethod {

    GET, HEAD, POST, PUT, DELETE, TRACE, OPTIONS;

}

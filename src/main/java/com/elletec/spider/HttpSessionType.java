package com.elletec.spider;

/**
 * Chooses whether requests carry a session taken from the server.
 */
public enum HttpSessionType {

    /**
     * Retrieves session via JSESSIONID or via Set-Cookie: JSESSIONID=*;* header
     */
    JSESSIONID,

    /**
     * No session
     */
    NONE;

}

package com.elletec.spider;

/**
 * Run modes; the only one keeps no data but cookies.
 */
public enum SpiderMode {

    /**
     * Doesn't store data except cookies in any persistence.
     */
    NONPERSISTENT

}

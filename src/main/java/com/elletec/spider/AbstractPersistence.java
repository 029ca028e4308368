/*
 * Base for storage back ends: persist receives the collected records as one list, with a debug
 * flag alongside.
 */
package com.elletec.spider;

import java.util.List;

public abstract class AbstractPersistence {

    public boolean isDebug;

    public abstract void persist(List<Object> data);

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }
}

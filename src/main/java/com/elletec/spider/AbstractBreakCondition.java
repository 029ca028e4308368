package com.elletec.spider;

/**
 * Decides per page whether crawling stops, by comparing the data read before with the data read
 * now.
 */
public abstract class AbstractBreakCondition {

    /**
     *
     * @param previousData
     * @param currentData
     * @return 'true' if 'Spider' should stop processing 'Page' with given URL, and 'false' otherwise
     */
    public abstract boolean breakSpider(Object previousData, Object currentData);

}

package com.elletec.spider;

import java.util.Map;

/**
 * Supplies a fixed key-to-value map used to translate scraped values.
 */
public abstract class AbstractMapper {

    /**
     * Maps some values to other values.
     *
     * @return mapped value.
     */
    public abstract Map<String,?> map();

}

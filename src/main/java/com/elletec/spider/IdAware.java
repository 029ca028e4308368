package com.elletec.spider;

/**
 * If a bean implements {@link IdAware} interface, every record will have a value for identifier parameter.
 */
public interface IdAware {

    /**
     *
     * @param id record identifier.
     */
    void setId(Integer id);

    /**
     * Returns a record identifier
     * @return
     */
    Integer getId();
}

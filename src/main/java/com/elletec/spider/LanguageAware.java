package com.elletec.spider;

/**
 * If a bean implements {@link com.elletec.spider.LanguageAware} interface, every record will have a value for parameter {@link com.elletec.spider.annotation.StaticValue}.
 */
public interface LanguageAware {

    /**
     * Sets a 2 letter value of language.
     * @param language
     */

    void setLanguage(String language);

    /**
     * Returns a 2 letter value of language.
     * @return
     */
    String getLanguage();
}

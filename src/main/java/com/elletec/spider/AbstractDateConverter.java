/*
 * Base for pluggable parsers that turn scraped date strings into Date objects, carrying an
 * optional language code subclasses can read.
 */
package com.elletec.spider;

import java.text.ParseException;
import java.util.Date;

public abstract class AbstractDateConverter {

    private String languageCode;

    public abstract Date convert(String date) throws ParseException;

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

}

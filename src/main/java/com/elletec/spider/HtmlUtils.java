package com.elletec.spider;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Helpers for the raw HTML text of a page.
 */
public class HtmlUtils {

    /**
     * Turns HTML entities, named and numeric, into the characters they stand for.
     */
    public static String removeHtmlEntities(String html) {
        // Example: "Caf&eacute; Society" becomes "Café Society"; a null input returns null.
        return StringEscapeUtils.unescapeHtml4(html);
    }

}

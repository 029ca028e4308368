/*
 * Declares a scrape target purely through annotations: the class-level Spider gives the site URL
 * and page path, the class-level Xpath selects the repeated table blocks, and each setter's Xpath
 * names the element whose value fills that field. The date stays a raw String because no
 * DateConverter is applied.
 */
package com.elletec.spider.examples;

import com.elletec.spider.annotation.Spider;
import com.elletec.spider.annotation.Xpath;

/**
 * Example of a spider to parse http://tvmovie.de
 */
@Spider(url = "http://tvmovie.de", path = "Jetzt_im_TV.19.0.html")
@Xpath(xPathExpr = "//div[@class='user-M040JetztImTV']/table/tr/td[1]//table")
public class TVMovie {

    private String name;
    private String date;

    public String getName() {
        return name;
    }

    @Xpath(xPathExpr = "//div[@class='c_m040_text']/a")
    public void setName(String name) {
        this.name = name;
    }


    public String getDate() {
        return date;
    }

    @Xpath(xPathExpr = "//div[@class='c_m040_uhrzeit']")
    public void setDate(String date) {
        this.date = date;
    }
}

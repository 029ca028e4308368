package com.elletec.spider;

/**
 * Every field, which type implements this interface together with {@link com.elletec.spider.annotation.Required} annotation should be processed as request parameter.
 */
public interface ParameterAware {
}

package com.elletec.spider;

import com.elletec.spider.util.Util;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Retry policy for the Apache HTTP client used by the spider.
 */
public class SpiderHttpRetryHandler implements HttpRequestRetryHandler {

    /**
     * Loaded once when the class loads; if the bundle is missing this is null and every retry
     * check fails.
     */
    public static final ResourceBundle PROPERTIES = Util.getProperties();

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

        // Read on each call, so a missing or non-numeric maxHttpRetry key throws here rather than
        // at startup.
        Integer maxRetry = Integer.valueOf(PROPERTIES.getString("maxHttpRetry"));

        // executionCount starts at 1, so a limit of 3 allows at most two retries.
        if (executionCount >= maxRetry) {
            // Do not retry if over max retry count
            return false;
        }
        if (exception instanceof NoHttpResponseException) {
            // Retry if the server dropped connection on us
            return true;
        }
        if (exception instanceof SSLHandshakeException) {
            // Do not retry on SSL handshake exception
            return false;
        }
        // Requests with a body are not retried, since sending them again could repeat a change on
        // the server.
        HttpRequest request = (HttpRequest) context.getAttribute("http.request");
        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
        if (idempotent) {
            // Retry if the request is considered idempotent
            return true;
        }
        return false;
    }

}

package app.service;

import java.util.HashMap;

/**
 * One parsed HTTP request head: method, raw target, path, query string (null when absent) and lower-cased headers.
 */
public final class HttpRequest {
    public final String method;
    public final String target;
    public final String path;
    public final String query;
    public final HashMap<String, String> headers;

    public HttpRequest(String method, String target, String path, String query, HashMap<String, String> headers) {
        this.method = method;
        this.target = target;
        this.path = path;
        this.query = query;
        this.headers = headers;
    }
}

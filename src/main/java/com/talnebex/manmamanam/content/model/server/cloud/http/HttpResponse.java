package com.talnebex.manmamanam.content.model.server.cloud.http;

import java.util.List;
import java.util.Map;

/**
 * The reply to an HttpRequest: its body as text and its headers.
 */
public class HttpResponse {
    /**
     * The response body, or null when nothing could be read.
     */
    public String body;
    private Map<String, List<String>> headers;

    public void bindHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /**
     * The last value of the header with this name, matched without regard to case; null when the
     * header is absent or headers were never bound.
     */
    public String getHeaderField(String name) {
        if (headers == null || name == null)
            return null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                List<String> values = entry.getValue();
                return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
            }
        }
        return null;
    }
}

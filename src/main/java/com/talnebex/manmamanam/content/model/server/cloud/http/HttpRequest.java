/*
 * Holds an outgoing HTTP request (address, method, timeouts, headers and form parameters) and
 * joins the parameters into a body string. The from factories split a raw path at its first '?'
 * into an address and key/value pairs, add default headers, and set timeouts of 10000 and 30000.
 * Parameters added afterwards reach getRequestParameters only after build runs again, because that
 * getter returns the cached string.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http;

import com.talnebex.manmamanam.content.common.Pair;

import java.util.ArrayList;
import java.util.List;

public class HttpRequest {

    /**
     * Static and mutable; the one-argument from reads it at call time, so reassigning it changes
     * every request built afterwards.
     */
    public static String USER_AGENT = "ManMamanamAndroid/UNKNOWN";
    public String address;
    public String requestMethod = "POST";
    public int connectionTimeout;
    public int readTimeout;
    public String rawUrl;
    private List<Pair<String, String>> requestProperties = new ArrayList<>();
    private List<Pair<String, String>> requestParameters = new ArrayList<>();
    private String requestParametersString;

    /**
     * Keys compare case-sensitively, so a "user-agent" key would be appended next to the
     * "User-Agent" entry that from adds instead of replacing it.
     */
    public void addRequestProperty(String field, String newValue) {
        boolean isNew = true;
        for (Pair<String, String> pair : requestProperties) {
            if (pair.getKey().equals(field)) {
                isNew = false;
                pair.setValue(newValue);
            }
        }
        if (isNew) {
            requestProperties.add(Pair.of(field, newValue));
        }
    }

    /**
     * Appends without checking for existing keys, so a repeated field shows up twice in the built
     * body.
     */
    public void addRequestParameters(String field, String newValue) {
        requestParameters.add(Pair.of(field, newValue));
    }

    public List<Pair<String, String>> getRequestProperties() {
        return requestProperties;
    }

    /**
     * Stays null on a directly constructed request until build has run.
     */
    public String getRequestParameters() {
        return requestParametersString;
    }

    /**
     * Joins the pairs without escaping, e.g. [(a,1),(b,2)] gives "a=1&b=2"; an empty list gives
     * "".
     */
    public void build() {
        requestParametersString = "";
        int length = requestParameters.size();
        for (int i = 0; i < length; i ++) {
            Pair<String, String> requestParameter = requestParameters.get(i);
            if (i > 0) requestParametersString += "&";
            requestParametersString += requestParameter.getKey() + "=" + requestParameter.getValue();
        }
    }

    public static HttpRequest from(String queryPath) {
        return from(queryPath, USER_AGENT, null);
    }
    public static HttpRequest from(String queryPath, String userAgent, String authorization) {
        HttpRequest request = new HttpRequest();
        request.rawUrl = queryPath;
        request.requestMethod = "POST";
        request.requestProperties.add(Pair.of("User-Agent", userAgent));
        if (authorization != null) {
            request.requestProperties.add(Pair.of("Authorization", authorization));
        }
        request.requestProperties.add(Pair.of("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));
        request.requestProperties.add(Pair.of("Accept-Encoding", "gzip"));
        request.requestProperties.add(Pair.of("Connection", "Keep-Alive"));
        // For example "/api/x?a=1&b=2" gives the address "/api/x" and the pairs a=1 and b=2, while
        // "/api/x?" gives the address "/api/x" and no parameters.
        int questionIndex = queryPath.indexOf('?');
        String address;
        String queryParameters;
        if (questionIndex == -1) {
            address = queryPath;
            queryParameters = null;
        } else {
            if (questionIndex == queryPath.length() - 1) {
                address = queryPath.substring(0, questionIndex);
                queryParameters = null;
            } else {
                address = queryPath.substring(0, questionIndex);
                queryParameters = queryPath.substring(questionIndex + 1);
            }
        }

        request.address = address;

        if (queryParameters != null) {
            // Empty segments, as in "a=1&&b=2", are skipped. A segment such as "a", "a=b=c" or
            // "a=" throws, because split drops the trailing empty string and leaves a length other
            // than 2.
            for (String parameter : queryParameters.split("&")) {
                if (!parameter.isEmpty()) {
                    String[] parameterValue = parameter.split("=");
                    if (parameterValue.length != 2) {
                        throw new UnsupportedOperationException("Each url parameters must have a key and a value.");
                    }
                    request.addRequestParameters(parameterValue[0], parameterValue[1]);
                }
            }
        }
        // Overwritten by build just below, so the stored body is rebuilt from the pairs, e.g.
        // "a=1&&b=2" becomes "a=1&b=2".
        request.requestParametersString = queryParameters;

        request.connectionTimeout = 10000;
        request.readTimeout = 30000;

        request.build();

        return request;
    }

    /**
     * A request that was never built prints "null?null".
     */
    @Override
    public String toString() {
        return "HttpRequest{" +
                "" + address + "?" + requestParametersString +
                '}';
    }
}

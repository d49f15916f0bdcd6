package com.talnebex.manmamanam.content.model.server.cloud.http;

import com.talnebex.manmamanam.content.common.Pair;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.UserSession;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.FileInfo;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.IServerQueryBuilder;
import com.talnebex.manmamanam.content.model.UserConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Sends the HTTP requests of the remote DAOs. Every request is a POST of its form parameters and
 * carries the current session (see authorization()); gzip replies are unpacked as their
 * Content-Encoding says. Calls block, so they run off the main thread.
 */
public class RemoteServerManager implements IServerManager {
    private static final String TAG = "RemoteServerManager";

    private final IServerQueryBuilder<HttpRequest> queryBuilder = new HttpQueryBuilder();

    public IServerQueryBuilder<HttpRequest> getQueryBuilder() {
        return queryBuilder;
    }

    /**
     * The Authorization header of the logged-in session, "Session &lt;sessionId&gt;:&lt;sessionSecret&gt;",
     * or null when nobody is logged in.
     */
    static String authorization() {
        UserSession session = UserConfig.currentUserSession;
        if (session == null)
            return null;
        return "Session " + session.getSessionID() + ":" + session.getSessionSecret();
    }

    /**
     * Sends the request and reads the whole reply. On a connection failure the body is null, so
     * the DAOs read it as "no reply".
     */
    public HttpResponse getResponse(HttpRequest request) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        try {
            connection = open(request.address, request);
            String parameters = request.getRequestParameters();
            response.body = send(connection, (parameters == null ? "" : parameters).getBytes("UTF-8"));
            response.bindHeaders(connection.getHeaderFields());
        } catch (IOException e) {
            Log.w(TAG, "Request failed: " + request + " reason: " + e);
            response.body = null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }

    /**
     * Sends the request and drops the reply.
     */
    public void sendCommand(HttpRequest request) {
        getResponse(request);
    }

    /**
     * Opens a GET stream on path (a full URL); the caller reads and closes it.
     */
    public InputStream loadInputStream(String path) throws IOException {
        HttpURLConnection connection = open(path, null);
        connection.setRequestMethod("GET");
        InputStream in = readStream(connection);
        if (in == null)
            throw new IOException("No content at " + path);
        return in;
    }

    /**
     * Asks for the size and type of the file at path (a full URL) with a HEAD request.
     */
    public FileInfo getFileInfo(String path) throws IOException {
        HttpURLConnection connection = open(path, null);
        try {
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " for " + path);
            FileInfo fileInfo = new FileInfo();
            fileInfo.length = connection.getContentLength();
            fileInfo.contentType = connection.getContentType();
            return fileInfo;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs data as application/octet-stream to uploadPath (a full URL given by the server) and
     * returns the reply body, or null when the upload failed.
     */
    public String upload(String uploadPath, byte[] data) {
        HttpURLConnection connection = null;
        try {
            connection = open(uploadPath, null);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            return send(connection, data);
        } catch (IOException e) {
            Log.w(TAG, "Upload failed: " + uploadPath + " reason: " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Opens a connection with the request's method, timeouts and headers (or defaults when request
     * is null) and the session's authorization.
     */
    private HttpURLConnection open(String url, HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (request != null) {
            connection.setRequestMethod(request.requestMethod);
            connection.setConnectTimeout(request.connectionTimeout);
            connection.setReadTimeout(request.readTimeout);
            for (Pair<String, String> header : request.getRequestProperties())
                connection.setRequestProperty(header.getKey(), header.getValue());
        } else {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", HttpRequest.USER_AGENT);
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        String authorization = authorization();
        if (authorization != null)
            connection.setRequestProperty("Authorization", authorization);
        return connection;
    }

    /**
     * Writes body to the opened connection and reads the whole reply as text, null when it has
     * none.
     */
    private static String send(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = readStream(connection);
        return in == null ? null : new String(Util.readAll(in), "UTF-8");
    }

    /**
     * The reply stream, unpacked when gzip; the error stream for HTTP errors (null if empty).
     */
    private static InputStream readStream(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding()))
            in = new GZIPInputStream(in);
        return in;
    }
}

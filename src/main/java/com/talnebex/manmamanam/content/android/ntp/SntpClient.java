/*
 * Gets the current time in Unix milliseconds by running two network lookups at once on the
 * application command thread pool. One is a single SNTP query to an NTP pool server and the other
 * reads the Date header of an HTTP GET to google.com. currentTimeMillis prefers the NTP answer,
 * then the HTTP one, then the device clock, so it always returns a value but can block for about
 * 20 s. Both lookups report failure as 0, which the caller reads as no answer.
 */
package com.talnebex.manmamanam.content.android.ntp;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.common.Pair;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

public class SntpClient {
    private static final String serverName = "ir.pool.ntp.org";
    private static final String TAG = "SNTP";

    private static final int TIMEOUT = 10000;

    /**
     * Both tasks are submitted before either is awaited, so the HTTP lookup runs during the NTP
     * wait. When NTP succeeds, the HTTP task is left running and its result is ignored.
     */
    public static long currentTimeMillis() {
        final Future<Long> ntpTask = ApplicationContext.getInstance().getApplicationCommandThreadPool().submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return getCurrentFromNtp();
            }
        });
        final Future<Long> googleTask = ApplicationContext.getInstance().getApplicationCommandThreadPool().submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return getCurrentFromGoogle();
            }
        });
        long current = 0;

        try {
            Long ntpTime;
            try {
                // A timeout is mapped to 0 here so control still reaches the HTTP fallback. An
                // ExecutionException instead goes to the outer catch, which skips that fallback.
                ntpTime = ntpTask.get( TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                Log.w(TAG, "Ntp Future task timed out. reason: "+e);
                ntpTime = 0L;
            }
            if(ntpTime != null && ntpTime != 0)
            {
                current = ntpTime;
            }
            else
            {
                // Fall back to the time reported by the HTTP Date header
                Long googleTime = googleTask.get( TIMEOUT, TimeUnit.MILLISECONDS);
                if (googleTime != null && googleTime != 0) {
                    current = googleTime;
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.w(TAG, "Unable to run future task. reason: "+e);
        }

        // Every failed path leaves 0, so 0 selects the device clock.
        if(current == 0) {
            current = System.currentTimeMillis();
        }

        return current;
    }

    /**
     * Only a ParseException is turned into 0 here. Any other exception ends the task, and
     * currentTimeMillis then catches an ExecutionException and uses the device clock.
     */
    private static long getCurrentFromGoogle() {
        long now = 0;
        try {
            long requestTicks = System.currentTimeMillis();
            HttpRequest request = HttpRequest.from("http://google.com/");
            HttpResponse response = sendGet(request);
            SimpleDateFormat format =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = format.parse(response.getHeaderField("Date"));
            long responseTicks = System.currentTimeMillis();
            // Adds half the round trip to the header time. A request at 1000 ms and a response at
            // 1400 ms add 200 ms. The header carries whole seconds only.
            // The header is read as GMT, so this is UTC like the NTP time.
            now = date.getTime() + (responseTicks - requestTicks) / 2;
        } catch (ParseException e) {
            Log.w(TAG, "Unable to fetch time from google. reason: " + e);
        }
        return now;
    }

    /**
     * Sends one SNTP request over UDP to port 123 and returns the server's transmit time, or 0 if
     * resolving, sending or receiving fails. 2208988800 is the number of seconds from the NTP
     * epoch (1900) to the Unix epoch (1970).
     */
    private static long getCurrentFromNtp() throws IOException {
        long systemTime = 0;
        DatagramSocket socket = null;
        try {
            //Open a UDP socket
            socket = new DatagramSocket();

            InetAddress address = InetAddress.getByName(serverName);

            // Send request
            byte[] buf = new NtpMessage().toByteArray();

            //Create UDP packet
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

            // Record request time
            NtpMessage.encodeTimestamp(packet.getData(), NtpMessage.TRANSMIT_TIMESTAMP_OFFSET, (System.currentTimeMillis() / 1000.0) + 2208988800.0);

            //NTP request
            socket.send(packet);

            // Get response
            socket.setSoTimeout(7000); //set timeout for waiting for response
            packet = new DatagramPacket(buf, buf.length);
            // The reply overwrites the request buffer. The 7 s receive timeout stays under the
            // caller's 10 s wait, and when it expires an IOException gives 0.
            socket.receive(packet);

            NtpMessage msg = new NtpMessage(packet.getData());

            // Unlike the HTTP path, no round-trip correction is applied. The cast also drops the
            // fractional second before scaling: 2208988805.9 gives 5.9, then 5, then 5000 ms.
            systemTime = 1000L * (long) (msg.transmitTimestamp - 2208988800.0);
        } catch (IOException e) {
            Log.w(TAG, "Unable to fetch sntp time. reason: " +e);
        } finally {
            if (socket != null)
                socket.close();
        }
        return systemTime;
    }

    private static HttpResponse sendGet(HttpRequest httpRequest) {
        if (UserConfig.DEBUG_MODE)
            Log.i(TAG, "--------------->GET request: " + httpRequest);
        else
            Log.i(TAG, "GET: " + httpRequest.address);

        String httpURL = httpRequest.rawUrl;
        HttpResponse result = new HttpResponse();
        HttpURLConnection con = null;
        BufferedReader in = null;
        try {
            // This is a static setting, so redirects stay off for every HttpURLConnection in the
            // process, and the Date header comes from the first response received.
            HttpURLConnection.setFollowRedirects(false);
            URL url = new URL(httpURL);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(httpRequest.connectionTimeout);
            con.setReadTimeout(httpRequest.readTimeout);
            con.setRequestMethod("GET");

            for (Pair<String, String> header : httpRequest.getRequestProperties())
                con.setRequestProperty(header.getKey(), header.getValue());

            InputStream inputStream;
            // Reading the content encoding sends the request, and a gzip body is wrapped so that
            // it is read decompressed.
            if ("gzip".equals(con.getContentEncoding())) {
                inputStream = new GZIPInputStream(con.getInputStream());
            } else {
                inputStream = con.getInputStream();
            }

            result.bindHeaders(con.getHeaderFields());

            in = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            StringBuilder responseTmp = new StringBuilder();
            // readLine drops line terminators, so the lines of the body are joined with no
            // separators.
            while ((inputLine = in.readLine()) != null) {
                responseTmp.append(inputLine);
            }
            in.close();
            result.body = responseTmp.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O error the body holds the exception message, and headers are present only
            // if the failure came after bindHeaders.
            result.body = e.getMessage();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
            if (con != null)
                con.disconnect();
        }
        return result;
    }

}

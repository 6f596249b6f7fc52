/*
 * Blocking HTTP client for a single request. It writes the JSON body as UTF-8, accepts only 2xx
 * statuses and parses the whole reply as JSON. Every failure, an unparseable reply included,
 * surfaces as IOException.
 */
package com.crittercism.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** POSTs JSON and returns the JSON reply. */
public final class EventSink {
    public final JSONObject send(String url, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("status " + status + " from " + url);
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream. An empty reply becomes {}.
            Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(reply.hasNext() ? reply.next() : "{}");
        } catch (JSONException e) {
            throw new IOException("bad reply from " + url, e);
        } finally {
            // Runs on success and on failure, so the connection is always released.
            conn.disconnect();
        }
    }
}

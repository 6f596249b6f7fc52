/*
 * Stand-in for the tenant's server, which can't be had here: a JDK HttpServer on 127.0.0.1. The
 * deployment path replies the tenant's settings, the auth path issues access tokens for three-part
 * refresh tokens, and any other path keeps bodies that carry an issued access token.
 */
package com.crittercism.internal;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class TenantServer {
    static final long LIFETIME_SECONDS = 3600;
    final HttpServer server;
    final JSONObject tenantSettings;
    final Set<String> issued = ConcurrentHashMap.<String>newKeySet();
    // path, then body
    public final List<String[]> received = new CopyOnWriteArrayList<String[]>();

    public TenantServer(JSONObject tenantSettings) throws IOException {
        this.tenantSettings = tenantSettings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                String reply;
                try {
                    reply = answer(path, new JSONObject(body));
                } catch (Exception e) {
                    reply = null;
                }
                byte[] bytes = reply == null ? new byte[0] : reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(reply == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    String answer(String path, JSONObject body) throws Exception {
        if (path.equals("/deployment")) {
            return tenantSettings.toString();
        }
        if (path.equals("/auth")) {
            if (body.getString("refresh_token").split("\\.").length != 3) {
                return null;
            }
            String token = UUID.randomUUID().toString();
            issued.add(token);
            return new JSONObject().put("access_token", token).put("expires_in", LIFETIME_SECONDS).toString();
        }
        if (!issued.contains(body.optString("access_token"))) {
            return null;
        }
        received.add(new String[] {path, body.toString()});
        return "{}";
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    // an unsigned refresh token carrying the claims
    public static String refreshToken(JSONObject claims) throws Exception {
        return "header." + Base64.encodeToString(claims.toString().getBytes("UTF-8"),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".signature";
    }
}

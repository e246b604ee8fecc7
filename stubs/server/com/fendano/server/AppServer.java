// Stand-in for the app's own server, which can't be had here: a small working replacement for the
// tests and the start. It listens on this machine at serverDomain's port and answers the POSTs the
// app sends to its setting paths (apiAuthUrl, apiFBAuthUrl, apiRegDevice,
// pushReceiveConfirmationUrl) from the accounts it is given, and records devices and push
// confirmations. The HTTP part is the JDK's com.sun.net.httpserver.
package com.fendano.server;

import android.content.Context;
import android.net.Uri;

import com.fendano.fendano.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    public final List<JSONObject> devices = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> confirmations = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String[]> accounts = Collections.synchronizedList(new ArrayList<String[]>());
    private final HttpServer server;
    private final Context context;

    public AppServer(Context context) throws IOException {
        this.context = context;
        int port = Uri.parse(context.getString(R.string.serverDomain)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds an account and returns its user id. */
    public String addAccount(String email, String password, String fbId) {
        String userId = String.valueOf(100 + accounts.size());
        accounts.add(new String[]{userId, email.toLowerCase(), password, fbId});
        return userId;
    }

    public void stop() {
        server.stop(0);
    }

    private String path(int setting) {
        return "/" + context.getString(setting);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            if (path.equals(path(R.string.apiAuthUrl))) {
                login(exchange, answer, find(request.optString("username").toLowerCase(), request.optString("password"), null));
            } else if (path.equals(path(R.string.apiFBAuthUrl))) {
                login(exchange, answer, find(request.optString("email").toLowerCase(), null, request.optString("fb_id")));
            } else if (path.equals(path(R.string.apiRegDevice))) {
                boolean known = false;
                for (String[] account : accounts) {
                    known |= account[0].equals(request.optString("user_id"));
                }
                if (known) {
                    devices.add(request);
                }
                answer.put("error", known ? "" : "Unknown user");
            } else if (path.equals(path(R.string.pushReceiveConfirmationUrl))) {
                confirmations.add(request);
                answer.put("error", "");
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The account whose e-mail and password match, or whose Facebook id (or e-mail) matches. */
    private String[] find(String email, String password, String fbId) {
        synchronized (accounts) {
            for (String[] account : accounts) {
                boolean match = fbId == null
                        ? account[1].equals(email) && account[2].equals(password)
                        : fbId.equals(account[3]) || account[1].equals(email);
                if (match) {
                    return account;
                }
            }
        }
        return null;
    }

    private void login(HttpExchange exchange, JSONObject answer, String[] account) throws JSONException {
        if (account == null) {
            answer.put("response", "").put("error", "Wrong e-mail or password").put("user_id", "");
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; Path=/");
        answer.put("response", context.getString(R.string.serverDomain) + context.getString(R.string.dashUrl))
                .put("error", "").put("user_id", account[0]);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

package com.fendano.fendano;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.net.CookieManager;

/*
    JSON POST to the server. The callback runs on OkHttp's thread; the cookie handler keeps the
    answer's cookies (PHPSESSID) so the callers can hand them on to the web view.
*/
public class PostHttp {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient okHttpClient = new OkHttpClient();

    public PostHttp() {
        okHttpClient.setCookieHandler(new CookieManager());
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public void post(String sUrl, String sJson, Callback callback) throws IOException {
        Request request = new Request.Builder()
                .url(sUrl)
                .post(RequestBody.create(JSON, sJson))
                .build();
        okHttpClient.newCall(request).enqueue(callback);
    }
}

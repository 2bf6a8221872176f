package com.ixrivik.taxi.model;

import android.content.Context;

import com.pritemex.transmileniositp.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import util.Utils;

/**
 * The taxi backend: its address (the url_taxi setting) and the call that sends it a JSON command.
 */
public class Constants {
    private static String urlTaxi;

    /** Reads the backend address; run once by the application (AppSetup). */
    public static void init(Context context) {
        urlTaxi = context.getString(R.string.url_taxi);
    }

    /**
     * POSTs the JSON command to the taxi backend and returns its reply as it comes. Blocks, so it
     * runs off the main thread.
     */
    public static String consultUrlTaxi(String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(urlTaxi).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = con.getInputStream()) {
                return Utils.readText(in);
            }
        } finally {
            con.disconnect();
        }
    }
}

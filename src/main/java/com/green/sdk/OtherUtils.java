package com.green.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.StringEntity;

public class OtherUtils {

    /**
     * POSTs the entity to url with the entity's content type and waits for the answer, so the
     * caller must be off the UI thread. A 2xx status gives onSuccess with the body; any other
     * status or a failed request gives onFailure with the reason.
     */
    public static void HttpGetData(String url, StringEntity entity, HttpCallBackInterface callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            entity.writeTo(out);
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                callback.onFailure("HTTP " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            callback.onSuccess(body.toString("UTF-8"));
        } catch (IOException e) {
            callback.onFailure(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

package com.zaldalia.p27.lib.WebAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the upgrade server. There is no built-in address: ServiceImp sets it from the
 * saved "HTTP" setting, and without one nothing is posted.
 */
public class WebAPI {
    private String ip;

    public void setIp(String ip) {
        this.ip = ip;
    }

    /** Posts json to path under the server address; the reply body, or null when none came. */
    public String onPostEntity(String path, String json) {
        if (ip == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // A path that starts with "/" replaces the address's whole path. Otherwise it replaces
            // whatever follows the address's last "/".
            connection = (HttpURLConnection) new URL(new URL(ip), path).openConnection();
            // Connecting may take up to 15 s, and each read may then wait up to 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

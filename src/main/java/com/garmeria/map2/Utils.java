/*
 * Static helpers that POST JSON over HTTP with one manual redirect hop, read a response body as
 * text, and hex-encode an MD5 digest. post opens connections through getPostConnection and reads
 * replies with readStream. All three public or private paths catch exceptions and return an empty
 * string, so callers cannot tell a failure from an empty reply.
 */
package com.garmeria.map2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Utils {

    /**
     * Appends lines without their terminators, so line breaks in the body are lost; a read error
     * returns an empty string.
     */
    private static String readStream(InputStream stream){
        BufferedInputStream bis = new BufferedInputStream(stream);
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
        String line;
        try {
            while ((line = reader.readLine()) != null)
                builder.append(line);
            reader.close();
            return builder.toString();
        }
        catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Timeouts are in milliseconds: ten seconds to connect and thirty seconds per read.
     */
    private static HttpURLConnection getPostConnection(String addr) throws IOException {
        URL url = new URL(addr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Referer", "http://android.example/");
        return connection;
    }

    public static String post(String address, String postData){
        try {
            HttpURLConnection connection = getPostConnection(address);
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            byte[] bytes = postData.getBytes("UTF-8");
            out.write(bytes);
            out.flush();
            int status = connection.getResponseCode();

            // A 301, 302, 303 or 307 is followed once by opening a new POST to the Location header
            // and resending the same bytes; a second redirect is not followed, and a missing
            // Location makes new URL throw, caught below.
            if (status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307) {
                String location = connection.getHeaderField("Location");
                connection = getPostConnection(location);
                out = new BufferedOutputStream(connection.getOutputStream());
                out.write(bytes);
                out.flush();
                status = connection.getResponseCode();
            }

            // Only a 200 reply has its body read; any other status returns an empty string.
            if (status == HttpURLConnection.HTTP_OK) {
                return readStream(connection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset before hashing.
            digest.update(s.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digest.digest()) {
                // Masking with 0xFF turns the signed byte into 0 to 255; e.g. byte -1 gives "ff"
                // and byte 10 gives "a", padded to "0a", so the 16-byte digest becomes 32 hex
                // characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & digestByte));
                while (h.length() < 2){
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

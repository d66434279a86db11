/*
 * Wraps three HTTP paths for the app. requestString and requestJson send GET, POST or PUT through
 * a fresh Apache DefaultHttpClient, with headers from setHeaders, and gunzip gzip bodies. The post
 * overloads send a body over an HttpURLConnection from getPostConnection and follow same-host
 * redirects by hand. getData and getDataS read a GET response as text. Failures are logged through
 * Logger and become null or "" instead of exceptions, so callers must check results. Cookies
 * travel as "name=value; domain=d" strings, and compressGZIP pairs with the byte-array
 * decompressGZIP through a 4-byte length prefix.
 */
package com.garmeria.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    public enum HttpMethod {Get, Post, Put}

    /**
     * Both timeouts are in milliseconds, 10 s to connect and 20 s between reads, and both client
     * paths use them.
     */
    public static final int NETWORK_CONNECTION_TIMEOUT = 10 * 1000;
    public static final int NETWORK_SOCKET_TIMEOUT = 20 * 1000;

    /**
     * Put gets only the JSON content and accept headers and returns early. Get and Post share
     * Accept and Accept-Language. Get adds X-Requested-With only when isBrowser is set, and Post
     * adds the JSON content type. For Get and Post, isBrowser also adds a desktop browser
     * User-Agent, Origin and Referer.
     */
    private static void setHeaders(HttpUriRequest request, HttpMethod method, boolean isBrowser) {
        if (method == HttpMethod.Put) {
            request.setHeader("Content-Type", "application/json; charset=utf-8");
            request.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
            return;
        }

        if (method == HttpMethod.Get) {
            if (isBrowser)
                request.setHeader("X-Requested-With", "XMLHttpRequest");
        }
        if (method == HttpMethod.Post) {
            request.setHeader("Content-Type", "application/json; charset=utf-8");
        }

        request.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
        request.setHeader("Accept-Language", "en-US");

        if (isBrowser) {
            request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko");
            request.setHeader("Origin", "http://map.example");
            request.setHeader("Referer", "http://map.example/");
        }
    }

    /**
     * Builds a new client for each call with the class timeouts and TCP_NODELAY, then runs one
     * request chosen by httpMethod. Returns the body on status 200, and null on any other status
     * or on any exception.
     */
    public static String requestString(String uri, HttpMethod httpMethod, String postData, boolean isBrowser) {
        HttpParams parameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(parameters, NETWORK_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(parameters, NETWORK_SOCKET_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(parameters, true);
        HttpClient client = new DefaultHttpClient(parameters);

        BasicResponseHandler handler = new BasicResponseHandler() {
            public String handleResponse(final HttpResponse response) throws IOException {
                // A non-200 status yields null without reading the body, instead of the exception
                // BasicResponseHandler raises for 300 and up, so callers see a single failure
                // value.
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK)
                    return null;

                // The base handler would return gzip bytes as raw text, so gzip-encoded bodies are
                // inflated here first.
                BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();
                if (entity != null) {
                    Header contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null && contentEncoding.getValue() != null && contentEncoding.getValue().toLowerCase(Locale.US).equals("gzip")) {
                        try {
                            return decompressGZIP(entity.getContent());
                        } catch (Exception e) {
                            // A failed inflate is logged and control falls through to the base
                            // handler.
                            Logger.log(e);
                        }
                    }
                }
                return super.handleResponse(response);
            }
        };

        String result = null;
        try {
            if (httpMethod == HttpMethod.Get) {
                HttpGet req = new HttpGet(uri);
                setHeaders(req, httpMethod, isBrowser);
                result = client.execute(req, handler);

            } else if (httpMethod == HttpMethod.Post) {
                HttpPost req = new HttpPost(uri);
                // StringEntity rejects null, so Post and Put need non-null postData; otherwise the
                // exception is caught below and the call returns null.
                req.setEntity(new StringEntity(postData, "utf-8"));
                setHeaders(req, httpMethod, isBrowser);
                result = client.execute(req, handler);

            } else if (httpMethod == HttpMethod.Put) {
                HttpPut req = new HttpPut(uri);
                req.setEntity(new StringEntity(postData, "utf-8"));
                setHeaders(req, httpMethod, isBrowser);
                result = client.execute(req, handler);

            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            // Runs on success and failure alike, releasing the sockets of this call's own client.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Defaults isBrowser to true, so the browser-style headers are sent.
     */
    public static String requestString(String uri, HttpMethod httpMethod, String postData) {
        return requestString(uri, httpMethod, postData, true);
    }

    /**
     * Passes null postData, which suits Get; Post and Put through this overload end in null.
     */
    public static String requestString(String uri, HttpMethod httpMethod) {
        return requestString(uri, httpMethod, null);
    }

    /**
     * Returns null when the response is null, empty or not a JSON object; a top-level JSON array
     * also fails to parse and gives null.
     */
    public static JSONObject requestJson(String uri, HttpMethod httpMethod, String postData, boolean isBrowser) {
        try {
            String result = requestString(uri, httpMethod, postData, isBrowser);
            if (!TextUtils.isEmpty(result))
                return new JSONObject(result);

        } catch (JSONException e) {
            Logger.log(e);
        }

        return null;
    }

    public static JSONObject requestJson(String uri, HttpMethod httpMethod, String postData) {
        return requestJson(uri, httpMethod, postData, true);
    }

    public static JSONObject requestJson(String uri, HttpMethod httpMethod) {
        return requestJson(uri, httpMethod, null);
    }

    /**
     * These overloads default to no cookie, the 20 s read timeout, no browser headers and a JSON
     * content type, unlike requestString, which defaults isBrowser to true.
     */
    public static String post(String urlString, String params) {
        return post(urlString, params, null, NETWORK_SOCKET_TIMEOUT);
    }

    public static String post(String urlString, String params, Cookie cookie) {
        return post(urlString, params, cookie, NETWORK_SOCKET_TIMEOUT);

    }

    public static String post(String urlString, String params, Cookie cookie, int socketTimeout) {
        return post(urlString, params, cookie, socketTimeout, false);
    }

    public static String post(String urlString, String params, Cookie cookie, int socketTimeout, boolean isBrowser) {
        return post(urlString, params, cookie, socketTimeout, isBrowser, false);
    }

    /**
     * Returns the body only when the final status is 200, and "" for any other status, an
     * unfollowed redirect or an exception. Example: a 302 to the same host gets the body posted
     * again there, but a cross-host Location or a 21st redirect stops the loop; the 3xx code then
     * stays in place and the call gives "".
     */
    public static String post(String urlString, String params, Cookie cookie, int socketTimeout, boolean isBrowser, boolean excludeContentType) {
        String res = "";
        try {
            int responseCode;
            HttpURLConnection conn = getPostConnection(urlString, serializeCookie(cookie), socketTimeout, isBrowser, excludeContentType);
            // params must be non-null; its UTF-8 bytes are kept so each redirect hop can resend
            // the same body.
            byte[] postData = params.getBytes("UTF-8");
            OutputStream wr = new BufferedOutputStream(conn.getOutputStream());
            wr.write(postData);
            wr.flush();

            // Reading the status completes the request and blocks until the server answers.
            responseCode = conn.getResponseCode();
            // Follow redirects manually, re-posting the body with the returned cookie, up to 20
            // hops as HttpURLConnection does
            int redirects = 0;
            while (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
                String location = conn.getHeaderField("Location");
                // The pre-increment makes the 21st redirect the first one refused, so at most 20
                // extra posts are sent.
                if (location == null || ++redirects > 20)
                    break;
                URL currentUrl = conn.getURL();
                // Resolves a relative Location against the current URL, so "/next" keeps the
                // current scheme and host and replaces only the path.
                URL nextUrl = new URL(currentUrl, location);
                if (!isSameHostRedirect(currentUrl, nextUrl))
                    break;
                String newUrl = nextUrl.toString();
                // The next hop carries only this redirect's Set-Cookie value, sent back whole as
                // the Cookie header. The caller's original cookie is dropped, and with no
                // Set-Cookie no cookie is sent.
                String cookies = conn.getHeaderField("Set-Cookie");
                conn = getPostConnection(newUrl, cookies, socketTimeout, isBrowser, excludeContentType);
                wr = new BufferedOutputStream(conn.getOutputStream());
                wr.write(postData);
                wr.flush();
                responseCode = conn.getResponseCode();
            }

            // Only 200 counts as success; other 2xx codes also give "".
            if (responseCode == HttpURLConnection.HTTP_OK)
                return readStream(conn.getInputStream());

        } catch (Exception e) {
            Logger.log(e);
        }
        return res;
    }

    /**
     * Allows a redirect only to the same host, compared case-insensitively. From https it must
     * stay on https, and from http it may go to http or https. Ports are not compared, any other
     * scheme is refused, and a null host on either side refuses it.
     */
    private static boolean isSameHostRedirect(URL from, URL to) {
        if (from == null || to == null || from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost()))
            return false;
        String fromProtocol = from.getProtocol().toLowerCase(Locale.US);
        String toProtocol = to.getProtocol().toLowerCase(Locale.US);
        if (fromProtocol.equals("https"))
            return toProtocol.equals("https");
        return toProtocol.equals("http") || toProtocol.equals("https");
    }

    /**
     * Configures but does not open the connection; writing to getOutputStream or reading the
     * response opens it. setFollowRedirects(true) changes the process-wide default for every
     * HttpURLConnection made afterwards. The connect timeout is fixed at 10 s, while the read
     * timeout is the caller's socketTimeout in milliseconds.
     */
    public static HttpURLConnection getPostConnection(String urlString, String cookie, int socketTimeout, boolean isBrowser, boolean excludeContentType) throws IOException {
        HttpURLConnection.setFollowRedirects(true);
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(true);
        con.setReadTimeout(socketTimeout);
        con.setConnectTimeout(NETWORK_CONNECTION_TIMEOUT);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        if (!excludeContentType)
            con.setRequestProperty("Content-Type", "application/json");
        // A null or empty cookie string, which is what serializeCookie(null) returns, adds no
        // Cookie header.
        if (!TextUtils.isEmpty(cookie))
            con.setRequestProperty("Cookie", cookie);

        if (isBrowser) {
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko");
            con.setRequestProperty("Origin", "http://map.example");
            con.setRequestProperty("Referer", "http://map.example/");
        }

        return con;
    }

    /**
     * Decodes with the platform default charset and drops line breaks when joining lines, so
     * "a\nb" comes back as "ab"; a read error is logged and gives "".
     */
    public static String readStream(InputStream in) {
        InputStream i = new BufferedInputStream(in);
        StringBuilder builder = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(i));
        String line;
        try {
            while ((line = r.readLine()) != null)
                builder.append(line);
            r.close();
            return builder.toString();
        } catch (Exception e) {
            Logger.log(e);
        }
        return "";
    }

    /**
     * Produces "name=value; domain=d", the format deserializeCookie parses back; null gives "".
     */
    public static String serializeCookie(Cookie cookie) {
        String cookieString = "";

        if (cookie != null)
            cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();

        return cookieString;
    }

    /**
     * Splits on ';' and then on '=', so "sid=abc; domain=x" gives name sid, value abc and domain
     * x. Only the text between the first and second '=' of each part is kept. Empty input, or
     * input with no domain part, yields null.
     */
    public static Cookie deserializeCookie(String cookieString) {
        try {
            if (!TextUtils.isEmpty(cookieString)) {
                String arr[] = cookieString.split(";");
                String name = arr[0].split("=")[0].trim();
                String value = arr[0].split("=")[1].trim();
                String domain = arr[1].split("=")[1].trim();
                Cookie cookie = new BasicClientCookie(name, value);
                ((BasicClientCookie) cookie).setDomain(domain);
                return cookie;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    public static String getData(String uri, int timeout) {
        return getData(uri, timeout, null);
    }

    /**
     * A non-null cookie string is parsed and used with a 20 s timeout; if parsing fails the cookie
     * becomes null and no header is sent. A null string uses the default timeouts and no cookie.
     */
    public static String getData(String uri, String cookie) {
        if (cookie != null)
            return getData(uri, 20, deserializeCookie(cookie));
        else
            return getData(uri);
    }

    /**
     * Timeout 0 skips the timeout settings and leaves the connection defaults.
     */
    public static String getData(String uri) {
        return getData(uri, 0);
    }

    /**
     * @param timeout connect and read timeout in seconds; 0 or less keeps the defaults
     */
    public static String getData(String uri, int timeout, Cookie cookie) {
        // Any failure gives null, including an error status of 400 or above, which makes
        // getInputStream throw. Lines are joined without their line breaks.
        String result = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (cookie != null)
                connection.setRequestProperty("Cookie", serializeCookie(cookie));
            StringBuilder sb = new StringBuilder();
            if (timeout > 0) {
                // Converts seconds to milliseconds, so timeout 20 becomes 20000 for both connect
                // and read.
                int val = timeout * 1000;
                connection.setConnectTimeout(val);
                connection.setReadTimeout(val);
            }
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();

        } catch (Exception e) {
            Logger.log(e);
            result = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
        return result;
    }

    /**
     * Performs the same read as getData but sets no timeouts, so the connection defaults apply.
     */
    public static String getDataS(String uri, Cookie cookie) {
        String result = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (cookie != null)
                connection.setRequestProperty("Cookie", serializeCookie(cookie));
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();

        } catch (Exception e) {
            Logger.log(e);
            result = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
        return result;
    }

    /**
     * Check if network (WiFi or Mobile Data) is enabled, but it does not mean the internet connection is also available.<br>
     * Need permission: <b>ACCESS_NETWORK_STATE</b>
     */
    public static boolean networkConnected(Context context) {
        // Returns true only when an active network exists and is connected or connecting; a
        // missing ConnectivityManager or no active network gives false.
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
                return activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;

    }

    /**
     * Check if network (WiFi or Mobile Data) is enabled, and also the internet connection is available.<br>
     * Need permission: <b>INTERNET</b>
     */
    public static boolean checkInternetConnection() {
        // Replaces the calling thread's StrictMode policy with one permitting everything, so the
        // blocking request below can run on the main thread. That policy stays in effect after
        // this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        boolean isInternetAvailable = false;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("http://www.google.com");
            urlc = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set, to 3000 ms. The result is true only for status 200;
            // any exception is logged and gives false.
            urlc.setConnectTimeout(3000);
            urlc.connect();
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                isInternetAvailable = true;
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }

        return isInternetAvailable;
    }

    public static String decompressGZIP(InputStream ins) throws IOException {
        // Inflates in 32-byte chunks into memory and decodes with the platform default charset;
        // closing gzin also closes the caller's stream.
        GZIPInputStream gzin = new GZIPInputStream(ins, 32);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] bf = new byte[32];
        int i = 0;
        while ((i = gzin.read(bf)) != -1) {
            bytes.write(bf, 0, i);
        }
        gzin.close();
        return bytes.toString();

    }

    /**
     * Decompresses data produced by {@link #compressGZIP(String)}, skipping its 4-byte length prefix.
     */
    public static String decompressGZIP(byte[] bf) throws IOException {
        // Skips the 4-byte length prefix without reading or checking its value.
        ByteArrayInputStream ins = new ByteArrayInputStream(bf, 4, bf.length - 4);
        String res = decompressGZIP(ins);
        ins.close();
        return res;

    }

    /**
     * Gzips the string and prefixes the result with the string length as a 4-byte little-endian int.
     */
    public static byte[] compressGZIP(String data) throws IOException {
        // The prefix holds data.length(), a count of chars rather than of encoded or compressed
        // bytes; for "abc" it is 03 00 00 00.
        byte[] size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length()).array();

        ByteArrayOutputStream gos = new ByteArrayOutputStream(data.length());
        GZIPOutputStream gzout = new GZIPOutputStream(gos);
        gzout.write(data.getBytes());
        // Closing the gzip stream writes its trailer, and gos is read only after this, so the
        // output is complete. The input bytes use the platform default charset.
        gzout.close();
        gos.close();
        // The output is the prefix followed by the gzip bytes, so its length is the gzip length
        // plus 4.
        byte[] out = new byte[gos.toByteArray().length + 4];
        System.arraycopy(size, 0, out, 0, 4);
        System.arraycopy(gos.toByteArray(), 0, out, 4, gos.toByteArray().length);
        return out;
    }
}

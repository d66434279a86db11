/*
 * Builds a Retrofit client for a JSON service over OkHttp. Every outgoing request gets the headers
 * from getHeaders and, when one is set, the cookie. When isResponseWrapped is true, each response
 * is cut down to the value of its first key before Gson converts it. Gson reads and writes Date
 * values in the "/Date(ms)/" form. Results reach the simpler Callback interface through
 * createCallback and run on the main thread. getBaseUrl and gson are called from this base
 * constructor, before any subclass field is set, so overrides of them must not read such fields.
 */
package com.garmeria.common;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * S is the type of the svc field; this class never assigns svc itself.
 */
public abstract class BaseServiceHelper<S> {

    /**
     * Read and write timeouts in seconds; the connect timeout is set separately to 30 seconds.
     */
    protected static final int TIMEOUT = 60;

    protected Retrofit retrofit;

    /**
     * Read at request time by the network interceptor, so a setCookie call affects every request
     * sent after it.
     */
    protected String cookie;

    protected S svc;

    protected BaseServiceHelper() {

        // Retrofit requires the base URL to end in '/', so any override of getBaseUrl must keep
        // the trailing slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(new OkHttpClient.Builder()
                        .cache(null)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                        .addNetworkInterceptor(chain -> {
                            Request.Builder builder = chain.request().newBuilder();

                            // getHeaders builds a fresh map on each call, so values are read per
                            // request. header() replaces any same-named header the request already
                            // had, and null values are skipped.
                            for (String key : getHeaders().keySet()) {
                                String value = getHeaders().get(key);
                                if (value != null) {
                                    builder.header(key, value);
                                }
                            }

                            // Set after the getHeaders loop, so this cookie wins over any "Cookie"
                            // entry in getHeaders.
                            if (!TextUtils.isEmpty(getCookie())) {
                                builder.header("Cookie", getCookie());
                            }

                            return chain.proceed(builder.build());
                        })
                        .addInterceptor(chain -> {
                            Request original = chain.request();

                            if (original.body() != null) {
                                // Copies the body into memory as UTF-8 text only for logging; the
                                // request sent on is the unchanged original.
                                Buffer buffer = new Buffer();
                                original.body().writeTo(buffer);
                                String data = buffer.readUtf8();
                                Logger.log(data);
                            }

                            Response response = chain.proceed(original);

                            // Services whose responses are not wrapped get the response exactly as
                            // received.
                            if (!isResponseWrapped()) {
                                return response;
                            }

                            ResponseBody responseBody = response.body();
                            try {
                                // string() consumes the body stream, so from here on the response
                                // must carry a newly built body.
                                String body = responseBody.string();
                                String data = manipulateResponse(body);

                                // The body is read by now, so an unwrapped one is passed on as read.
                                if (TextUtils.isEmpty(data)) {
                                    data = body;
                                }
                                // The new body keeps the original content type, and its length is
                                // the byte count of the unwrapped UTF-8 text. For example,
                                // {"d":{"a":1}} goes on as {"a":1}, with length 7.
                                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                                Source source = Okio.source(stream);
                                responseBody = ResponseBody.create(responseBody.contentType(), bytes.length, Okio.buffer(source));
                                return response.newBuilder().body(responseBody).build();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return response;
                        })
                        .build())
                .addConverterFactory(GsonConverterFactory.create(gson()))
                .callbackExecutor(command -> new android.os.Handler(android.os.Looper.getMainLooper()).post(command))
                .build();
    }

    /**
     * Defaults to false. Subclasses return true to send every response through manipulateResponse.
     */
    protected Boolean isResponseWrapped() {
        return false;
    }

    /**
     * Looks at the value of the key that keys() yields first. An object or array value is returned
     * as its own JSON, so {"d":[1,2]} gives "[1,2]". Any other value returns the whole object
     * re-serialized, so {"ok":true} stays as it is. Text that is not a JSON object, or an empty
     * object (where next() throws), is logged and gives null. On null the interceptor keeps the
     * raw body.
     */
    protected String manipulateResponse(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.get(jsonObject.keys().next()) instanceof JSONObject) {
                return jsonObject.getJSONObject(jsonObject.keys().next()).toString();
            }
            if (jsonObject.get(jsonObject.keys().next()) instanceof JSONArray) {
                return jsonObject.getJSONArray(jsonObject.keys().next()).toString();
            }
            return jsonObject.toString();
        } catch (Exception ex) {
            Logger.log(ex);
        }
        return null;
    }

    protected static RequestBody createBody(JSONObject jsonObject) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
    }

    /**
     * A 2xx response passes response.body() to callback.onResponse, which may be null for an empty
     * body. Any other status is sent to onFailure as an Exception with the text "code url", such
     * as "404 " followed by the request URL. With a null callback, results are dropped.
     */
    protected static <T> retrofit2.Callback<T> createCallback(Callback<T> callback) {
        return new retrofit2.Callback<T>() {
            @Override
            public void onResponse(Call<T> call, retrofit2.Response<T> response) {
                if (response.isSuccessful()) {
                    if (callback != null) {
                        callback.onResponse(response.body());
                    }
                } else {
                    onFailure(call, new Exception(response.code() + " " + call.request().url().toString()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        };
    }

    /**
     * Both methods run on the main thread, through the callbackExecutor set in the constructor.
     */
    public interface Callback<T> {
        void onResponse(T response);

        void onFailure(Throwable t);
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Subclasses override this to change the fixed headers. Any entry with a null value is left
     * off the request.
     */
    protected Map<String, String> getHeaders() {
        return new HashMap<String, String>() {{
            put("Origin", "http://map.tehran.ir");
            put("Referer", "http://map.tehran.ir/");
            put("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; Trident/7.0; rv:11.0) like Gecko");
        }};
    }

    /**
     * The same Date adapter pair is used both ways, so a Date written by this Gson reads back to
     * the same millisecond instant.
     */
    protected Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                    @Override
                    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
                        return date == null ? null : new JsonPrimitive(toMsDate(date));
                    }
                })
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        return json == null ? null : fromMsDate(json.getAsString());
                    }
                })
                .create();
    }

    /**
     * For example, a Date at 1500000000000 ms is written as "/Date(1500000000000)/".
     */
    private String toMsDate(Date date) {
        //"\/Date(123456789)\/"
        return "/Date(" + date.getTime() + ")/";
    }

    /**
     * Takes "/Date(ms)/", "/Date(ms+hhmm)/" or bare milliseconds. For "/Date(1000+0330)/" the
     * inner text is "1000+0330", timeMs is 1000 and the zone is GMT+03:30. The zone only sets the
     * calendar, and getTime returns the same 1000 ms instant whatever the zone. Only a '+' sign is
     * split off. Any other trailing text, or a '(' with no ')', throws inside the try and yields
     * null.
     */
    private Date fromMsDate(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            String timeZoneStr = "GMT+00:00";
            if (str.indexOf('(') > -1) {
                str = str.substring(str.indexOf('(') + 1, str.indexOf(')'));
            }
            long timeMs;
            if (str.indexOf('+') > -1) {
                timeMs = Long.parseLong(str.substring(0, str.indexOf('+')));
                String offset = str.substring(str.indexOf('+') + 1);
                if (offset.length() == 4) {
                    timeZoneStr = "GMT+" + offset.substring(0, 2) + ":" + offset.substring(2, 4);
                }
            } else {
                timeMs = Long.parseLong(str);
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneStr));
            calendar.setTimeInMillis(timeMs);
            return calendar.getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected String getBaseUrl() {
        return "http://localhost/service.svc/json/";
    }
}

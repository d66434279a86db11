/*
 * Builds a new Gson on every call that maps Java field names to upper camel case JSON names, so
 * nidTask becomes "NidTask", and converts Date values with Utils.toMsDate and Utils.fromMsDate.
 */
package com.garmeria.esupcommon;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

public class GsonUtil {

    public static Gson createGson() {

        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> src == null ? null : new JsonPrimitive(Utils.toMsDate(src)))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> json == null ? null : Utils.fromMsDate(json.getAsString()))
                .create();
    }

}

/*
 * Wraps one shared Gson instance so that JSON conversion failures are logged and turned into
 * fallback values instead of thrown exceptions.
 */
package com.hihonor.appmarketjointsdk.sdk.utils;

import com.google.gson.Gson;
import com.hihonor.appmarketjointsdk.utils.AmJointLog;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final String TAG = "GsonUtil";
    private static final Gson sGson = new Gson();

    public static <T> T fromJson(String json, Class<T> classType) {
        try {
            return (T) sGson.fromJson(json, classType);
        } catch (Exception e) {
            // Parse or type-mismatch errors end here and return null, so callers must null-check
            // the result.
            AmJointLog.e(TAG, "fromJson onFailure: ", e);
            return null;
        }
    }

    public static String toJson(Object src) {
        // Preset to empty so a serialization failure returns an empty string, not null.
        String json = "";
        try {
            json = sGson.toJson(src);
            return json;
        } catch (Exception e) {
            AmJointLog.e(TAG, "toJson onFailure: ", e);
            return json;
        }
    }

    /**
     * A reflective Type can describe generic targets, such as parameterized lists, that a Class
     * object cannot.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return (T) sGson.fromJson(json, type);
        } catch (Exception e) {
            AmJointLog.e(TAG, "fromJson onFailure: ", e);
            return null;
        }
    }
}

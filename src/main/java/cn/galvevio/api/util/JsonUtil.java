package cn.galvevio.api.util;

import com.google.gson.Gson;

/**
 * JSON text of values, for logs.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}

// Stand-in for the maker's cn.galvevio.api.commons.util.JsonBuilder: writes one JSON object
// field by field; flip() closes it.
package cn.galvevio.api.commons.util;

import com.google.gson.JsonPrimitive;

public class JsonBuilder {

    private final StringBuilder sb = new StringBuilder(256).append('{');
    private boolean first = true;

    private JsonBuilder name(String name) {
        if (!first) {
            sb.append(',');
        }
        first = false;
        sb.append(new JsonPrimitive(name).toString()).append(':');
        return this;
    }

    /**
     * A null value is written as null.
     */
    public JsonBuilder append(String name, String value) {
        name(name).sb.append(value == null ? "null" : new JsonPrimitive(value).toString());
        return this;
    }

    public JsonBuilder append(String name, long value) {
        name(name).sb.append(value);
        return this;
    }

    public JsonBuilder append(String name, boolean value) {
        name(name).sb.append(value);
        return this;
    }

    /**
     * Writes the value as it is: it must already be JSON.
     */
    public JsonBuilder appendJsonValue(String name, String json) {
        name(name).sb.append(json);
        return this;
    }

    /**
     * Closes the object; call it once, after the last field.
     */
    public JsonBuilder flip() {
        sb.append('}');
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}

/*
 * Writes an address as its toString form and reads it back by splitting at the last colon into
 * host and port.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.WeiboInnerSocketAddress;

import java.lang.reflect.Type;

/**
 * An address as "host:port".
 */
public class WeiboInnerSocketAddressMessageJsonDuplexinglizer implements JsonDuplexinglizer<WeiboInnerSocketAddress> {

    @Override
    public Type duplexingFor() {
        return WeiboInnerSocketAddress.class;
    }

    @Override
    public JsonElement serialize(WeiboInnerSocketAddress src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public WeiboInnerSocketAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String address = json.getAsString();
        final int colon = address.lastIndexOf(':');
        if (colon < 0) {
            throw new JsonParseException("address must be host:port, but is " + address);
        }
        // A port that is not a whole number makes Integer.parseInt throw NumberFormatException.
        return new WeiboInnerSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}

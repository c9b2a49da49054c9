/*
 * Converts a GraphOrigin to and from a JSON object holding the channel id, the source, the local
 * address and an optional remote address. Before writing, each address is turned into a
 * WeiboInnerSocketAddress so that the writer registered for that type formats it, and both
 * addresses are read back as that same type. An absent or JSON-null remote key reads back as a
 * null remote address.
 */
package com.weibo.graph.stream.messages.local;

import static com.weibo.graph.stream.events.local.GraphOrigin.GraphOriginFields.CHANNEL_ID;
import static com.weibo.graph.stream.events.local.GraphOrigin.GraphOriginFields.LOCALHOST;
import static com.weibo.graph.stream.events.local.GraphOrigin.GraphOriginFields.REMOTE;
import static com.weibo.graph.stream.events.local.GraphOrigin.GraphOriginFields.SOURCE;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.stream.events.local.GraphOrigin;
import com.weibo.graph.stream.events.local.WeiboInnerSocketAddress;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * An origin as an object with the keys of {@link GraphOrigin.GraphOriginFields}. The addresses are
 * written as inner addresses (host:port); the remote one is left out when there is none.
 */
public class GraphOriginMessageJsonDuplexinglizer implements JsonDuplexinglizer<GraphOrigin> {

    @Override
    public Type duplexingFor() {
        return GraphOrigin.class;
    }

    @Override
    public JsonElement serialize(GraphOrigin src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject origin = new JsonObject();
        origin.addProperty(CHANNEL_ID.fieldName(), src.id());
        origin.addProperty(SOURCE.fieldName(), src.source());
        // The local address is always written; when it is null, inner() matches neither instanceof
        // and throws.
        origin.add(LOCALHOST.fieldName(), context.serialize(inner(src.localAddress()), WeiboInnerSocketAddress.class));
        // The remote address is optional, so it is left out when null and not passed to inner().
        if (src.remoteAddress() != null) {
            origin.add(REMOTE.fieldName(), context.serialize(inner(src.remoteAddress()), WeiboInnerSocketAddress.class));
        }
        return origin;
    }

    private static WeiboInnerSocketAddress inner(SocketAddress address) {
        // An address that is already an inner address is used as it is.
        if (address instanceof WeiboInnerSocketAddress) {
            return (WeiboInnerSocketAddress) address;
        }
        if (address instanceof InetSocketAddress) {
            final InetSocketAddress inet = (InetSocketAddress) address;
            return new WeiboInnerSocketAddress(inet.getHostString(), inet.getPort());
        }
        // Any other kind of SocketAddress, and null, stops the write with a JsonParseException.
        throw new JsonParseException("cannot write the address " + address);
    }

    @Override
    public GraphOrigin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject origin = json.getAsJsonObject();
        // The remote key is looked up on its own because it may be absent or a JSON null, while
        // the other three keys are read directly.
        final JsonElement remote = origin.get(REMOTE.fieldName());
        // A missing channel id or source key makes get return null, and getAsInt then throws
        // NullPointerException.
        return GraphOrigin.origin(
            origin.get(CHANNEL_ID.fieldName()).getAsInt(),
            origin.get(SOURCE.fieldName()).getAsInt(),
            context.<SocketAddress>deserialize(origin.get(LOCALHOST.fieldName()), WeiboInnerSocketAddress.class),
            remote == null || remote.isJsonNull() ? null : context.<SocketAddress>deserialize(remote, WeiboInnerSocketAddress.class));
    }
}

/*
 * Converts an AliasEvent to and from a JSON object: the base class writes and reads the common
 * parts and the target, and this class adds the alias as a nested object under "alias". Reading
 * first builds from the base parts, then rebuilds the alias from its source, target, alias and
 * optional time keys.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.Alias;
import com.weibo.graph.model.IdUser;
import com.weibo.graph.stream.events.local.MillisecondsTime;
import com.weibo.graph.stream.events.local.TargetUser;
import com.weibo.graph.stream.events.unitevents.AliasEvent;

/**
 * Writes and reads an {@link AliasEvent}. The alias, when set, is written in its own JSON form
 * ({@link Alias#toJSON()}).
 */
public class AliasEventMessageJsonDuplexinglizer extends UnitEventMessageJsonDuplexinglizer<AliasEvent, TargetUser, AliasEvent.Builder> {

    public static final String ALIAS = "alias";

    public AliasEventMessageJsonDuplexinglizer() {
        super(AliasEvent.class, TargetUser.class);
    }

    @Override
    protected AliasEvent.Builder newBuilder() {
        return AliasEvent.newBuilder();
    }

    @Override
    protected void serializeParts(AliasEvent src, JsonObject message, JsonSerializationContext context) {
        // The base parts go in first, so the alias key is added to an object that already holds
        // the common fields.
        super.serializeParts(src, message, context);
        if (src.alias() != null) {
            // Parsing the alias's own JSON text embeds it as a nested object rather than an
            // escaped string, which is the shape alias() reads back.
            message.add(ALIAS, JsonParser.parseString(src.alias().toJSON()));
        }
    }

    @Override
    protected AliasEvent deserialize(JsonObject message, JsonDeserializationContext context) {
        return builder(message, context).setAlias(alias(message.get(ALIAS))).build();
    }

    private static Alias alias(JsonElement element) {
        // An absent key and a JSON null both give a null alias, so events written without one read
        // back without one.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        final JsonObject alias = element.getAsJsonObject();
        // A missing source, target or alias key makes get return null, and the getAs call then
        // throws NullPointerException.
        final IdUser source = new IdUser(alias.get("source").getAsLong());
        final IdUser target = new IdUser(alias.get("target").getAsLong());
        final String text = alias.get("alias").getAsString();
        final JsonElement time = alias.get("time");
        // Without a time the plain aliasFor factory is used; otherwise the long is wrapped, so a
        // time of 1500 becomes MillisecondsTime.time(1500).
        return time == null || time.isJsonNull()
            ? Alias.aliasFor(source, target, text)
            : Alias.aliasForWithTime(source, target, text, MillisecondsTime.time(time.getAsLong()));
    }
}

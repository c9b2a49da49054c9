/*
 * Converts a Circle to and from a JSON object keyed by the CircleFields names. Writing stores id,
 * proprietor, name, blurb, cover and creation time as primitives and passes visibility to the
 * visibility writer through the context; reading does the reverse. The exception is an id of 0
 * together with a proprietor, which returns that proprietor's unsettled-following circle. The two
 * private helpers treat an absent key and a JSON null alike, as null.
 */
package com.weibo.graph.stream.messages.local;

import static com.weibo.graph.model.Circle.CircleFields.BLURB;
import static com.weibo.graph.model.Circle.CircleFields.COVER;
import static com.weibo.graph.model.Circle.CircleFields.CREATEAT;
import static com.weibo.graph.model.Circle.CircleFields.ID;
import static com.weibo.graph.model.Circle.CircleFields.NAME;
import static com.weibo.graph.model.Circle.CircleFields.PROPRIETOR;
import static com.weibo.graph.model.Circle.CircleFields.VISIBILITY;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.Circle;
import com.weibo.graph.model.CircleForUnsettledFollowing;

import java.lang.reflect.Type;

/**
 * A circle as an object with the keys of {@link Circle.CircleFields}; unset fields are left out.
 * Circle 0 is the pseudo-circle of a proprietor's ungrouped followings and reads back as its
 * {@link CircleForUnsettledFollowing}.
 */
public class CircleMessageJsonDuplexinglizer implements JsonDuplexinglizer<Circle> {

    @Override
    public Type duplexingFor() {
        return Circle.class;
    }

    @Override
    public JsonElement serialize(Circle src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject circle = new JsonObject();
        // Gson's addProperty stores a null value as JSON null, and longField and stringField read
        // that back as null.
        circle.addProperty(ID.fieldName(), src.id());
        circle.addProperty(PROPRIETOR.fieldName(), src.proprietor());
        circle.addProperty(NAME.fieldName(), src.name());
        if (src.visibility() != null) {
            // Visibility constants have bodies, so the declared type picks the registered writer.
            circle.add(VISIBILITY.fieldName(), context.serialize(src.visibility(), Circle.Visibility.class));
        }
        circle.addProperty(BLURB.fieldName(), src.blurb());
        circle.addProperty(COVER.fieldName(), src.cover());
        circle.addProperty(CREATEAT.fieldName(), src.createAt());
        return circle;
    }

    @Override
    public Circle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject circle = json.getAsJsonObject();
        final Long id = longField(circle, ID);
        final Long proprietor = longField(circle, PROPRIETOR);
        // The null check on id comes first so that unboxing cannot throw; both the id and the
        // proprietor are needed, so an id of 0 with proprietor 42 returns circle(42) and ignores
        // every other key, while an id of 0 with no proprietor goes down the normal builder path.
        if (id != null && id == 0L && proprietor != null) {
            return CircleForUnsettledFollowing.circle(proprietor);
        }
        final Circle.Builder builder = Circle.newBuilder();
        // setId is called only when an id is present; the proprietor and the remaining fields are
        // set even when they are null.
        if (id != null) {
            builder.setId(id);
        }
        builder.setProprietor(proprietor);
        builder.setName(stringField(circle, NAME));
        final JsonElement visibility = circle.get(VISIBILITY.fieldName());
        if (visibility != null && !visibility.isJsonNull()) {
            // Reading as Circle.Visibility sends the value to the registered visibility reader; an
            // absent key or JSON null leaves visibility unset.
            builder.setVisibility(context.<Circle.Visibility>deserialize(visibility, Circle.Visibility.class));
        }
        builder.setBlurb(stringField(circle, BLURB));
        builder.setCover(longField(circle, COVER));
        builder.setCreateAt(longField(circle, CREATEAT));
        return builder.build();
    }

    private static Long longField(JsonObject circle, Circle.CircleFields field) {
        final JsonElement value = circle.get(field.fieldName());
        // An absent key and a JSON null both give null; any other value that cannot be read as a
        // long makes getAsLong throw.
        return value == null || value.isJsonNull() ? null : value.getAsLong();
    }

    private static String stringField(JsonObject circle, Circle.CircleFields field) {
        final JsonElement value = circle.get(field.fieldName());
        // An absent key and a JSON null both give null; any other value is returned as getAsString
        // reads it.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}

/*
 * Writes ordered circles as a JSON array of their ids, taken in the order the object iterates
 * them, and reads such an array back by ordering each id in turn into a new object made with the
 * array length.
 */
package com.weibo.graph.stream.messages.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.weibo.graph.model.OrderedCircles;

import java.lang.reflect.Type;

/**
 * Ordered circles as the array of the circle ids, in order.
 */
public class OrderedCirclesMessageJsonDuplexinglizer implements JsonDuplexinglizer<OrderedCircles> {

    @Override
    public Type duplexingFor() {
        return OrderedCircles.class;
    }

    @Override
    public JsonElement serialize(OrderedCircles src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonArray ids = new JsonArray();
        for (Long id : src) {
            ids.add(id);
        }
        return ids;
    }

    @Override
    public OrderedCircles deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input that is not a JSON array makes getAsJsonArray throw; an empty array gives an
        // object on which order is never called.
        final JsonArray ids = json.getAsJsonArray();
        final OrderedCircles circles = OrderedCircles.individual(ids.size());
        for (JsonElement id : ids) {
            circles.order(id.getAsLong());
        }
        return circles;
    }
}

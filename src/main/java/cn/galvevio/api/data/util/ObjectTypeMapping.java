package cn.galvevio.api.data.util;

import java.util.Collections;
import java.util.Map;

/**
 * The numeric types of the objects (pages) users can follow, by name. Only "group" is asked for
 * (GraphConstans.PAGE_GROUP_TYPE). No file gives its number; 2 is taken because it is none of the
 * other page types (0 all, 1 topic, 15 webpage, 255 status), which group-type rows must not be
 * mistaken for.
 */
public final class ObjectTypeMapping {

    private static final Map<String, Integer> OBJECT_TYPES = Collections.singletonMap("group", 2);

    private ObjectTypeMapping() {
    }

    public static int getObjectType(String name) {
        return OBJECT_TYPES.get(name);
    }
}

package cn.galvevio.api.data.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The numeric types of the objects (pages) users can follow, by name. The numbers of topic,
 * webpage and status are the page types GraphConstans names.
 */
public final class ObjectTypeMapping {

    private static final Map<String, Integer> OBJECT_TYPES = new HashMap<String, Integer>();

    static {
        OBJECT_TYPES.put("topic", 1);
        OBJECT_TYPES.put("group", 2);
        OBJECT_TYPES.put("webpage", 15);
        OBJECT_TYPES.put("status", 0x000000ff);
    }

    private ObjectTypeMapping() {
    }

    /**
     * @return the type of the named object, or -1 for a name that is not mapped
     */
    public static int getObjectType(String name) {
        Integer type = OBJECT_TYPES.get(name);
        return type == null ? -1 : type;
    }
}

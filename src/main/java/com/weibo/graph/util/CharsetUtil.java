/*
 * Holds the UTF-8 charset constant; the private constructor prevents instances.
 */
package com.weibo.graph.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtil {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private CharsetUtil() {
    }
}

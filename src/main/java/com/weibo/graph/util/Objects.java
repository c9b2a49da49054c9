/*
 * Passes toString helper creation to Guava's MoreObjects, whose output is labelled with the simple
 * name of the object's class or of the given class.
 */
package com.weibo.graph.util;

import com.google.common.base.MoreObjects;

/**
 * toString helpers, handed on to Guava.
 */
public final class Objects {

    private Objects() {
    }

    public static MoreObjects.ToStringHelper toStringHelper(Object self) {
        return MoreObjects.toStringHelper(self);
    }

    public static MoreObjects.ToStringHelper toStringHelper(Class<?> clazz) {
        return MoreObjects.toStringHelper(clazz);
    }
}

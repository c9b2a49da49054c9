package com.weibo.graph.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Tells whether a message is of the type a handler takes. {@link #find} resolves that type from the
 * handler's class: the actual argument of a type parameter of its generic superclass.
 */
public abstract class TypeParameterMatcher {

    private static final TypeParameterMatcher NOOP = new TypeAlwaysMatchedMatcher();

    public abstract boolean match(Object msg);

    /**
     * Matches instances of the class; Object matches everything.
     */
    public static TypeParameterMatcher get(final Class<?> parameterType) {
        if (parameterType == Object.class) {
            return NOOP;
        }
        return new TypeParameterMatcher() {
            @Override
            public boolean match(Object msg) {
                return parameterType.isInstance(msg);
            }
        };
    }

    /**
     * The matcher for the type parameter named typeParamName of parametrizedSuperclass, as the
     * subclass of it that object belongs to fixes it; a parameter it leaves open matches everything.
     */
    public static TypeParameterMatcher find(Object object, Class<?> parametrizedSuperclass, String typeParamName) {
        Class<?> currentClass = object.getClass();
        while (currentClass.getSuperclass() != parametrizedSuperclass) {
            currentClass = currentClass.getSuperclass();
        }
        Type genericSuperType = currentClass.getGenericSuperclass();
        TypeVariable<?>[] typeParams = parametrizedSuperclass.getTypeParameters();
        for (int i = 0; i < typeParams.length; i++) {
            if (typeParamName.equals(typeParams[i].getName()) && genericSuperType instanceof ParameterizedType) {
                Type actualTypeParam = ((ParameterizedType) genericSuperType).getActualTypeArguments()[i];
                if (actualTypeParam instanceof Class) {
                    return get((Class<?>) actualTypeParam);
                }
            }
        }
        return NOOP;
    }
}

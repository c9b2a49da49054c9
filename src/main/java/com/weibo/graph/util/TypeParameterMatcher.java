package com.weibo.graph.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Tells whether a message is of the type a handler takes. {@link #find} resolves that type from the
 * handler's class: the actual argument of a type parameter of one of its generic superclasses.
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
     * The matcher for the type parameter named typeParamName of parametrizedSuperclass, as the class
     * of object fixes it.
     */
    public static TypeParameterMatcher find(Object object, Class<?> parametrizedSuperclass, String typeParamName) {
        return get(find0(object, parametrizedSuperclass, typeParamName));
    }

    private static Class<?> find0(Object object, Class<?> parametrizedSuperclass, String typeParamName) {
        final Class<?> thisClass = object.getClass();
        Class<?> currentClass = thisClass;
        for (;;) {
            if (currentClass.getSuperclass() == parametrizedSuperclass) {
                int typeParamIndex = -1;
                TypeVariable<?>[] typeParams = currentClass.getSuperclass().getTypeParameters();
                for (int i = 0; i < typeParams.length; i++) {
                    if (typeParamName.equals(typeParams[i].getName())) {
                        typeParamIndex = i;
                        break;
                    }
                }
                if (typeParamIndex < 0) {
                    throw new IllegalStateException("unknown type parameter '" + typeParamName + "': " + parametrizedSuperclass);
                }

                Type genericSuperType = currentClass.getGenericSuperclass();
                if (!(genericSuperType instanceof ParameterizedType)) {
                    return Object.class;
                }
                Type actualTypeParam = ((ParameterizedType) genericSuperType).getActualTypeArguments()[typeParamIndex];
                if (actualTypeParam instanceof ParameterizedType) {
                    actualTypeParam = ((ParameterizedType) actualTypeParam).getRawType();
                }
                if (actualTypeParam instanceof Class) {
                    return (Class<?>) actualTypeParam;
                }
                if (actualTypeParam instanceof TypeVariable) {
                    TypeVariable<?> v = (TypeVariable<?>) actualTypeParam;
                    currentClass = thisClass;
                    if (!(v.getGenericDeclaration() instanceof Class)) {
                        return Object.class;
                    }
                    parametrizedSuperclass = (Class<?>) v.getGenericDeclaration();
                    typeParamName = v.getName();
                    if (parametrizedSuperclass.isAssignableFrom(thisClass)) {
                        continue;
                    }
                    return Object.class;
                }
                throw new IllegalStateException("cannot determine the type of the type parameter '" + typeParamName + "': " + thisClass);
            }
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
                throw new IllegalStateException("cannot determine the type of the type parameter '" + typeParamName + "': " + thisClass);
            }
        }
    }
}

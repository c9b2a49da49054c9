/*
 * Declares a documented annotation for methods, kept at run time so that reflection can read its
 * one required string value.
 */
package cn.galvevio.api.data.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Sql {

    /**
     * 此方法对应的sql语句
     */
    String value();
}

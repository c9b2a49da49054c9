/*
 * Declares a documented annotation for method parameters, kept at run time so that reflection can
 * read each parameter's one required string value.
 */
package cn.galvevio.api.data.dao.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SqlParam {

    /**
     * 相应参数在sql语句中的变量表示
     */
    String value();
}

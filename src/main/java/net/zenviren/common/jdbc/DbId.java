/*
 * Runtime field annotation with one optional string value, which defaults to the empty string.
 */
package net.zenviren.common.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbId {
    String value() default "";
}

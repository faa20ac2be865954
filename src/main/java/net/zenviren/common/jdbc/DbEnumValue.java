/*
 * Runtime-retained marker annotation for methods, with no attributes, for reflective lookup.
 */
package net.zenviren.common.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbEnumValue {
}

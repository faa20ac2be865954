/*
 * Runtime annotation for fields or types that holds one boolean flag, defaulting to true.
 */
package net.zenviren.common.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DbTrim {
	boolean value() default true;
}

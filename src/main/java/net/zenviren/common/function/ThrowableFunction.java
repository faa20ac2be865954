/*
 * Function variant whose apply may throw any checked exception at all.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableFunction<T, R> {
    R apply(T t) throws Exception;
}

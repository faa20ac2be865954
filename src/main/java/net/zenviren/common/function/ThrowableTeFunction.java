/*
 * Three-argument function whose apply may throw any checked exception at all.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableTeFunction<T, U, V, R> {
    R apply(T t, U u, V v) throws Exception;
}

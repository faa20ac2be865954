/*
 * Two-argument function like BiFunction whose apply may throw checked exceptions.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableBiFunction<T, U, R> {
    R apply(T t, U u) throws Exception;
}

/*
 * Two-argument predicate like BiPredicate whose test may throw checked exceptions.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableBiPredicate<T, U> {
    boolean test(T t, U u) throws Exception;
}

/*
 * Predicate variant whose test may throw any checked exception at all.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowablePredicate<T> {
    boolean test(T t) throws Exception;
}

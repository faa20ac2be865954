/*
 * Supplier variant whose get may throw any checked exception at all.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableSupplier<T> {
    T get() throws Exception;
}

/*
 * Consumer variant whose accept may throw any checked exception at all.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableConsumer<T> {
    void accept(T t) throws Exception;
}

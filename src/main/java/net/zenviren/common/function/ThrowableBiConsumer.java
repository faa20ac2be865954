/*
 * Two-argument consumer like BiConsumer whose accept may throw checked exceptions.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface ThrowableBiConsumer<T, U> {
    void accept(T t, U u) throws Exception;
}

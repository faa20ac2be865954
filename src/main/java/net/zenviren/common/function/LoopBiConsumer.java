/*
 * Two-argument callback returning a LoopControl; may throw checked exceptions.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface LoopBiConsumer<T, U> {
    LoopConsumer.LoopControl accept(T t, U u) throws Exception;
}

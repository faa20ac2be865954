/*
 * Single-argument callback that may throw and returns a LoopControl value.
 */
package net.zenviren.common.function;

@FunctionalInterface
public interface LoopConsumer<T> {
    LoopControl accept(T t) throws Exception;

    enum LoopControl {
        BREAK,
        CONTINUE,
        REMOVE
    }
}

// Stand-in for DFU's Either. The project only makes lefts.
package com.mojang.datafixers.util;

import java.util.function.Function;

public final class Either<L, R> {
    private final L left;

    private Either(L left) {
        this.left = left;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value);
    }

    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return l.apply(left);
    }
}

/*
 * Callback taking a primitive boolean, usable as a lambda without boxing.
 */
package com.briveren.bblib.util;

@FunctionalInterface
public interface BooleanConsumer {
    void accept(boolean value);
}

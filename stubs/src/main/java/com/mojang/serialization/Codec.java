// Stand-in for DFU's Codec; the stand-in decodes from JSON only.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    /** Decodes the value, throwing IllegalArgumentException when the JSON does not fit. */
    A parse(JsonElement json);
}

// Stand-in for Mojang's DataFixerUpper (serialization): encodes values of a type to a data format and decodes them back (not served by any registry here).
package com.mojang.serialization;

public interface Codec<A> {

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}

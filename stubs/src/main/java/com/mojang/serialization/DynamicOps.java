// Stand-in for Mojang's DataFixerUpper (serialization): how a data format (e.g. NBT) builds and reads values (not served by any registry here).
package com.mojang.serialization;

public interface DynamicOps<T> {

    T empty();

    T createString(String value);

    DataResult<T> mergeToMap(T map, T key, T value);
}

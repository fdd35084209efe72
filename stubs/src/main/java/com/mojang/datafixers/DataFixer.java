// Stand-in for Mojang's DataFixerUpper: upgrades saved data from older versions (not served by any registry here).
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

public interface DataFixer {

    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}

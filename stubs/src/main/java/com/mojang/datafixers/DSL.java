// Stand-in for Mojang's DataFixerUpper: type references that a data fixer upgrades (not served by any registry here).
package com.mojang.datafixers;

public interface DSL {

    interface TypeReference {

        String typeName();
    }
}

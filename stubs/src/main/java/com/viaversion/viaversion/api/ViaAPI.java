// Stand-in for the ViaVersion plug-in's API (not served here).
package com.viaversion.viaversion.api;

public interface ViaAPI<T> {

    int getPlayerVersion(T player);
}

// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class RegistryMaterials <K, V> {
	public K b(V p0) { return null; }
	/**
	 * Null here; the server returns the value registered under the key.
	 */
	public V get(K p0) { return null; }
}

// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

import java.util.Optional;

public abstract class IBlockState <T extends Comparable<T>> {
	public String a(T p0) { return null; }
	public String a() { return null; }
	public Optional<T> b(String p0) { return null; }
}

// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public abstract class IRegistry <T> {
	public static final IRegistry<Block> BLOCK = null;
	public static final IRegistry<SoundEffect> SOUND_EVENT = null;
	public MinecraftKey getKey(T p0) { return null; }
	public T get(MinecraftKey p0) { return null; }
}

// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

import java.util.Optional;

public abstract class IRegistry <T> {
	/**
	 * Null in this stub; the server's registries are populated.
	 */
	public static final IRegistry<Block> BLOCK = null;
	public static final IRegistry<EntityTypes<?>> ENTITY_TYPE = null;
	public static final IRegistry<SoundEffect> SOUND_EVENT = null;
	public MinecraftKey getKey(T p0) { return null; }
	public Optional<T> getOptional(MinecraftKey p0) { return null; }
	public T get(MinecraftKey p0) { return null; }
}

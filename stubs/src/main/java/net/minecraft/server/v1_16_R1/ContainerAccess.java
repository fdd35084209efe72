// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

import java.util.Optional;
import java.util.function.BiFunction;

public interface ContainerAccess {
	<T> Optional<T> a(BiFunction<World, BlockPosition, T> p0);
	default World getWorld() { return null; }
	default BlockPosition getPosition() { return null; }
}

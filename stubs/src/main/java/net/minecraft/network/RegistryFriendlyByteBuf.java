// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a packet buffer that knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.IRegistryCustom;

public class RegistryFriendlyByteBuf extends PacketDataSerializer {

    private final IRegistryCustom registries;

    public RegistryFriendlyByteBuf(ByteBuf source, IRegistryCustom registries) {
        super(source);
        this.registries = registries;
    }

    public IRegistryCustom registryAccess() {
        return registries;
    }

    public static <T> T k(Object... args) {
        return null;
    }
}

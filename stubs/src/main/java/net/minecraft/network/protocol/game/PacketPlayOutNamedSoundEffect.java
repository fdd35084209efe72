// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that plays a sound at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;

public class PacketPlayOutNamedSoundEffect implements Packet<Object> {

    public final Holder<SoundEffect> sound;
    public final SoundCategory source;
    public final double x, y, z;
    public final float volume, pitch;
    public final long seed;

    public PacketPlayOutNamedSoundEffect(Holder<SoundEffect> sound, SoundCategory source, double x, double y, double z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        // The coordinates stay exact here, while the real packet stores them multiplied by 8 as
        // ints, which rounds them to eighths.
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    @Override
    public String toString() {
        return "PacketPlayOutNamedSoundEffect[sound=" + sound.a() + ", source=" + source + ", at=" + x + "," + y + "," + z
                + ", volume=" + volume + ", pitch=" + pitch + "]";
    }
}

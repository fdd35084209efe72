// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that adds, changes or removes a scoreboard team on a client.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.ScoreboardTeam;

public class PacketPlayOutScoreboardTeam implements Packet<Object> {

    public final String name;
    /** 0 add, 1 remove, 2 change. */
    public final int method;
    public final Collection<String> players;
    /** The team's settings, for add and change. */
    public final Optional<ScoreboardTeam> parameters;

    private PacketPlayOutScoreboardTeam(String name, int method, Collection<String> players, Optional<ScoreboardTeam> parameters) {
        this.name = name;
        this.method = method;
        this.players = players;
        this.parameters = parameters;
    }

    /** Reads a packet from its wire form (name, then method). */
    private PacketPlayOutScoreboardTeam(RegistryFriendlyByteBuf buf) {
        // Only name and method are read; the server also reads the settings for methods 0 and 2
        // and the players for 0, 3 and 4.
        this(buf.readName(), buf.readMethod(), new ArrayList<>(), Optional.empty());
    }

    /** Reads a packet from its wire form (as older versions build it). */
    public PacketPlayOutScoreboardTeam(PacketDataSerializer buf) {
        // Reads only name and method, unlike the server's packet.
        this(buf.readName(), buf.readMethod(), new ArrayList<>(), Optional.empty());
    }

    /** A packet that adds the team (or changes it when add is false). */
    public static PacketPlayOutScoreboardTeam a(ScoreboardTeam team, boolean add) {
        return new PacketPlayOutScoreboardTeam(team.b(), add ? 0 : 2, add ? new ArrayList<>(team.h()) : new ArrayList<>(), Optional.of(team));
    }

    @Override
    public String toString() {
        return "PacketPlayOutScoreboardTeam[name=" + name + ", method=" + method + ", players=" + players
                + parameters.map(t -> ", team=" + t).orElse("") + "]";
    }
}

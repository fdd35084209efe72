// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that adds or updates entries of a client's player list.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.level.EnumGamemode;

public class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {

    private final EnumSet<a> b;
    private List<b> c;

    public ClientboundPlayerInfoUpdatePacket(a action, EntityPlayer player) {
        this.b = EnumSet.of(action);
        this.c = new ArrayList<>();
        this.c.add(new b(player));
    }

    public ClientboundPlayerInfoUpdatePacket(EnumSet<a> actions, List<EntityPlayer> players) {
        this.b = EnumSet.copyOf(actions);
        this.c = new ArrayList<>();

        for (EntityPlayer player : players)
            this.c.add(new b(player));
    }

    public EnumSet<a> a() {
        return b;
    }

    public List<b> b() {
        return c;
    }

    @Override
    public String toString() {
        return "ClientboundPlayerInfoUpdatePacket[actions=" + b + ", entries=" + c + "]";
    }

    /** What the packet updates. */
    public enum a {
        a, // add player
        b, // initialize chat
        c, // update game mode
        d, // update listed
        e, // update latency
        f, // update display name
        g, // update list order
        h  // update hat
    }

    /** One player list entry. */
    public static class b {

        private final UUID profileId;
        private final GameProfile profile;
        private final boolean listed;
        private final int latency;
        private final EnumGamemode gameMode;
        private final IChatBaseComponent displayName;
        private final boolean showHat;
        private final int listOrder;
        private final Object chatSession;

        public b(UUID profileId, GameProfile profile, boolean listed, int latency, EnumGamemode gameMode,
                 IChatBaseComponent displayName, boolean showHat, int listOrder, Object chatSession) {
            this.profileId = profileId;
            this.profile = profile;
            this.listed = listed;
            this.latency = latency;
            this.gameMode = gameMode;
            this.displayName = displayName;
            this.showHat = showHat;
            this.listOrder = listOrder;
            this.chatSession = chatSession;
        }

        public b(UUID profileId, GameProfile profile, boolean listed, int latency, EnumGamemode gameMode,
                 IChatBaseComponent displayName, Object chatSession) {
            this(profileId, profile, listed, latency, gameMode, displayName, true, 0, chatSession);
        }

        public b(UUID profileId, GameProfile profile, boolean listed, int latency, EnumGamemode gameMode,
                 IChatBaseComponent displayName, int listOrder, Object chatSession) {
            this(profileId, profile, listed, latency, gameMode, displayName, true, listOrder, chatSession);
        }

        b(EntityPlayer player) {
            // Unlike the real entry, which takes the latency, display name and chat session from
            // the player, this stub fixes the latency at 0 and leaves the display name and chat
            // session null.
            this(player.getProfile().getId(), player.getProfile(), true, 0, player.gameMode(), null, true, 0, null);
        }

        public UUID a() {
            return profileId;
        }

        public GameProfile b() {
            return profile;
        }

        public boolean c() {
            return listed;
        }

        public int d() {
            return latency;
        }

        public EnumGamemode e() {
            return gameMode;
        }

        public IChatBaseComponent f() {
            return displayName;
        }

        /** Whether the hat layer shows (typed by the caller: older versions used this name otherwise). */
        @SuppressWarnings("unchecked")
        public <T> T g() {
            return (T) Boolean.valueOf(showHat);
        }

        public int h() {
            return listOrder;
        }

        public Object i() {
            return chatSession;
        }

        @Override
        public String toString() {
            return "Entry[" + profile.getName() + ", gameMode=" + gameMode + ", listed=" + listed + "]";
        }
    }
}

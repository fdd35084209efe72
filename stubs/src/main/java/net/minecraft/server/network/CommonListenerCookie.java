// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): what a connection carries from login into play.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

public class CommonListenerCookie {

    private final GameProfile profile;
    private final boolean transferred;

    private CommonListenerCookie(GameProfile profile, boolean transferred) {
        this.profile = profile;
        this.transferred = transferred;
    }

    /**
     * Latency and client settings are dropped here, though the server's cookie keeps both.
     */
    public CommonListenerCookie(GameProfile profile, int latency, net.minecraft.server.level.ClientInformation clientInformation) {
        this(profile, false);
    }

    public static CommonListenerCookie a(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, transferred);
    }

    public GameProfile profile() {
        return profile;
    }
}

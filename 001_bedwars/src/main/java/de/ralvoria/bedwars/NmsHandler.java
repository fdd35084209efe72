/*
 * Declares seeded sound playback for subclasses and implements skull textures and respawn through
 * the Bukkit profile API. Setting a texture builds a new PlayerProfile under the caller's UUID and
 * attaches the skin URL decoded by PlayerSkin. Reading a texture turns the profile's skin URL back
 * into a string with PlayerSkin.encodeSkinTexture, or gives null when there is none.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.net.URL;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Skull;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public abstract class NmsHandler extends VoidVersionAdapter {

    public NmsHandler(int version){
        super(version);
    }

    public abstract void playCustomSound(Location loc, String key, float volume, float pitch, long seed);
    public abstract void playCustomSound(Player player, Location loc, String key, float volume, float pitch, long seed);
    public abstract void playSound(Location loc, Sound sound, float volume, float pitch, long seed);
    public abstract void playSound(Player player, Location loc, Sound sound, float volume, float pitch, long seed);

    @Override
    public void setSkullTexture(Skull skull, String skin, UUID randomTexturesId){
        // The skull's owner profile is replaced completely, not merged with the old one.
        skull.setOwnerProfile(createProfile(skin, randomTexturesId));
    }

    @Override
    public void setSkullMetaTexture(SkullMeta skullMeta, String skin, UUID randomTexturesId){
        skullMeta.setOwnerProfile(createProfile(skin, randomTexturesId));
    }

    @Nullable
    @Override
    public String getSkullTexture(Skull skull){
        return getSkinUrl(skull.getOwnerProfile());
    }

    @Nullable
    @Override
    public String getSkullMetaTexture(SkullMeta skullMeta){
        return getSkinUrl(skullMeta.getOwnerProfile());
    }

    @Override
    public void respawnPlayer(Player player){
        player.spigot().respawn();
    }

    @Nullable
    private String getSkinUrl(PlayerProfile profile){
        // A skull with no owner profile, or a profile whose textures have no skin, gives null, so
        // callers must handle null.
        if(profile == null || profile.getTextures().getSkin() == null)
            return null;

        return PlayerSkin.encodeSkinTexture(
                profile.getTextures().getSkin()
        );
    }

    private PlayerProfile createProfile(String skin, UUID randomTexturesId){
        // When decodeSkinUrl returns null, the profile is still returned, just without a skin.
        final URL skinUrl = PlayerSkin.decodeSkinUrl(skin);
        // The name is fixed and only the UUID varies, so passing the same UUID twice gives
        // profiles with the same id.
        final PlayerProfile profile = Bukkit.getServer().createPlayerProfile(randomTexturesId, "UNDEFINED");

        if(skinUrl != null)
            profile.getTextures().setSkin(skinUrl);

        return profile;
    }

}

// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.WeatherType;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    Location getCompassTarget();

    void setCompassTarget(Location loc);

    InetSocketAddress getAddress();

    void sendRawMessage(String message);

    void kickPlayer(String message);

    void chat(String msg);

    boolean performCommand(String command);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void saveData();

    void loadData();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch, long seed);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch, long seed);

    void stopSound(Sound sound);

    void stopSound(String sound);

    void playEffect(Location loc, Effect effect, int data);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);

    <T> void playEffect(Location loc, Effect effect, T data);

    void updateInventory();

    void setPlayerTime(long time, boolean relative);

    long getPlayerTime();

    long getPlayerTimeOffset();

    boolean isPlayerTimeRelative();

    void resetPlayerTime();

    void setPlayerWeather(WeatherType type);

    WeatherType getPlayerWeather();

    void resetPlayerWeather();

    void giveExp(int amount);

    void giveExpLevels(int amount);

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    int getTotalExperience();

    void setTotalExperience(int exp);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    float getFlySpeed();

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    @Deprecated
    void hidePlayer(Player player);

    void hidePlayer(Plugin plugin, Player player);

    @Deprecated
    void showPlayer(Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean canSee(Player player);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    boolean isHealthScaled();

    void setHealthScaled(boolean scale);

    void setHealthScale(double scale);

    double getHealthScale();

    Entity getSpectatorTarget();

    void setSpectatorTarget(Entity entity);

    void sendTitle(String title, String subtitle);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    String getLocale();

    int getPing();

    void setResourcePack(String url);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Set<String> getListeningPluginChannels();

    Spigot spigot();

    /** The Spigot additions to a player. */
    class Spigot {

        /**
         * The Spigot methods here return fixed values or do nothing, so getLocale gives null and
         * getCollidesWithEntities gives true, whereas in the Spigot API they throw
         * UnsupportedOperationException unless the server overrides them.
         */
        public String getLocale() {
            return null;
        }

        public void respawn() {
        }

        public boolean getCollidesWithEntities() {
            return true;
        }

        public void setCollidesWithEntities(boolean collides) {
        }

        /**
         * Unlike the Spigot API, the single-component and array-only forms forward here, with CHAT
         * as the position, to the last overload, which does nothing.
         */
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent component) {
            sendMessage(new net.md_5.bungee.api.chat.BaseComponent[] { component });
        }

        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
            sendMessage(net.md_5.bungee.api.ChatMessageType.CHAT, components);
        }

        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent component) {
            sendMessage(position, new net.md_5.bungee.api.chat.BaseComponent[] { component });
        }

        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) {
        }
    }
}

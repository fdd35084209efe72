/*
 * Runs an item that teleports the player to their team spawn, with an optional countdown. Without
 * a countdown, the item is taken and the teleport happens at once. Otherwise this object registers
 * as a listener, saves the XP bar and starts a one-tick timer. Each tick checks the arena, the
 * player and the tracked slot, then shows the remaining time and drives the particles and sound.
 * At zero it takes one item and teleports. Moving, clicking the slot or dropping the held item
 * cancels the countdown. handleStop undoes the listener, metadata, timer and XP bar.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.VarParticle;

import java.awt.Color;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TeleporterItem extends ItemUseSession implements Listener {

    private Player player;
    private SpecialItem specialItem;
    private Arena2 arena;
    private int inventorySlot;
    private ItemStack trackedItem;
    private BukkitTask tickTask;
    private Instant endTime;
    private float savedExp;
    private int savedLevel;
    private TeleporterEffect effect;
    private Instant lastSoundTime;
    private boolean failed;

    public TeleporterItem(PlayerUseSpecialItemEvent event) {
        super(event);
    }

    @Override
    public void useItem(PlayerUseSpecialItemEvent event) {
        final Player player = event.getPlayer();
        final Arena2 arena = (Arena2) event.getArena().getNative();
        final ItemStack item = event.getItem();
        // Missing metadata defaults to 0, so a first use passes the time check below.
        final long lastUse = ServiceRegistry.playerMetadata.getOrDefault(player, PlayerAction.MetadataKey.SPECIALITEM_TELEPORTER_LAST_USE, Long.valueOf(0));

        // The countdown seconds double as the cooldown. In this class the timestamp is set only
        // when a countdown starts and is removed when it stops, so here the check turns away a
        // second use during a running countdown, silently and with the item kept.
        if(System.currentTimeMillis() - lastUse <= Config2.teleporter_countdown * 1000L) {
            stop();
            return;
        }

        PlayerAchievements.acquireForPlayer(player, a -> a.earn(DefaultPlayerAchievement.USE_TELEPORTER));
        SoundEffects.EXTRAITEM_TELEPORTER_USE.play(player);

        // On this path no fields are stored and tickTask stays null, so handleStop does nothing.
        if(!Config2.teleporter_countdown_enabled){
            takeItem();
            teleportPlayer(player, arena);
            stop();
            return;
        }

        // The listener stays registered until handleStop, which unregisters it only once tickTask
        // is set.
        Bukkit.getPluginManager().registerEvents(this, MBedwars.instance);
        ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.SPECIALITEM_TELEPORTER_LAST_USE, Long.valueOf(System.currentTimeMillis()));
        MessageBuilder.ofConfig(Message.Teleporter).send(player);

        this.player = event.getPlayer();
        this.specialItem = event.getSpecialItem();
        this.arena = arena;
        this.endTime = Instant.now().plus(Config2.teleporter_countdown, ChronoUnit.SECONDS);
        this.savedExp = player.getExp();
        this.savedLevel = player.getLevel();
        this.inventorySlot = event.getInventorySlot();
        this.effect = new TeleporterEffect();

        // trackedItem is cloned after this type change, so the per-tick slot check compares
        // against the changed type.
        if(MaterialMapping.findByMaterial(event.getSpecialItem().getItemStack().getType(), ItemKind.ITEM, MaterialMapping.AIR) == MaterialMapping.GUNPOWDER)
            item.setType(MaterialMapping.GLOWSTONE_DUST.getMaterial());

        this.trackedItem = item.clone();
        // With delay 0 and period 1, tick runs every server tick starting now.
        tickTask = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, this::tick, 0, 1);
    }

    @Override
    public void handleStop() {
        // tickTask is null when the session ended before a countdown began; none of the saved
        // fields are set then, so everything here is skipped.
        if(tickTask != null){
            HandlerList.unregisterAll(this);
            ServiceRegistry.playerMetadata.remove(player, PlayerAction.MetadataKey.SPECIALITEM_TELEPORTER_LAST_USE);
            tickTask.cancel();

            effect.startAnimation(this);
            player.setExp(savedExp);
            player.setLevel(savedLevel);

            // After a failed slot check, the tracked item is no longer in the slot, so its type is
            // left alone. Otherwise the display type reverts to the special item's type.
            if(!failed){
                final ItemStack item = player.getInventory().getItem(inventorySlot);

                if(item != null)
                    item.setType(getEvent().getSpecialItem().getItemStack().getType());
            }
        }
    }

    private void tick(){
        if(arena.getStatus() != ArenaStatus.RUNNING || !arena.getPlayersHandler().containsPlayer(player) || SpectatorManager.isSpectating(player)){
            stop();
            return;
        }

        final ItemStack inventoryItem = player.getInventory().getItem(inventorySlot);

        // isSimilar ignores stack amount, so only a changed or removed item counts as failure.
        if(inventoryItem == null || !inventoryItem.isSimilar(trackedItem)){
            MessageBuilder.ofConfig(Message.Teleporter_Failed).send(player);
            failed = true;
            stop();
            return;
        }

        final Instant now = Instant.now();
        // Example: with a countdown of 5 and 2.5 s left, timeDiffSeconds is 2.5 and percentage is
        // 0.5. The XP bar is then half full and the level is (int) 2.5 + 1 = 3.
        final double timeDiffSeconds = Duration.between(now, endTime).toMillis() / 1000.0;
        final float percentage = (float) (timeDiffSeconds / Config2.teleporter_countdown);

        // set level and exp bar
        if(percentage >= 0f && percentage <= 1f){
            player.setExp((float) (timeDiffSeconds / Config2.teleporter_countdown));
            player.setLevel((int) timeDiffSeconds + 1);

            ServiceRegistry.asyncTaskRunner.execute(() -> {
                effect.advance(TeleporterItem.this);

                final int totalFadeMS = 600;
                final int fadeEndMS = 20;
                final int delayFloorMS = 40;
                // The sound interval shrinks as time runs out: 580 × percentage + 20 ms, never
                // below 40. At 1 that gives 600 ms, at 0.5 it gives 310 ms, and near 0 it gives 40
                // ms.
                final Duration delay = Duration.ofMillis(Math.max(delayFloorMS, (int) ((totalFadeMS - fadeEndMS) * percentage) + fadeEndMS));

                // The first time through, lastSoundTime is null, so the sound plays at once.
                if(lastSoundTime == null || now.isAfter(lastSoundTime.plus(delay))){
                    lastSoundTime = now;
                    SoundEffects.TELEPORTER_COUNTING.play(player.getLocation());
                }
            });
        }

        if(timeDiffSeconds <= 0)
            consumeAndTeleport();
    }

    /**
     * finally ensures the session stops even if taking the item or teleporting throws.
     */
    private void consumeAndTeleport(){
        try {
            // take away one item
            final PlayerInventory inv = player.getInventory();
            final ItemStack item = player.getInventory().getItem(inventorySlot);

            item.setAmount(item.getAmount() - 1);

            // If it was the last one, the slot is cleared. Otherwise the rest gets the special
            // item's type back, undoing the glowstone display.
            if(item.getAmount() <= 0)
                inv.setItem(inventorySlot, new ItemStack(Material.AIR));
            else {
                item.setType(this.specialItem.getItemStack().getType());
                player.getInventory().setItem(inventorySlot, item);
            }

            // teleport to base
            if(this.arena != null)
                teleportPlayer(this.player, this.arena);
        } finally {
            stop();
        }
    }

    /**
     * The destination is the spawn of the player's team in the arena world, adjusted by
     * getSafeLocation.
     */
    private void teleportPlayer(Player player, Arena2 arena){
        arena.teleport(player, BukkitLookup.getSafeLocation(
                arena.getSpawns()
                        .getTeamSpawn(arena.getPlayersHandler().getPlayerTeam(player))
                        .toLocation(arena.getWorld())));
    }

    @EventHandler
    protected void onInventoryClick(InventoryClickEvent e){
        if(e.getWhoClicked() != player)
            return;

        // Cancels clicks on the tracked slot and number-key swaps that target it.
        if(e.getSlot() == inventorySlot || (e.getAction() == InventoryAction.HOTBAR_SWAP && e.getHotbarButton() == inventorySlot))
            e.setCancelled(true);
    }

    @EventHandler
    protected void onItemDrop(PlayerDropItemEvent e){
        // Only drops made while the tracked slot is the held slot are blocked.
        if(e.getPlayer() == player && e.getPlayer().getInventory().getHeldItemSlot() == inventorySlot)
            e.setCancelled(true);
    }

    @EventHandler
    protected void onPlayerMove(PlayerMoveEvent event){
        if(event.getPlayer() != player)
            return;

        final double distSq = event.getFrom().distanceSquared(event.getTo());

        // Moves shorter than 0.2 blocks (squared 0.04) are ignored, so turning the head, which
        // keeps the position, does not cancel.
        if(distSq < .2*.2)
            return;

        MessageBuilder.ofConfig(Message.Teleporter_Failed)
                .send(player);

        stop();
    }

    /**
     * Spiral state. Each advance raises progress by height divided by the countdown ticks, so the
     * rings reach 1.75 blocks at the end; 5 s gives 100 ticks and 0.0175 per tick.
     */
    static class TeleporterEffect {

        final float height = 1.75f;
        final float stepPerTick = height / (Config2.teleporter_countdown * 20f);
        int angle = 0;
        float progress = 0f;

        private TeleporterEffect(){}

        public void advance(TeleporterItem teleporterItem){
            if(progress >= height)
                return;

            // angle rises by 5 degrees per call up to 360; the next call resets it to 0 without
            // drawing, though progress still rises.
            if(angle < 360) {
                angle += 5;

                final Location ringCenter = teleporterItem.player.getLocation().add(0, progress, 0).clone();

                drawRing(progress, angle, ringCenter, height);
            } else
                angle = 0;

            progress += stepPerTick;
        }

        /**
         * Draws three particles 120 degrees apart around ringCenter, undoing each offset before
         * the next. The hue comes from progress / height, so the colour shifts as the ring rises.
         */
        private void drawRing(float progress, float angle, Location ringCenter, float height){
            float percent = progress / height;

            double Xmath = Math.toRadians(angle + 0);
            double Zmath = Math.toRadians(angle + 0);
            ringCenter.add(Math.cos(Xmath) * 1, 0, Math.sin(Zmath) * 2);
            spawnParticle(ringCenter, percent);
            ringCenter.subtract(Math.cos(Xmath) * 1, 0, Math.sin(Zmath) * 1);

            double Xmath120 = Math.toRadians(angle + 120f);
            double Zmath120 = Math.toRadians(angle + 120f);
            ringCenter.add(Math.cos(Xmath120) * 1, 0, Math.sin(Zmath120) * 1);
            spawnParticle(ringCenter, percent);
            ringCenter.subtract(Math.cos(Xmath120) * 1, 0, Math.sin(Zmath120) * 1);

            double Xmath240 = Math.toRadians(angle + 240f);
            double Zmath240 = Math.toRadians(angle + 240f);
            ringCenter.add(Math.cos(Xmath240) * 1, 0, Math.sin(Zmath240) * 1);
            spawnParticle(ringCenter, percent);
            ringCenter.subtract(Math.cos(Xmath240) * 1, 0, Math.sin(Zmath240) * 1);
        }

        private void spawnParticle(Location location, float progressPercent){
            VarParticle.newDyedParticle(TextUtil.toBukkitColor(Color.getHSBColor(progressPercent, 1f, 1f)))
                    .play(location);
        }

        /**
         * Closing effect at the player's position when stopped. Each tick draws rings every 0.3
         * blocks below the reached height minus an offset that grows by 0.05, so the column
         * shrinks from the top. If progress was 0, nothing is drawn and the task cancels after its
         * first run.
         */
        public void startAnimation(TeleporterItem teleporterItem){
            new BukkitRunnable(){

                final Location loc = teleporterItem.player.getLocation().clone();
                final float height = TeleporterEffect.this.progress;
                float progress = 0f;

                @Override
                public void run(){
                    float cProgress = height - this.progress;

                    while((cProgress -= 0.3f) > 0f)
                        drawRing(cProgress, angle, loc.clone().add(0, cProgress, 0), height);

                    progress += 0.05f;

                    if(progress >= height)
                        cancel();
                }
            }.runTaskTimer(MBedwars.instance, 1, 1);
        }
    }
}

/*
 * Setup screen for one spawner type of an arena. Its row-2 buttons run arena setup commands:
 * obtain ten spawner items, add a spawner at the player's position, remove nearby spawners of this
 * type, and remove all of them. Both remove buttons go through confirmAction. Each passes a
 * function that rewrites the button's current item in place while keeping its listener. The screen
 * stays available only while the arena exists and the spawner type is still a value of the
 * drop-type registry.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class SpawnerSettingsGUI extends ArenaSetupGUI3 {

    private final Arena2 arena;
    private final Spawner2 spawnerType;

    public SpawnerSettingsGUI(Player player, Arena2 arena, @Nullable ArenaGUI parent, Spawner2 spawnerType) {
        super(player, arena.getRemote(), parent, spawnerType.getName(player));
        this.arena = arena;
        this.spawnerType = spawnerType;
    }

    @Override
    protected int getRowCount() {
        return 3;
    }

    @Override
    public boolean isAvailable() {
        // If the spawner type leaves the registry, the screen counts as unavailable.
        return super.isAvailable() && Registries.dropTypes.containsValue(this.spawnerType);
    }

    @Override
    protected void buildItems() {
        // render icon
        setItem(ItemUtils.setDisplayName(this.spawnerType.getIcon(), this.spawnerType.getName(this.player)),
                8, 0);

        // render spawner get items
        final int amount = 10;
        // The same amount of 10 fills the button text and the give command, so the label and the
        // result match.
        setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.DROPPER), MessageBuilder.ofConfig(Message.SetupGUI_SpawnerButton_ObtainItems)
                .setPlaceholder("amount", amount)
                .setPlaceholder("spawner", this.spawnerType.getName(this.player))
                .done(this.player)), 1, 2,
                (player, click, shift) -> runArenaCommand(this.arena.getName(), "spawner give", this.spawnerType.getId(), "" + amount));

        // render spawner add
        setItem(ItemUtils.setNameAndLore(SkullType2.GREEN_PLUS.toItemStack(), MessageBuilder.ofConfig(Message.SetupGUI_SpawnerButton_Add)
                .setPlaceholder("spawner", this.spawnerType.getName(this.player))
                .done(this.player), ChatColor.GRAY), 3, 2, (player, click, shift) -> {
            // Without a loaded world a spawner can't be placed, so the click fails with a sound
            // and a message.
            if (this.arena.getWorld() == null) {
                SoundEffects.SETUPGUI_FAILURE.play(this.player);
                this.arena.sendWorldMissing(this.player);
                return;
            }

            // check if inside arena region
            final List<?> regionArenas = ServiceRegistry.arenaManager.getArenasAt(this.player.getLocation());

            // The player must stand inside this arena's region and no other; overlapping regions
            // or a spot outside are rejected. The arena is compared by reference.
            if (regionArenas.size() != 1 || regionArenas.get(0) != this.arena) {
                SoundEffects.SETUPGUI_FAILURE.play(this.player);
                MessageBuilder.ofConfig(Message.NotInsideArena)
                        .setPlaceholder("arena", this.arena.getName())
                        .send(this.player);
                return;
            }

            SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);
            runArenaCommand(this.arena.getName(), "spawner add", this.spawnerType.getId());
        });

        // render spawner remove
        final int nearbyRemoveX = 5, nearbyRemoveY = 2;
        // The updater reads the item and listener at this slot on each call, so confirmAction
        // restyles whatever the button currently shows.
        setItem(ItemUtils.setNameAndLore(SkullType2.RED_MINUS.toItemStack(), MessageBuilder.ofConfig(Message.SetupGUI_SpawnerButton_RemoveNearbySpawners)
                .setPlaceholder("spawner", this.spawnerType.getName(this.player))
                .done(this.player), ChatColor.GRAY), nearbyRemoveX, nearbyRemoveY, (player, click, shift) -> confirmAction("SP2",
                func -> setItem(new GUIItem(func.apply(getItem(nearbyRemoveX, nearbyRemoveY).getItem()), getItem(nearbyRemoveX, nearbyRemoveY).getListener()), nearbyRemoveX, nearbyRemoveY),
                () -> {
            // This lambda runs only after the player confirms.
            final DropSpawner[] spawners = this.arena.getSpawnersNear(this.player.getLocation());

            // Only nearby spawners of this screen's type are removed, and the arena is saved right
            // after.
            Arrays.stream(spawners)
                    .filter(spawner -> spawner.getSpawnerType().equals(this.spawnerType))
                    .forEach(DropSpawner::remove);
            this.arena.save();

            SoundEffects.SETUPGUI_CLICK_PRIMARY.play(this.player);
            MessageBuilder.ofConfig(Message.Removed_Spawners)
                    .setPlaceholder("number", NumberFormatter.formatNumber(spawners.length))
                    .setPlaceholder("arena", this.arena.getName())
                    .send(this.player);
        }));

        // render spawner remove all
        final int removeAllX = 7, removeAllY = 2;
        // Removing all spawners also requires confirmation, and the command then runs with this
        // type's id.
        setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BARRIER), MessageBuilder.ofConfig(Message.SetupGUI_SpawnerButton_RemoveAll)
                .setPlaceholder("spawner", this.spawnerType.getName(this.player))
                .done(this.player)), removeAllX, removeAllY, (player, click, shift) -> confirmAction("SP1",
                        func -> setItem(new GUIItem(func.apply(getItem(removeAllX, removeAllY).getItem()), getItem(removeAllX, removeAllY).getListener()), removeAllX, removeAllY),
                        () -> runArenaCommand(this.arena.getName(), "spawner removeall", "%s", this.spawnerType.getId())));
    }
}

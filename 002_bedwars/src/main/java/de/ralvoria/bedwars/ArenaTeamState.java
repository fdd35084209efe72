/*
 * Keeps the per-team state of one arena: which teams are enabled, their spawns and bed positions,
 * bed destruction times and holograms, team chests, upgrade states, team enchantments and team
 * potion effects. Spawn and bed positions can only be set for enabled teams, and disabling a team
 * drops its stored state. reset clears the round-scoped maps and then, for each enabled team,
 * either rebuilds the bed and its hologram or marks the bed destroyed. Bed work goes from
 * getBedBlockPositions through loadBedBlocks, which gathers the blocks asynchronously before
 * placing or clearing them. Enchantments and potion effects are stored per team and also pushed
 * onto the team's current players.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ArenaEvent.ArenaChangeType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaPropertyChangeEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Bed;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ArenaTeamState {
    /**
     * Owning arena, used for player lookups, the game world, scoreboard updates and change
     * notifications.
     */
    private final Arena2 arena;
    private Set<Team> enabledTeams;
    private final Map<Team, XYZYP> teamSpawns = new EnumMap<>(Team.class);

    /**
     * Read-only wrapper over enabledTeams; it is rebuilt whenever enabledTeams is replaced, so
     * callers see the current set.
     */
    private Set<Team> enabledTeamsView;
    private final Map<Team, XYZD> bedLocations = new EnumMap<>(Team.class);
    /**
     * A team's bed counts as destroyed exactly while it has an entry here; the value is the moment
     * of the first destruction.
     */
    private final Map<Team, Instant> bedDestructionTimes = new EnumMap<>(Team.class);
    private final Map<Team, HologramImpl> bedHolograms = new EnumMap<>(Team.class);
    private final Map<Team, Inventory> teamChests = new EnumMap<>(Team.class);
    private final Map<Team, UpgradeStateImpl> teamSettings = new EnumMap<>(Team.class);
    private final Map<Team, List<TeamEnchantment>> teamEnchantments = new EnumMap<>(Team.class);
    /**
     * Maps each stored effect to a flag: getActivePotionEffects returns the entries with true,
     * getInactivePotionEffects those with false.
     */
    private final Map<Team, Map<PotionEffect, Boolean>> teamPotionEffects = new EnumMap<>(Team.class);

    public ArenaTeamState(final Arena2 arena) {
        this.arena = arena;
        this.enabledTeams = EnumSet.noneOf(Team.class);
        this.enabledTeamsView = Collections.unmodifiableSet(this.enabledTeams);
    }

    /**
     * Bed locations, spawns and enabled teams survive; only the round state is dropped. Chests are
     * replaced by empty ones on the next getTeamChest call.
     */
    public void reset(final boolean resetBeds) {
        this.bedDestructionTimes.clear();
        this.teamChests.clear();
        this.teamSettings.clear();
        this.bedHolograms.values().forEach(HologramImpl::remove);
        this.bedHolograms.clear();
        this.teamEnchantments.clear();
        this.teamPotionEffects.clear();

        // reset beds
        for (final Team team : this.enabledTeams) {
            // A team with no players, or any team when resetBeds is false, starts without a bed
            // and its bed blocks are cleared.
            if (!resetBeds || this.arena.getPlayersInTeam(team).isEmpty()) {
                this.setBedDestroyed(team, true);
                this.destroyBedBlocks(team);
            } else {
                // bedDestructionTimes was cleared above, so this call finds nothing to remove,
                // returns false and spawns no hologram; the explicit createBedHologram below is
                // therefore needed.
                this.setBedDestroyed(team, false);
                this.placeBedBlocks(team);
                this.createBedHologram(team);
            }
        }
    }

    /**
     * Returns false without notifying anyone when the team is already in the requested state.
     * Disabling drops the team's bed location, spawn, upgrade state, destruction time and chest.
     */
    public boolean setTeamEnabled(final Team team, final boolean state) {
        if (state) {
            if (!this.enabledTeams.add(team))
                return false;

            this.arena.notifyChange(ArenaChangeType.TEAMS_CHANGE);
            this.arena.callPropertyChange(ArenaPropertyChangeEvent.Property.ENABLED_TEAMS);
            this.arena.callPropertyChange(ArenaPropertyChangeEvent.Property.MAX_PLAYERS);
            return true;
        }

        if (!this.enabledTeams.remove(team))
            return false;

        this.bedLocations.remove(team);
        this.teamSpawns.remove(team);
        this.teamSettings.remove(team);
        this.bedDestructionTimes.remove(team);
        this.teamChests.remove(team);
        this.arena.notifyChange(ArenaChangeType.TEAMS_CHANGE);
        this.arena.callPropertyChange(ArenaPropertyChangeEvent.Property.ENABLED_TEAMS);
        this.arena.callPropertyChange(ArenaPropertyChangeEvent.Property.MAX_PLAYERS);
        return true;
    }

    /**
     * Replaces the set wholesale, keeps only map keys for teams contained in the new collection,
     * and sends the same notifications as setTeamEnabled even when nothing changed.
     */
    public void setEnabledTeams(final Collection<Team> teams) {
        this.enabledTeams = new HashSet<>(teams);
        this.enabledTeamsView = Collections.unmodifiableSet(this.enabledTeams);

        // Applied to keySet views, so removing a key also removes its entry from the backing map.
        final Consumer<Collection<Team>> cleanup = set -> set.removeIf(it -> !teams.contains(it));
        cleanup.accept(this.bedLocations.keySet());
        cleanup.accept(this.teamSpawns.keySet());
        cleanup.accept(this.teamSettings.keySet());
        cleanup.accept(this.bedDestructionTimes.keySet());
        cleanup.accept(this.teamChests.keySet());

        this.arena.notifyChange(ArenaChangeType.TEAMS_CHANGE);
        this.arena.callPropertyChange(ArenaPropertyChangeEvent.Property.ENABLED_TEAMS);
        this.arena.callPropertyChange(ArenaPropertyChangeEvent.Property.MAX_PLAYERS);
    }

    public boolean isTeamEnabled(final Team team) {
        return this.enabledTeams.contains(team);
    }

    public Set<Team> getEnabledTeams() {
        return this.enabledTeamsView;
    }

    public Inventory getTeamChest(final Team team) {
        // Created lazily on first access. The title fills the team name and colour into the
        // configured message, and the same inventory is returned until reset or the team is
        // disabled.
        return this.teamChests.computeIfAbsent(team, t -> Bukkit.createInventory(
                null,
                InventoryType.CHEST,
                MessageBuilder.ofConfig(Message.TeamChest_Title)
                        .setPlaceholder("team", team.getDisplayName())
                        .setPlaceholder("teamcolor", team.getBungeeChatColor())
                        .done()));
    }

    public UpgradeStateImpl getTeamSettings(final Team team) {
        // Created lazily per team and kept until reset or the team is disabled.
        return this.teamSettings.computeIfAbsent(team, t -> new UpgradeStateImpl(this.arena, team));
    }

    /**
     * Sets every block the bed spans to air without physics updates, once all blocks are loaded;
     * nothing happens if the team has no bed location or there is no game world.
     */
    public void destroyBedBlocks(final Team team) {
        this.loadBedBlocks(team, blocks -> {
            for (final Block block : blocks)
                block.setType(Material.AIR, false);
        });
    }

    public void placeBedBlocks(final Team team) {
        final XYZD pos = this.bedLocations.get(team);

        if (pos == null || this.arena.getGameWorld() == null)
            return;

        this.loadBedBlocks(team, blocks -> {
            // Two blocks mean the configured block is a bed: the first position is the foot, the
            // second the head.
            if (blocks.length == 2) {
                placeBedBlock(blocks[0], team, pos, false);
                placeBedBlock(blocks[1], team, pos, true);

                // force a block state update on 1.13+
                if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13)
                    blocks[0].getState().update(true);
            } else {
                // Single-block beds use the configured block directly, coloured with the team's
                // dye when dyeing is enabled.
                Config2.bed_block.place(blocks[0], false);

                if (Config2.bed_block_dye)
                    BlockHelper.setWoolColor(blocks[0], team.getDyeColor());
            }
        });
    }

    private void placeBedBlock(final Block block, final Team team, final XYZD pos, final boolean head) {
        // On 1.12 and older the block data encodes the facing; adding 8 sets the head bit, so a
        // head part gets its legacy direction value plus 8.
        if (ServerVersion.getCurrentHandler().getMinorVersion() <= 12) {
            block.setType(Material.BED_BLOCK, false);

            block.setData((byte) (pos.getDirection().toLegacy() + (head ? 8 : 0)), false);

            // dye bed
            if (Config2.bed_block_dye && ServerVersion.getCurrentHandler().getMinorVersion() == 12) {
                final Bed bedBlock = (Bed) block.getState();

                bedBlock.setColor(team.getDyeColor());
                bedBlock.update();
            }
        } else {
            // dye bed
            if (Config2.bed_block_dye) {
                // For example a team whose dye colour is RED gives "red_bed", which must be a
                // parseable block name or only an error is logged.
                final String name = team.getDyeColor().name().toLowerCase() + "_bed";
                final BlockDataWrapper type = BlockDataWrapper.parse(name);

                if (type != null)
                    type.place(block, false);
                else
                    Logger.log("Internal error: Failed to place bed \"" + name + "\"", this.arena);
            } else
                Config2.bed_block.place(block, false);

            ((BlockDataVersionAdapter) ServerVersion.getNms())
                    .setBedOrientation(block, pos.getDirection().asBlockFace(), head);
        }
    }

    /**
     * Marks the bed as destroyed or revived
     *
     * @return Whether the state has been changed
     */
    public boolean setBedDestroyed(final Team team, final boolean state) {
        if (state) {
            // putIfAbsent keeps the first destruction time; destroying an already destroyed bed
            // returns false and skips the scoreboard update.
            if (this.bedDestructionTimes.putIfAbsent(team, Instant.now()) != null)
                return false;

            this.arena.updateScoreboard(ScoreboardUpdateCause.BED_DESTROY, team);
            this.removeBedHologram(team);
        } else {
            if (this.bedDestructionTimes.remove(team) == null)
                return false;

            this.arena.updateScoreboard(ScoreboardUpdateCause.BED_REVIVE, team);
            this.createBedHologram(team);
        }

        return true;
    }

    public boolean isBedDestroyed(final Team team) {
        return this.bedDestructionTimes.containsKey(team);
    }

    public Set<Team> getBedDestroyedTeams() {
        // Live key view of the destruction map, so it changes as beds are destroyed or revived.
        return this.bedDestructionTimes.keySet();
    }

    @Nullable
    public Instant getBedDestructionTime(final Team team) {
        return this.bedDestructionTimes.get(team);
    }

    /**
     * Returns false only for a disabled team; a null position removes the stored bed. Unlike
     * setTeamSpawn this sends no change notification.
     */
    public boolean setBedLocation(final XYZD pos, final Team team) {
        if (!this.enabledTeams.contains(team))
            return false;

        if (pos != null)
            this.bedLocations.put(team, pos);
        else
            this.bedLocations.remove(team);

        return true;
    }

    @Nullable
    public XYZD getBedLocation(final Team team) {
        return this.bedLocations.get(team);
    }

    /**
     * A null position clears the spawn; an enabled team always gets a TEAM_SPAWN_SET notification,
     * even when nothing was stored before.
     */
    public boolean setTeamSpawn(final XYZYP pos, final Team team) {
        if (!this.enabledTeams.contains(team))
            return false;

        if (pos != null)
            this.teamSpawns.put(team, pos);
        else
            this.teamSpawns.remove(team);

        this.arena.notifyChange(ArenaChangeType.TEAM_SPAWN_SET);
        return true;
    }

    @Nullable
    public XYZYP getTeamSpawn(final Team team) {
        return this.teamSpawns.get(team);
    }

    @Nullable
    public HologramImpl getBedHologram(final Team team) {
        return this.bedHolograms.get(team);
    }

    private void createBedHologram(final Team team) {
        // Does nothing when holograms are disabled or the alive message is empty. Any existing
        // hologram is removed first, so a team never has two.
        if (!Config2.bed_hologram_enabled || Config2.bed_hologram_message_alive.isEmpty())
            return;

        final XYZD pos = this.bedLocations.get(team);

        this.removeBedHologram(team);

        // No hologram is made for a team without a bed location or without players.
        if (pos != null && !this.arena.getPlayersInTeam(team).isEmpty()) {
            // The offsets move the point to the horizontal centre of the block, half a block below
            // its base coordinate.
            Location loc = pos.toLocation(this.arena.getGameWorld())
                    .add(0.5, -0.5, 0.5);

            if (MaterialNames.isBedMaterial(Config2.bed_block.getMaterial())) {
                final BlockFace dir = pos.getDirection().asBlockFace();

                // For two-block beds the point shifts half a block toward the head, e.g. a
                // direction with modX 1 moves it by 0.5, putting the hologram over the seam
                // between foot and head.
                loc = loc.add(dir.getModX() / 2F, 0, dir.getModZ() / 2F);
            }

            final String line = Config2.bed_hologram_message_alive
                    .replace("{teamcolor}", team.getBungeeChatColor() + "")
                    .replace("{team}", team.getDisplayName())
                    .replace("{heart}", Config2.scoreboard_heart_alive);

            final HologramImpl hologram = HologramFactory.spawnWithType(
                    EntityKind.HOLOGRAM,
                    new HologramSettings()
                            .setShifted(false)
                            .setLines(line.split("\\\\n")),
                    loc);

            hologram.setMinVisibilityRadius(6);

            this.bedHolograms.put(team, hologram);
        }
    }

    private void removeBedHologram(final Team team) {
        final HologramImpl holo = this.bedHolograms.remove(team);

        if (holo != null)
            holo.remove();
    }

    /**
     * Gets all blocks that the bed spans across
     *
     * @return All blocks that a bed spans across
     */
    public Block[] getBedBlocks(final Team team) {
        // Resolves the blocks synchronously from the game world, in the same foot-then-head order
        // as getBedBlockPositions.
        final XYZ[] positions = this.getBedBlockPositions(team);
        final Block[] blocks = new Block[positions.length];

        for (int i = 0; i < positions.length; i++)
            blocks[i] = positions[i].getBlock(this.arena.getGameWorld());

        return blocks;
    }

    /**
     * Empty positions call the callback at once with an empty array. Otherwise each block is
     * fetched asynchronously into its own slot, and the counter makes the callback run once, after
     * the last fetch, with the blocks in position order.
     */
    public void loadBedBlocks(final Team team, final Consumer<Block[]> callback) {
        final XYZ[] positions = this.getBedBlockPositions(team);

        if (positions.length == 0) {
            callback.accept(new Block[0]);
            return;
        }

        final Block[] blocks = new Block[positions.length];
        final AtomicInteger counter = new AtomicInteger(positions.length);

        for (int i = 0; i < positions.length; i++) {
            final int fi = i;

            BukkitLookup.getBlockAsync(this.arena.getGameWorld(), positions[i], block -> {
                blocks[fi] = block;

                if (counter.decrementAndGet() == 0)
                    callback.accept(blocks);
            });
        }
    }

    /**
     * Returns no positions without a bed location or game world; a bed material gives the stored
     * position plus the neighbour one step along the bed's direction, any other block gives just
     * the stored position.
     */
    public XYZ[] getBedBlockPositions(final Team team) {
        final XYZD pos = this.getBedLocation(team);

        if (pos == null || this.arena.getGameWorld() == null)
            return new XYZ[0];

        if (MaterialNames.isBedMaterial(Config2.bed_block.getMaterial())) {
            final XYZD.Direction dir = pos.getDirection();

            return new XYZ[] { pos, pos.clone()
                    .add(dir.getModX(), 0.0, dir.getModZ()) };
        }

        return new XYZ[] { pos };
    }

    @Nullable
    public Team findTeamByBed(final Location loc) {
        for (final Team team : this.getEnabledTeams()) {
            for (final XYZ bedPos : this.getBedBlockPositions(team)) {
                if (bedPos.equalsBlockCoords(loc))
                    return team;
            }
        }

        return null;
    }

    /**
     * Whether the material counts as the configured bed block.<br/>
     * On 1.13+ other variants of the configured block type are accepted as well
     *
     * @return Whether the material can be placed as a bed
     */
    public static boolean isBedMaterial(final Material mat) {
        // The material is first converted to its block form, so item and block variants compare
        // equal.
        final Material blockMaterial = MaterialNames.toBlockMaterial(mat);

        if (blockMaterial == Config2.bed_block.getMaterial()) {
            return true;
        } else if (ServerVersion.getCurrentHandler().getMinorVersion() >= 13) {
            // Materials without a known type fall back to AIR; the check passes only when both
            // sides have a variant in the same group.
            final ItemType targetType = ItemType.fromMaterialOrDefault(
                    Config2.bed_block.getMaterial(), ItemKind.BLOCK, ItemType.AIR);

            final ItemType checkedType = ItemType.fromMaterialOrDefault(
                    blockMaterial, ItemKind.BLOCK, ItemType.AIR);

            return checkedType.getVariant() != null
                    && targetType.getVariant() != null
                    && checkedType.getVariant().getGroup() == targetType.getVariant().getGroup();
        } else {
            return false;
        }
    }

    public List<TeamEnchantment> getTeamEnchantments(final Team team) {
        // Returns null, not an empty list, for a team that never received an enchantment;
        // otherwise the live stored list.
        return this.teamEnchantments.get(team);
    }

    public void addTeamEnchantment(final Team team, final TeamEnchantment enchantment) {
        // An equal enchantment makes this a no-op. Otherwise any entry with the same enchantment
        // and target, such as a different level, is replaced, so each enchantment-target pair
        // appears at most once.
        final List<TeamEnchantment> enchantments = this.teamEnchantments.computeIfAbsent(team, k -> new ArrayList<>());

        // don't add if enchantment exists already
        if (enchantments.contains(enchantment))
            return;

        // override previously defined enchantments
        enchantments.removeIf(it ->
                it.getEnchantment() == enchantment.getEnchantment() && it.getTarget() == enchantment.getTarget());

        enchantments.add(enchantment);

        // apply to the items the players already have
        for (final Player player : this.arena.getPlayersInTeam(team)) {
            for (final ItemStack stack : BukkitLookup.getAllItems(player)) {
                if (stack == null || stack.getType() == Material.AIR)
                    continue;

                // check whether this enchantment makes sense
                final TeamEnchantment.Target target = TeamEnchantment.Target.byMaterial(stack.getType());

                // Items whose material maps to no target, or to another target, are left alone.
                if (target == null || target != enchantment.getTarget())
                    continue;

                // add enchantment
                final ItemMeta meta = stack.getItemMeta();

                if (meta != null) {
                    // The true flag lets the level exceed the enchantment's normal maximum.
                    meta.addEnchant(enchantment.getEnchantment(), enchantment.getLevel(), true);
                    stack.setItemMeta(meta);
                }
            }
        }
    }

    /**
     * Returns false if the team has no enchantment list or the given enchantment is not in it.
     */
    public boolean removeTeamEnchantment(final Team team, final TeamEnchantment enchantment) {
        final List<TeamEnchantment> enchantments = this.teamEnchantments.get(team);

        if (enchantments == null)
            return false;

        if (!enchantments.remove(enchantment))
            return false;

        // remove enchantments that exist already
        for (final Player player : this.arena.getPlayersInTeam(team)) {
            for (final ItemStack stack : BukkitLookup.getAllItems(player)) {
                if (stack == null || stack.getType() == Material.AIR)
                    continue;

                // check whether this enchantment makes sense
                final TeamEnchantment.Target target = TeamEnchantment.Target.byMaterial(stack.getType());

                if (target == null || target != enchantment.getTarget())
                    continue;

                // remove enchantment
                final ItemMeta meta = stack.getItemMeta();

                if (meta != null) {
                    final Map<Enchantment, Integer> itemEnchantments = AbstractShopProduct.readEnchants(meta);

                    if (itemEnchantments == null)
                        continue;

                    // Strips the enchantment from matching items at whatever level they carry.
                    if (itemEnchantments.containsKey(enchantment.getEnchantment())) {
                        meta.removeEnchant(enchantment.getEnchantment());
                        stack.setItemMeta(meta);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Gets the enchantments that are valid for the material
     *
     * @return Enchantments that are valid for the material
     */
    public Map<Enchantment, Integer> getEnchantmentsForMaterial(final Team team, final Material material) {
        // Because addTeamEnchantment keeps each enchantment-target pair unique, each enchantment
        // appears in the result with one level.
        final List<TeamEnchantment> enchantments = this.teamEnchantments.get(team);

        if (enchantments == null)
            return Collections.emptyMap();

        final TeamEnchantment.Target target = TeamEnchantment.Target.byMaterial(material);

        if (target == null)
            return Collections.emptyMap();

        final Map<Enchantment, Integer> map = new HashMap<>();

        for (final TeamEnchantment enchantment : enchantments) {
            if (enchantment.getTarget() != target)
                continue;

            map.put(enchantment.getEnchantment(), enchantment.getLevel());
        }

        return map;
    }

    public List<PotionEffect> getInactivePotionEffects(final Team team) {
        final Map<PotionEffect, Boolean> effects = this.teamPotionEffects.get(team);

        if (effects == null)
            return Collections.emptyList();

        return effects.entrySet().stream()
                .filter(pair -> !pair.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public List<PotionEffect> getActivePotionEffects(final Team team) {
        final Map<PotionEffect, Boolean> effects = this.teamPotionEffects.get(team);

        if (effects == null)
            return Collections.emptyList();

        return effects.entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    public void setTeamPotionEffect(final Team team, final boolean state, final PotionEffectType type, final int level) {
        // Any effect of the same type is removed first, from the map and from the current players,
        // so each type is stored at most once.
        final Map<PotionEffect, Boolean> effects = this.teamPotionEffects.computeIfAbsent(team, k -> new HashMap<>());

        // remove first
        this.removeTeamPotionEffect(team, type);

        // add effect
        effects.put(new PotionEffect(type, Integer.MAX_VALUE, level - 1), state);

        // Effects stored with state true are only recorded here; for false, every effect in the
        // false group is given to each current player.
        if (state)
            return;

        // apply potion effects to players
        for (final Player player : this.arena.getPlayersInTeam(team)) {
            for (final PotionEffect effect : this.getInactivePotionEffects(team))
                player.addPotionEffect(effect);
        }
    }

    public boolean removeTeamPotionEffect(final Team team, final PotionEffectType type) {
        final Map<PotionEffect, Boolean> effects = this.teamPotionEffects.get(team);

        if (effects == null)
            return false;

        // Removes every stored effect of the type; false means none was stored, and then players
        // are not touched.
        if (!effects.keySet().removeIf(it -> it.getType() == type))
            return false;

        // Clears the effect type from each current team player, whatever gave them that effect.
        for (final Player player : this.arena.getPlayersInTeam(team))
            player.removePotionEffect(type);

        return true;
    }

    public Arena2 getArena() {
        return this.arena;
    }

    public Map<Team, XYZYP> getTeamSpawns() {
        // Returns the live map, so changes through it skip the enabled-team check and notification
        // of setTeamSpawn.
        return this.teamSpawns;
    }

}

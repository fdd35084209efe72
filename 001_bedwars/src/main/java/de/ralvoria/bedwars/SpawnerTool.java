/*
 * Lets a setup player add and remove drop spawners at a block, using the spawner item in hotbar
 * slot 2. A right-click on a block, or a non-punch interaction with a spawner's armor-stand
 * hologram, starts a preview: a particle outline of the block plus a confirm hologram. Choosing
 * the same block again ends the preview and opens a chest GUI with each registered drop type and
 * +1 / -1 buttons above and below its icon. Each button changes the arena's spawners, saves the
 * arena and reopens the GUI. This tool keeps only one preview at a time.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.api.world.hologram.skin.HolographicHologramSkin;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

class SpawnerTool extends SetupToolHandler {

	/**
	 * The current preview, or null when none; togglePreview replaces it.
	 */
	private SpawnerPreview preview;

	SpawnerTool(final SetupToolSession owner) {
		super(owner);
	}

	@Override
	void createItem() {
		setSlot(2, new SetupToolSession.HotbarItem.Builder()
				.setItem(ItemFactory.create(MaterialMapping.SPAWNER))
				.setName(MessageBuilder.ofConfig(Message.SetupTool_Spawner))
				.setUseListener(this::onInteract)
				.setHoloListener(this::onHologramInteract));
	}

	@Override
	void onReset() {
		if (this.preview != null)
			this.preview.stop();
	}

	private void onInteract(final PlayerInteractEvent e) {
		if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
			return;

		// The neighbour on the clicked face, that is, where a placed block would go. Clicking the
		// top of a floor block selects the air above it. If that neighbour is solid with air above
		// it, the selection moves up one.
		Block block = e.getClickedBlock().getRelative(e.getBlockFace());

		// click on grass (-> on top of it)
		if (block.getType().isSolid() && !block.getRelative(BlockFace.UP).getType().isSolid())
			block = block.getRelative(BlockFace.UP);

		togglePreview(block);
	}

	private void onHologramInteract(final PlayerInteractHologramEntityEvent e) {
		if (e.isPunch())
			return;

		final HologramEntity hologram = e.getEntity();

		// Only armor-stand holograms count; other skins are ignored.
		if (hologram.getSkinType() != HologramSkinType.ARMOR_STAND)
			return;

		final Arena2 arena = this.session.getArena();
		// Matches the spawner hologram entry by identity with the clicked entity and takes the
		// block of the first spawner in its list. If nothing matches, nothing happens.
		final Optional<Block> optional = arena.getSpawnerHolograms().stream()
				.filter(pair -> pair.getKey() == hologram)
				.map(pair -> {
					final DropSpawner spawner = pair.getValue().get(0);
					final XYZ loc = spawner.getLocation();

					return loc.toLocation(arena.getBukkitWorld()).getBlock();
				})
				.findAny();

		if (optional.isPresent())
			togglePreview(optional.get());
	}

	/**
	 * Example: a click on block A previews A; a click on B stops A and previews B; a second click
	 * on B stops the preview, clears it and opens the GUI for B.
	 */
	private void togglePreview(final Block block) {
		if (this.preview != null) {
			this.preview.stop();

			if (this.preview.block.equals(block)) {
				this.preview = null;

				// open gui the block from the preview
				openGui(block, true);
				return;
			}
		}

		this.preview = SpawnerPreview.create(block, this.session.getPlayer());
	}

	private void openGui(final Block block, final boolean primary) {
		final Player p = this.session.getPlayer();
		final Arena2 arena = this.session.getArena();
		final Collection<Spawner2> spawners = Registries.dropTypes.getValues();
		// One row of icons for every seven drop types, plus two rows. Example: 9 types give
		// ceil(9/7) = 2, so the GUI has 4 rows.
		final int rows = (int) Math.ceil(spawners.size() / 7D);
		final ChestGUI gui = new ChestGUI(rows + 2);
		final DropSpawner[] arenaSpawners = arena.getSpawnersAt(block.getLocation());

		for (final Spawner2 spawner : spawners) {
			final DropSpawner[] arenaSpawnersOfType = Arrays.stream(arenaSpawners)
					.filter(s -> s.getSpawnerType() == spawner)
					.toArray(DropSpawner[]::new);
			// The icon's slot is returned so the +1 button can go one row above it (slot minus
			// WIDTH) and the -1 button one row below.
			final int slotPos = gui.addItem(
					createSpawnerIcon(spawner),
					AddItemCondition.within(1, 7, 1, 5));

			// +1 icon
			{
				// +1 is offered only while no spawner of this type is at the block, so this GUI
				// adds at most one of each type per block. When disabled, the slot holds air and a
				// click does nothing.
				final boolean enabled = arenaSpawnersOfType.length == 0;
				final ItemStack item;

				if (enabled) {
					item = SkullType2.GREEN_PLUS.toItemStack();
					ItemUtils.setDisplayName(item, ChatColor.GREEN + "+1");
				} else {
					item = new ItemStack(Material.AIR);
				}

				gui.setItem(
						item,
						slotPos - ChestGUI.WIDTH,
						(g, e, slot) -> {
							if (!enabled)
								return;

							// After adding, the arena is saved and the GUI is rebuilt so both
							// buttons match the new count.
							arena.addSpawner(DropSpawner.create(spawner, arena, new XYZ(block.getLocation())));
							arena.save();
							openGui(block, false);
						});
			}

			// -1 icon
			{
				final boolean enabled = arenaSpawnersOfType.length > 0;
				final ItemStack item;

				if (enabled) {
					item = SkullType2.RED_MINUS.toItemStack();
					ItemUtils.setDisplayName(item, ChatColor.RED + "-1");
				} else {
					item = new ItemStack(Material.AIR);
				}

				gui.setItem(
						item,
						slotPos + ChestGUI.WIDTH,
						(g, e, slot) -> {
							if (!enabled)
								return;

							// Removes the first matching spawner; the button is enabled only when
							// at least one exists.
							arenaSpawnersOfType[0].remove();
							arena.save();
							openGui(block, false);
						});
			}
		}

		gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN, 1, 7);
		gui.open(p);

		// The primary sound plays only when the GUI is opened from the preview; reopening after a
		// button plays the switch sound.
		if (primary)
			SoundEffects.SETUPGUI_CLICK_PRIMARY.play(p);
		else
			SoundEffects.SETUPGUI_CLICK_SWITCH.play(p);
	}

	private ItemStack createSpawnerIcon(final Spawner2 spawner) {
		final Player p = this.session.getPlayer();
		final ItemStack iconItem = spawner.getIcon();
		final String name = spawner.getName(p);
		ItemStack item = iconItem;

		// Stone is used when the icon has no item meta, because the display name is stored in the
		// meta.
		if (item.getItemMeta() == null)
			item = new ItemStack(Material.STONE);

		ItemUtils.setDisplayName(item, ChatColor.WHITE + name);
		return item;
	}

	/**
	 * One block preview: a repeating particle task and a confirm hologram. stop ends both, so both
	 * must be set before it is called.
	 */
	@RequiredArgsConstructor
	static class SpawnerPreview {

		/**
		 * Shared by all previews.
		 */
		static VarParticle particle = VarParticle.newDyedParticle(Color.ORANGE);

		final Block block;
		BukkitTask task;
		HologramEntity hologram;

		void stop() {
			this.task.cancel();
			this.hologram.remove();
		}

		private void playParticles() {
			// Draws all twelve edges of the block's unit cube with points a third of a block
			// apart. The first four calls in the loop body give the bottom and top edges at y 0
			// and 1; the last two give the four vertical edges at x = side and z = 0 or 1.
			final double step = 1D / 3;

			for (double x = 0; x < 1; x += step) {
				for (int side = 0; side <= 1; side++) {
					SpawnerPreview.particle.play(this.block.getLocation().add(x, 0, side));
					SpawnerPreview.particle.play(this.block.getLocation().add(side, 0, x));

					SpawnerPreview.particle.play(this.block.getLocation().add(x, 1, side));
					SpawnerPreview.particle.play(this.block.getLocation().add(side, 1, x));

					SpawnerPreview.particle.play(this.block.getLocation().add(side, x, 0));
					SpawnerPreview.particle.play(this.block.getLocation().add(side, x, 1));
				}
			}
		}

		static SpawnerPreview create(final Block block, final Player p) {
			// The generated constructor sets only the block. The task, which plays the particles
			// every tick after a one-tick delay, and the hologram are set just below, before the
			// preview is returned.
			final SpawnerPreview preview = new SpawnerPreview(block);

			// play particles
			preview.task = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, preview::playParticles, 1L, 1L);

			// hologram "place block to confirm"
			final Location loc = block.getLocation().add(0.5, 1, 0.5);

			// Centred over the block's top face, offset by 0.5, 1 and 0.5.
			preview.hologram = WorldUtil.get(loc.getWorld()).spawnHologram(HologramSkinType.HOLOGRAM, loc);

			((HolographicHologramSkin) preview.hologram.getSkin()).setLines(""+ChatColor.YELLOW+ChatColor.ITALIC+MessageBuilder
					.ofConfig(Message.SetupTool_PlaceAgainConfirm)
					.done(p));

			return preview;
		}

	}

}

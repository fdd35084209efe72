/*
 * Setup tool for one team. It gives a tagged team bed in hotbar slot 4 and a spawn egg in slot 5.
 * A right-click with the egg stores the player's current position and view direction as the team
 * spawn, saves the arena, sends a message, and shows an NPC preview that counts down and then
 * removes itself. Punching that preview removes it early. Bed interactions other than
 * left-clicking a non-bed block go through, and both items are given again one tick later.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.api.world.hologram.skin.NPCHologramSkin;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

class TeamTool extends SetupToolHandler {

	@Getter
	final Team team;
	/**
	 * The most recent spawn preview, replaced each time a spawn is set.
	 */
	private TeamPreview preview;

	TeamTool(final SetupToolSession owner, final Team team) {
		super(owner);

		this.team = team;
	}

	@Override
	void createItem() {
		giveItems();
	}

	private void giveItems() {
		// The bed item gets the TEAM_BED tag and the team's enum name as "team" metadata.
		final ItemStack item = this.team.newItemInstance();
		final ItemMeta itemMeta = item.getItemMeta();

		// add tags
		{
			ItemTags.TEAM_BED.applyToItem(item);

			ServerVersion.getNms().setMetaData(itemMeta, "team", new ItemIdTag(this.team.name()));
			item.setItemMeta(itemMeta);
		}

		setSlot(4, new SetupToolSession.HotbarItem.Builder()
				.setItem(item)
				.setName(MessageBuilder.ofConfig(Message.SetupTool_Bed))
				.setUseListener(this::onBedInteract));

		setSlot(5, new SetupToolSession.HotbarItem.Builder()
				.setItem(ItemFactory.create(MaterialMapping.SHEEP_SPAWN_EGG))
				.setName(MessageBuilder.ofConfig(Message.SetupTool_SpawnPoint))
				.setUseListener(this::onSpawnInteract)
				.setHoloListener(this::onPreviewPunch));
	}

	private void onBedInteract(final PlayerInteractEvent e) {
		// Goes through for any action except left-clicking a block, and also for left-clicking a
		// bed. For example, placing the bed with a right-click takes away the cancellation. The
		// items are given again a tick later, after the action has finished.
		if (e.getAction() != Action.LEFT_CLICK_BLOCK || MaterialUtil.isBed(e.getClickedBlock().getType(), true)) {
			// allow breaking or moving
			e.setCancelled(false);

			// reset
			Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
				giveItems();
			}, 1L);
		}
	}

	private void onSpawnInteract(final PlayerInteractEvent e) {
		if (e.getAction() != Action.RIGHT_CLICK_BLOCK && e.getAction() != Action.RIGHT_CLICK_AIR)
			return;

		final Arena2 arena = this.session.getArena();
		final Player p = this.session.getPlayer();
		// The player's own position is used, not the clicked block, so yaw and pitch are stored
		// with the spawn.
		final Location loc = p.getLocation();

		// set
		arena.getTeamSpawns().setTeamSpawn(new XYZYP(loc), this.team);
		arena.save();

		// notify
		MessageBuilder.ofConfig(Message.Changed_TeamSpawn)
				.setPlaceholder("color", this.team.getDisplayName(p))
				.setPlaceholder("colorcode", ""+this.team.getBungeeChatColor())
				.send(p);
		SoundEffects.SETUPGUI_CLICK_PRIMARY.play(p);

		// cancel previous preview
		if (this.preview != null)
			this.preview.cancel();

		// The preview NPC stands exactly where the spawn was just set.
		this.preview = TeamPreview.spawnPreview(loc, team, p);
	}

	private void onPreviewPunch(final PlayerInteractHologramEntityEvent e) {
		if (!e.isPunch())
			return;

		// Only a punch on this tool's current preview entity, compared by identity, ends it.
		if (this.preview == null || this.preview.entity != e.getEntity())
			return;

		this.preview.cancel();
	}

	@RequiredArgsConstructor
	static class TeamPreview {

		private final HologramEntity entity;
		private final BukkitTask task;

		void cancel() {
			this.entity.remove();
			this.task.cancel();
		}

		static TeamPreview spawnPreview(final Location loc, final Team team, final Player p) {
			final HologramEntity entity = WorldUtil.get(loc.getWorld()).spawnHologram(HologramSkinType.NPC, loc);
			final NPCHologramSkin skin = (NPCHologramSkin) entity.getSkin();
			final HologramEquipment eq = skin.getEquipment();

			// The NPC holds wool of the team's dye colour and wears a leather helmet in the team
			// colour.
			eq.setItem(HologramEquipment.Slot.MAIN_HAND, ItemFactory.create(MaterialMapping.woolByIndex(team.getDyeColor().getWoolData())));
			eq.setItem(HologramEquipment.Slot.HELMET, ItemUtils.applyTeamColor(ItemFactory.create(MaterialMapping.LEATHER_HELMET), team));

			// schedulers
			final int startTime = 11;
			final Consumer<Integer> display = secondsLeft -> {
				entity.setDisplayName(MessageBuilder.ofConfig(Message.SetupTool_SpawnPoint_Preview)
								.setPlaceholder("team", ""+team.getBungeeChatColor()+team.getDisplayName(p))
								.setPlaceholder("time", secondsLeft)
								.done(p));
			};

			display.accept(startTime);

			// The name shows 11 at once. The first run, with no delay, lowers it to 10, and each
			// run 20 ticks later lowers it by one more. After 1 the next run reaches 0 and removes
			// the NPC, about ten seconds after it was spawned.
			final BukkitTask task = new BukkitRunnable() {

				int time = startTime;

				@Override
				public void run() {
					time -= 1;

					if (time <= 0) {
						entity.remove();
						cancel();
					} else {
						// The value shown is the new count after lowering, so 0 is never shown.
						display.accept(this.time);
					}
				}

			}.runTaskTimer(MBedwars.instance, 0L, 20L);

			return new TeamPreview(entity, task);
		}

	}

}

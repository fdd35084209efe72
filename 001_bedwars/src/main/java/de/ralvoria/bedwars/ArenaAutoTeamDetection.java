/*
 * Scans a box of blocks around a starting point over many server ticks, counts blocks whose
 * material carries a team color, and passes the teams it guesses to a callback. run moves the
 * origin to the box corner and starts a repeating task that calls scanBatch each tick. scanBatch
 * fills per-color TeamProgress entries until the block iterator is used up, then calls
 * reportDetectedTeams and cancel. If the world is unloaded or the time limit is hit, cancel ends
 * the scan without any callback.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitTask;

public class ArenaAutoTeamDetection {

	/**
	 * Time limit per tick: each batch stops once this many milliseconds have passed, so the whole
	 * box is spread over many ticks.
	 */
	private static final byte SCAN_BUDGET_MS = 10;
	private static final short SCAN_WIDTH = 400;
	private static final byte SCAN_HEIGHT = 112;

	private final Location origin;
	private final Consumer<Set<Team>> onTeamsDetected;
	private long startTime;
	private BukkitTask task;
	private Iterator<Block> blockIterator;
	/**
	 * Counts per dye color; cancel clears them.
	 */
	private Map<DyeColor, TeamProgress> teamProgress = new EnumMap<>(DyeColor.class);

	public ArenaAutoTeamDetection(Location origin, Consumer<Set<Team>> onTeamsDetected) {
		this.origin = origin.clone();
		this.onTeamsDetected = onTeamsDetected;
	}

	public void run() {
		if (this.task != null)
			return;

		this.origin.getWorld();
		// Turns the center into the box's minimum corner: 400 wide and 112 high, so X and Z start
		// 200 blocks below the given point and Y starts 56 below it.
		this.origin.setX(this.origin.getBlockX() - SCAN_WIDTH / 2d);
		this.origin.setY(this.origin.getY() - SCAN_HEIGHT / 2d);
		this.origin.setZ(this.origin.getBlockZ() - SCAN_WIDTH / 2d);

		this.blockIterator = BlockHelper.iterateUnprotectedBlocks(this.origin, SCAN_WIDTH, SCAN_HEIGHT, SCAN_WIDTH);
		this.startTime = System.currentTimeMillis();
		this.task = Bukkit.getScheduler().runTaskTimer(MBedwars.instance, () -> {
			try {
				scanBatch();
			} catch (Exception e) {
				e.printStackTrace();
				cancel();
			}
		}, 1, 1);
	}

	public void cancel() {
		if (this.task == null)
			return;

		this.task.cancel();
		this.task = null;
		this.blockIterator = null;
		this.teamProgress.clear();
	}

	/**
	 * True from the first run onward; startTime is never reset, so this stays true after cancel.
	 */
	public boolean isRunning() {
		return this.startTime > 0;
	}

	private void scanBatch() {
		if (!BukkitLookup.isWorldLoaded(this.origin.getWorld())) {
			cancel();
			return;
		}

		final long timeStart = System.currentTimeMillis();

		// check timeout
		if (timeStart - this.startTime >= 15_000L) {
			cancel();
			return;
		}

		final int minecraftVersion = ServerVersion.getCurrentHandler().getMinorVersion();

		while (this.blockIterator.hasNext()) {
			// time to process a block; one that counts for no team breaks out of this part only,
			// so the time check below still runs
			processBlock: {
				final Block block = this.blockIterator.next();
				final MaterialMapping mapping = MaterialMapping.fromBlock(block);
				final MaterialVariant teamInfo = mapping != null ? mapping.getVariant() : null;

				if (teamInfo == null)
					break processBlock;

				// get or create team entry
				final TeamProgress entry = this.teamProgress.computeIfAbsent(teamInfo.getColor(), color -> {
					final Team team = findTeamByColor(teamInfo.getColor());

					if (team == null)
						return null;

					return new TeamProgress(team);
				});

				if (entry == null)
					break processBlock;

				// increase counter
				if (minecraftVersion >= 13 && MaterialUtil.isBed(block.getType(), true))
					entry.bedBlocksCount++;
				else
					entry.regularBlocksCount++;
			}

			// time for a break?
			if (System.currentTimeMillis() - timeStart >= SCAN_BUDGET_MS)
				return;
		}

		// we finished, oh hooray! compile a result
		reportDetectedTeams();
		cancel();
	}

	private void reportDetectedTeams() {
		// first: bed scan
		final Set<Team> teamsWithBedBlocks = this.teamProgress.values()
			.stream()
			.filter(it -> it.bedBlocksCount >= 1)
			.map(it -> it.team)
			.collect(Collectors.toSet());

		// Beds win: if two or more teams have at least one bed block, they are reported at once
		// and bulk counts are ignored.
		if (teamsWithBedBlocks.size() >= 2) { // yes 🎉
			this.onTeamsDetected.accept(teamsWithBedBlocks);
			return;
		}

		// second: bulk scan
		final Set<Team> teamsWithEnoughBlocks = this.teamProgress.values()
			.stream()
			.filter(it -> it.regularBlocksCount >= 15)
			.map(it -> it.team)
			.collect(Collectors.toSet());

		// Fallback: teams with at least 15 non-bed blocks, accepted only if there are 2 to 8 of
		// them. For example, red 40, blue 20, green 3 gives {red, blue}. Any other outcome reports
		// nothing.
		if (teamsWithEnoughBlocks.size() >= 2 && teamsWithEnoughBlocks.size() <= 8) {
			this.onTeamsDetected.accept(teamsWithEnoughBlocks);
			return;
		}

		// nope 👎
	}

	@Nullable
	private static Team findTeamByColor(DyeColor color) {
		// Returns the first team in Team.VALUES whose dye color matches, or null.
		for (Team team: Team.VALUES) {
			if (team.getDyeColor() == color)
				return team;
		}

		return null;
	}

	@ToString
	@RequiredArgsConstructor
	static class TeamProgress {

		final Team team;
		int regularBlocksCount;
		int bedBlocksCount;
	}
}

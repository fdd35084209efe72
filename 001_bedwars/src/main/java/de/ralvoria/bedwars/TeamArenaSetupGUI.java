/*
 * Setup screen for team arenas. Players per team, minimum players and the set of enabled teams are
 * edited locally and written to the arena only by applyChanges. When an arena is being created,
 * opening the screen starts an ArenaAutoTeamDetection around the player's position, and its result
 * replaces the team selection through applyDetectedTeams. Manual changes and closing the screen
 * cancel that scan. The setters keep minPlayers between 1 and the team count times players per
 * team.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TeamArenaSetupGUI extends ArenaSetupGUI {

	/**
	 * These defaults are replaced by the arena's values in the constructor.
	 */
	private int playersPerTeam = 2;
	private int minPlayers = 1;
	private final Set<Team> selectedTeams;
	private final ArenaAutoTeamDetection autoDetect;

	public TeamArenaSetupGUI(Player player, Arena2 arena, @Nullable ArenaGUI parentGUI, boolean creating) {
		super(player, arena, parentGUI, creating);

		this.playersPerTeam = arena.getPlayersPerTeam();
		this.minPlayers = arena.getMinPlayers();
		this.selectedTeams = ConfigUtil.toEnumSet(Team.class, arena.getTeamSettings().getEnabledTeams());
		// The scan center is fixed at the player's location when the GUI is built.
		this.autoDetect = new ArenaAutoTeamDetection(player.getLocation(), this::applyDetectedTeams);

		// fix unsupported team list
		if (this.selectedTeams.size() < 2) {
			// A selection with fewer than two teams gets red and blue added, so {green} becomes
			// {green, red, blue} and {} becomes {red, blue}.
			this.selectedTeams.add(Team.RED);
			this.selectedTeams.add(Team.BLUE);
		}
	}

	@Override
	public int getRowCount() {
		return 5;
	}

	@Override
	public void applyChanges() {
		this.arena.setPlayersPerTeam(this.playersPerTeam);
		this.arena.setMinPlayers(this.minPlayers);
		this.arena.getTeamSettings().setEnabledTeams(this.selectedTeams);
	}

	@Override
	public void open(Player p) {
		// After drawing, the scan starts only while creating. Because isRunning stays true once
		// started, the scan runs at most once per screen, even after a close such as the one for
		// the rename anvil cancels it.
		super.open(p);

		if (!this.autoDetect.isRunning() && this.creating)
			this.autoDetect.run();
	}

	@Override
	public void onClose(Player player) {
		super.onClose(player);

		// stop auto-detect
		this.autoDetect.cancel();
	}

	@Override
	protected void buildItems() {
		// players per team
		setItem(
			ItemUtils.setDisplayName(
				SkullType2.GREEN_PLUS.toItemStack(), ChatColor.GREEN + "+1"
			), 0, 2, (player, clickPrimary, modifierKey) -> setPlayersPerTeam(this.playersPerTeam + 1, true)
		);

		// Draws the sign showing the current value between the +1 and -1 buttons.
		setPlayersPerTeam(this.playersPerTeam, false);

		setItem(
			ItemUtils.setDisplayName(
				SkullType2.RED_MINUS.toItemStack(), ChatColor.RED + "-1"
			), 0, 4, (player, clickPrimary, modifierKey) -> setPlayersPerTeam(this.playersPerTeam - 1, true)
		);

		// min-players
		setItem(
			ItemUtils.setDisplayName(
				SkullType2.GREEN_PLUS.toItemStack(), ChatColor.GREEN + "+1"
			), 2, 2, (player, clickPrimary, modifierKey) -> setMinPlayers(this.minPlayers + 1, true)
		);

		setMinPlayers(this.minPlayers, false);

		setItem(
			ItemUtils.setDisplayName(
				SkullType2.RED_MINUS.toItemStack(), ChatColor.RED + "-1"
			), 2, 4, (player, clickPrimary, modifierKey) -> setMinPlayers(this.minPlayers - 1, true)
		);

		// selected teams
		for (Team team: Team.VALUES)
			setTeamEnabled(team, this.selectedTeams.contains(team), false);
	}

	/**
	 * Values outside 1 to 64 only play the failure sound. When cancelAutoDetect is set, a change
	 * made by a click also stops a running scan, so its result cannot overwrite the player's
	 * choice.
	 */
	private void setPlayersPerTeam(int playersPerTeam, boolean cancelAutoDetect) {
		if (playersPerTeam < 1 || playersPerTeam > 64) {
			SoundEffects.SETUPGUI_FAILURE.play(this.player);
			return;
		}

		// Stored before min-players is adjusted, so setMinPlayers checks against the new limit.
		// For example, with 4 teams, changing players per team from 3 to 2 lowers a minimum of 10
		// to 8.
		this.playersPerTeam = playersPerTeam;

		// adapt min-players
		if (this.minPlayers > this.selectedTeams.size() * playersPerTeam)
			setMinPlayers(this.selectedTeams.size() * playersPerTeam, cancelAutoDetect);

		SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);

		ItemStack item = ItemFactory.create(MaterialMapping.OAK_SIGN_ITEM);

		item = ItemUtils.setNameAndLore(
			item,
			MessageBuilder.ofConfig(Message.SetupGUI_Configure_PlayersPerTeam2)
				.setPlaceholder("total-max-players", playersPerTeam * selectedTeams.size())
				.setPlaceholder("amount", playersPerTeam)
				.done(this.player),
			ChatColor.WHITE
		);

		ItemUtils.setMaxStackSize(item);
		// The stack size mirrors the value shown on the sign.
		item.setAmount(playersPerTeam);

		setItem(item, 0, 3);

		if (cancelAutoDetect)
			this.autoDetect.cancel();
	}

	private void setMinPlayers(int minPlayers, boolean cancelAutoDetect) {
		// The upper bound is total capacity, so 2 per team with 4 teams allows up to 8.
		if (minPlayers < 1 || minPlayers > this.playersPerTeam * this.selectedTeams.size()) {
			SoundEffects.SETUPGUI_FAILURE.play(this.player);
			return;
		}

		SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);

		ItemStack item = ItemFactory.create(MaterialMapping.OAK_SIGN_ITEM);

		item = ItemUtils.setNameAndLore(
			item,
			MessageBuilder.ofConfig(Message.SetupGUI_Configure_MinPlayers)
				.setPlaceholder("amount", minPlayers)
				.done(this.player),
			ChatColor.WHITE
		);

		ItemUtils.setMaxStackSize(item);
		this.minPlayers = minPlayers;
		item.setAmount(minPlayers);

		// A minimum of one gets a warning mark in the name, extra red lore lines and a glow.
		if (minPlayers == 1) {
			ItemMeta meta = item.getItemMeta();
			final List<String> lines = new ArrayList<>(meta.getLore());

			meta.setDisplayName(meta.getDisplayName() + ChatColor.DARK_RED + ChatColor.BOLD + " !!");

			lines.add("");
			lines.addAll(
				NumberFormatter.wrapLines(
					NumberFormatter.splitNewlines(
						MessageBuilder.ofConfig(Message.SetupGUI_Configure_MinPlayers_TooLow)
							.done(this.player)
					),
					ChatColor.RED
				)
			);

			meta.setLore(lines);
			item.setItemMeta(meta);

			item = ItemUtils.setGlow(item, true);
		}

		if (cancelAutoDetect)
			this.autoDetect.cancel();

		setItem(item, 2, 3);
	}

	/**
	 * The selection changes first, so the min-player cap uses the new team count. Team icons fill
	 * columns 4 to 8 from row 2, five per row by ordinal.
	 */
	private void setTeamEnabled(Team team, boolean enabled, boolean cancelAutoDetect) {
		if (enabled)
			this.selectedTeams.add(team);
		else
			this.selectedTeams.remove(team);

		// adapt min-players
		if (this.minPlayers > this.selectedTeams.size() * this.playersPerTeam)
			setMinPlayers(this.selectedTeams.size() * this.playersPerTeam, cancelAutoDetect);

		// create icon
		final int x = (team.ordinal() % 5) + 4;
		// Ordinal 7 gives x = 7 % 5 + 4 = 6 and y = 7 / 5 + 2 = 3.
		final int y = (team.ordinal() / 5) + 2;

		if (enabled) {
			ItemStack item = ItemFactory.create(MaterialMapping.woolByIndex(team.getDyeColor().getWoolData()));
			item = ItemUtils.setDisplayName(
				item,
				team.getBungeeChatColor() + "" + ChatColor.BOLD + team.getDisplayName(this.player) + ChatColor.WHITE + " (" + ChatColor.GREEN + MessageBuilder.ofConfig(Message.Enabled).done(this.player) + ChatColor.WHITE + ")"
			);

			setItem(item, x, y,
				(player, clickPrimary, modifierKey) -> {
					// must leave at least 2 teams enabled
					if (this.selectedTeams.size() <= 2) {
						// Disabling is refused while only two teams remain.
						SoundEffects.SETUPGUI_FAILURE.play(this.player);
						return;
					}

					SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);
					setTeamEnabled(team, false, true);
				}
			);
		} else {
			ItemStack item = ItemFactory.create(MaterialMapping.BARRIER);
			item = ItemUtils.setDisplayName(
				item,
				team.getBungeeChatColor() + "" + ChatColor.BOLD + team.getDisplayName(this.player) + ChatColor.WHITE + " (" + ChatColor.RED + MessageBuilder.ofConfig(Message.Disabled).done(this.player) + ChatColor.WHITE + ")"
			);

			setItem(item, x, y,
				(player, clickPrimary, modifierKey) -> {
					SoundEffects.SETUPGUI_CLICK_SWITCH.play(this.player);
					setTeamEnabled(team, true, true);
				}
			);
		}

		if (cancelAutoDetect)
			this.autoDetect.cancel();
	}

	/**
	 * Detection only reports two or more teams, so replacing the selection keeps the two-team
	 * minimum. It passes false because the scan cancels itself right after reporting.
	 */
	private void applyDetectedTeams(Set<Team> detectedTeams) {
		// click teams that are now enabled
		for (Team team: detectedTeams)
			setTeamEnabled(team, true, false);

		// remove all other teams that are no longer detected
		for (Team team: this.selectedTeams) {
			if (!detectedTeams.contains(team))
				setTeamEnabled(team, false, false);
		}

		MessageBuilder.ofConfig(Message.SetupGUI_Configure_Auto_Detect_Teams_Complete)
			.setPlaceholder("amount", detectedTeams.size())
			.send(this.player);
	}
}

/*
 * Builds a chest menu for editing one arena, which may live on this server or on a remote one.
 * open lays out a header row, a separator row and one row per button category. It then creates the
 * buttons and fires PlayerOpenArenaEditorInSetupGUI so listeners can add or alter buttons. Finally
 * it hands each category's final button list to a CategoryPage, which draws that row with paging
 * arrows. Most buttons run arena subcommands through runOwnArenaCommand or open sub menus; some
 * exist only for local arenas, and the spawner and team rows only for normal regeneration types.
 * Arena change callbacks then redraw button visibility and the header, or close or rebuild the
 * menu.
 */
package de.ralvoria.bedwars;

import static de.ralvoria.bedwars.ItemUtils.dye;
import static de.ralvoria.bedwars.ItemUtils.hideAttributes;
import static de.ralvoria.bedwars.ItemUtils.setDisplayName;
import static de.ralvoria.bedwars.ItemUtils.setNameAndLore;

import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent.Issue;
import de.ralvoria.bedwars.api.event.player.PlayerCloseArenaEditorInSetupGUI;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaEditorInSetupGUI;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaEditorInSetupGUI.Button;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaEditorInSetupGUI.ButtonCategory;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaEditorInSetupGUI.ButtonType;
import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent.Property;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class ArenaSetupGUI2 extends ArenaGUI {

	/**
	 * Arena handle used for the name, status, issues and commands; it works for both local and
	 * remote arenas.
	 */
	private final RemoteArena arena;
	/**
	 * Native arena when the arena is local, otherwise null; every local-only button and the local
	 * part of updateButtonVisibility check it.
	 */
	private final Arena2 localArena;
	/**
	 * One page per drawn row, indexed by ButtonCategory ordinal, so a button can only be placed if
	 * its category's ordinal is below this array's length.
	 */
	private final CategoryPage[] categoryPages;
	/**
	 * Kept as fields because updateButtonVisibility toggles them after open; the ones built only
	 * for local arenas or normal regeneration stay null otherwise.
	 */
	private Button
			enableButton,
			disableButton,
			regenerateButton,
			spectateButton,
			saveBlocksButton,
			spectatorSpawnButton,
			gameWorldButton,
			regionCornersButton,
			saveRegionCornersButton,
			propertiesButton,
			showSpawnersButton,
			hideSpawnersButton;

	public ArenaSetupGUI2(final Player p, final RemoteArena arena){
		super(p);

		this.arena = arena;
		// The cast to Arena2 only happens for local arenas; remote arenas have no native object,
		// so the field is left null.
		this.localArena = arena.isLocal() ? (Arena2) arena.getLocal().getNative() : null;
		// For non-normal regeneration types the last two category constants in declaration order
		// get no page, which matches the two left-panel labels that open only adds for normal
		// types.
		this.categoryPages = new CategoryPage[ButtonCategory.values().length - (arena.getRegenerationType().isNormal() ? 0 : 2)];
	}

	/**
	 * Everything is rebuilt on each open: pages are recreated (so paging restarts at page 0),
	 * buttons are constructed, the event fires and the pages are filled and drawn.
	 */
	@Override
	public void open(final Player p){
		// init category pages
		for(int i = 0; i < categoryPages.length; i++)
			categoryPages[i] = new CategoryPage(ButtonCategory.values()[i], new ArrayList<>());

		// init content
		setTitle(arena.getName());
		// Row 0 is the header, row 1 the separator line, and each page gets its own row starting
		// at row 2, matching CategoryPage.getY.
		setHeight(2 + categoryPages.length);

		updateHeaderItems();

		// init left panel
		{
			// The same blank pane fills row 1 and column 1 below it, separating the category
			// labels in column 0 from the buttons that CategoryPage draws from column 2.
			final ItemStack itemLine = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLACK_STAINED_GLASS_PANE), " ");

			for(int x = 0; x < ChestGUI.WIDTH; x++)
				setItem(itemLine, x, 1);

			for(int y = 2; y < getHeight(); y++)
				setItem(itemLine, 1, y);

			// Category labels sit in column 0 at row 2 plus the category's position, the same row
			// its page draws into.
			setItem(ItemUtils.setDisplayName(
					ItemFactory.create(MaterialMapping.OAK_PRESSURE_PLATE),
					ChatColor.DARK_AQUA + "" + ChatColor.BOLD + MessageBuilder
							.ofConfig(Message.SetupGUI_Category_Actions)
							.done(this.player)), 0, 2);
			setItem(hideAttributes(ItemUtils.setDisplayName(
					ItemFactory.create(MaterialMapping.WOODEN_AXE),
					ChatColor.GOLD + "" + ChatColor.BOLD + MessageBuilder
							.ofConfig(Message.SetupGUI_Category_Modify)
							.done(this.player))), 0, 3);

			if(arena.getRegenerationType().isNormal()){
				setItem(hideAttributes(ItemUtils.setDisplayName(
						ItemFactory.create(MaterialMapping.SPAWNER),
						ChatColor.DARK_GREEN + "" + ChatColor.BOLD + MessageBuilder
								.ofConfig(Message.SetupGUI_Category_Spawners)
								.done(this.player))), 0, 4);

				setItem(ItemUtils.setDisplayName(
						ItemFactory.create(MaterialMapping.WHITE_WOOL),
						ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + MessageBuilder
								.ofConfig(Message.SetupGUI_Category_Teams)
								.done(this.player)), 0, 5);
			}
		}

		// custom content
		final PlayerOpenArenaEditorInSetupGUI gui = new PlayerOpenArenaEditorInSetupGUI(player, arena) {

			@Override
			public void setButtonIcon(final Button b, final ItemStack icon){
				// Pages are looked up by ordinal; an icon change only leads to a redraw when the
				// button is inside the range the page currently shows.
				categoryPages[b.getCategory().ordinal()].onButtonIconChange(b, icon);
			}

			@Override
			public void setButtonVisibility(final Button b, final boolean visible){
				// The visible flag is not stored here; refreshItems reads isVisible at draw time,
				// so scheduling a redraw is enough.
				categoryPages[b.getCategory().ordinal()].scheduleRefresh();
			}

			@Override
			public boolean buttonExists(final Button b){
				// The page lists are only filled after the event has been fired, so during the
				// event this reports false; afterwards it reflects the buttons the page draws.
				return categoryPages[b.getCategory().ordinal()].buttons.contains(b);
			}
		};


		// actions
		// enable
		enableButton =	gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.ENABLE,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.LIME_TERRACOTTA),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_Enable)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("setenabled", "%s", "true")
		);
		// Buttons are stored in fields where updateButtonVisibility needs them later; the rest are
		// passed straight to addButton.
		gui.addButton(enableButton);

		// disable
		disableButton = gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.DISABLE,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.RED_TERRACOTTA),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_Disable)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("setenabled", "%s", "false")
		);
		gui.addButton(disableButton);

		// regenerate
		regenerateButton = gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.REGENERATE,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.FURNACE),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_Regenerate)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("regenerate", "%s")
		);
		gui.addButton(regenerateButton);

		// teleport
		gui.addButton(gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.TELEPORT,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.ENDER_PEARL),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_Teleport)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("teleport", "%s")
		));

		// enter
		gui.addButton(gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.ENTER,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.GUNPOWDER),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_Enter)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> ServiceRegistry.arenaManager.joinGivenArena(
						CommandSenderWrapper.wrap(player),
						arena,
						AddPlayerCause.SETUP_GUI
				)
		));

		// enter as spectator
		spectateButton =	gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.ENTER_AS_SPECTATOR,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.GLOWSTONE_DUST),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_EnterSpectator)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> {
					// Local arenas are spectated directly; for remote arenas the player is handed
					// to the remote API and the outcome arrives later in the callback.
					if(localArena != null)
						SpectatorManager.spectate(player, localArena, SpectateReason.ENTER);
					else{
						arena.addSpectator(RemoteAPI.get().getOnlinePlayer(player), true, result -> {
							switch(result.getResult()){
								case SUCCESS:
									MessageBuilder.ofConfig(Message.Connecting_Server).send(player);
									break;
								case SERVER_FULL:
									MessageBuilder.ofConfig(Message.Server_Full).send(player);
									break;
								case ALREADY_MOVING:
									MessageBuilder.ofConfig(Message.Try_Again_Shortly).send(player);
									break;
								// Any result not handled above is reported with its enum name as
								// the reason placeholder.
								default:
									MessageBuilder
											.ofConfig(Message.Spectate_Fail)
											.setPlaceholder("reason", result.getResult().name())
											.send(player);
									break;
							}
						});
					}
				}
		);
		gui.addButton(spectateButton);

		// separator
		gui.addButton(gui.constructSpliterator(MBedwars.instance, ButtonCategory.ACTIONS));

		// delete
		gui.addButton(gui.construct(
				MBedwars.instance,
				ButtonCategory.ACTIONS,
				ButtonType.DELETE,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.BARRIER),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_Delete)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> ServiceRegistry.guiManager.showGUI(new RemoveArenaMenu(player, arena, this))
		));

		// modify
		// configure
		if(this.localArena != null){
			gui.addButton(gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.CONFIGURE,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.CRAFTING_TABLE),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_Configure)
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> {
						// Configuring is refused unless the arena is STOPPED, and the message
						// includes the exact command that stops it.
						if(arena.getStatus() != ArenaStatus.STOPPED){
							MessageBuilder
									.ofConfig(Message.Arena_HasToBeStopped)
									.setPlaceholder("arena", arena.getName())
									.setPlaceholder("command", "/bw arena setenabled " + arena.getName() + " false")
									.send(player);

							return;
						}

						ServiceRegistry.guiManager.openArenaSetup(player, localArena, this, false);
					}
			));

			// properties
			propertiesButton = gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.PROPERTIES,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.BOOK),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_Properties)
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> ServiceRegistry.guiManager.showGUI(ArenaWorldSettingsGUI.create(player, this.localArena, this))
			);
			gui.addButton(propertiesButton);
		}

		if(this.localArena != null){
			// set lobby
			gui.addButton(gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.SET_LOBBY,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.BIRCH_DOOR_ITEM),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_SetLobby)
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("setlobby", "%s")
			));

			// set spectator spawn
			this.spectatorSpawnButton = gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.SET_SPECTATOR_SPAWN,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.DARK_OAK_DOOR_ITEM),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_SetSpectatorSpawn)
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("setspectatorspawn", "%s")
			);
			gui.addButton(this.spectatorSpawnButton);
		}

		// save blocks
		saveBlocksButton =	gui.construct(
				MBedwars.instance,
				ButtonCategory.MODIFY,
				ButtonType.SAVE_BLOCKS,
				setNameAndLore(
						ItemFactory.create(MaterialMapping.HOPPER),
						MessageBuilder
								.ofConfig(Message.SetupGUI_Button_SaveBlocks)
								.done(player),
						ChatColor.GRAY),
				(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("saveblocks", "%s")
		);
		gui.addButton(saveBlocksButton);

		if(this.localArena != null){
			// set game world
			gameWorldButton = gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.SET_GAME_WORLD,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.GRASS_BLOCK),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_SetGameWorld)
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("setgameworld", "%s")
			);
			gui.addButton(gameWorldButton);

			// region corners
			regionCornersButton = gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.SET_REGION_CORNERS,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.WOODEN_AXE),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_ModifyRegionCorners)
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> {
						final Location loc = player.getLocation();
						// The selection comes from the WorldEdit hook looked up by class, so the
						// corner is written into that tool's selection.
						final RegionSelection selection = ServiceRegistry.hookManager.get(WorldEditSelectionTool.class).getSelection(p);

						// Shift-click sets corner 1 and a plain click corner 2 at the player's
						// block position; for example, a shift-click at 10, 64, -3 reports id 1
						// with those coordinates. The reminder points to the separate save button.
						if(shiftClicked)
							selection.setPos1(loc);
						else
							selection.setPos2(loc);

						MessageBuilder.ofConfig(Message.WorldEdit_Changed)
								.setPlaceholder("id", shiftClicked ? "1" : "2")
								.setPlaceholder("x", loc.getBlockX() + "")
								.setPlaceholder("y", loc.getBlockY() + "")
								.setPlaceholder("z", loc.getBlockZ() + "")
								.send(player);
						MessageBuilder.ofConfig(Message.SetupGUI_Button_ModifyRegionCorners_Reminder_Save).send(player);
					}
			);
			gui.addButton(regionCornersButton);

			// save region corners
			saveRegionCornersButton = gui.construct(
					MBedwars.instance,
					ButtonCategory.MODIFY,
					ButtonType.SET_REGION_CORNERS,
					setNameAndLore(
							ItemFactory.create(MaterialMapping.LEVER),
							MessageBuilder
									.ofConfig(Message.SetupGUI_Button_SaveRegionCorners)
									.setPlaceholder("tool", ServiceRegistry.hookManager.get(WorldEditSelectionTool.class).hasSelectionImpl() ?
											"WorldEdit" : "/bw tools getposaxe")
									.done(player),
							ChatColor.GRAY),
					(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("setcorners", "%s")
			);
			gui.addButton(saveRegionCornersButton);
		}

		if(this.arena.getRegenerationType().isNormal()){
			// SPAWNERS
			// remove all spawners
			final AtomicReference<Button> deleteSpawnersButton = new AtomicReference<>();

			if(this.localArena != null){
				deleteSpawnersButton.set(gui.construct(
						MBedwars.instance,
						ButtonCategory.SPAWNERS,
						ButtonType.REMOVE_ALL_SPAWNERS,
						setDisplayName(
								ItemFactory.create(MaterialMapping.BARRIER),
								MessageBuilder
										.ofConfig(Message.SetupGUI_Button_RemoveAllSpawners)
										.done(player)),
						(clicker, shiftClicked, outsideClick) -> {
							confirmClick(deleteSpawnersButton.get(), () -> runOwnArenaCommand("spawner removeall", "%s"));
						}
				));
				gui.addButton(deleteSpawnersButton.get());
			}

			if(this.localArena != null){
				// display spawners
				this.showSpawnersButton = gui.construct(
						MBedwars.instance,
						ButtonCategory.SPAWNERS,
						ButtonType.SHOW_SPAWNERS,
						setNameAndLore(
								ItemFactory.create(MaterialMapping.ENDER_EYE),
								MessageBuilder
										.ofConfig(Message.SetupGUI_Button_DisplaySpawners)
										.done(player),
								ChatColor.GRAY),
						(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("spawner display", "%s")
				);
				gui.addButton(showSpawnersButton);

				// undisplay spawners
				this.hideSpawnersButton = gui.construct(
						MBedwars.instance,
						ButtonCategory.SPAWNERS,
						ButtonType.HIDE_SPAWNERS,
						setNameAndLore(
								ItemFactory.create(MaterialMapping.MAGMA_CREAM),
								MessageBuilder
										.ofConfig(Message.SetupGUI_Button_UndisplaySpawners)
										.done(player),
								ChatColor.GRAY),
						(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("spawner display", "%s")
				);
				gui.addButton(hideSpawnersButton);

				// separator
				gui.addButton(gui.constructSpliterator(MBedwars.instance, ButtonCategory.SPAWNERS));
			}

			// One button is created per registered drop type, for remote arenas as well, but there
			// a click only sends the unsupported-operation message.
			for(final Spawner2 s: Registries.dropTypes.getValues()){
				gui.addButton(gui.construct(
						MBedwars.instance,
						ButtonCategory.SPAWNERS,
						ButtonType.SPAWNER,
						setDisplayName(
								s.getIcon(),
								ChatColor.stripColor(s.getName(player))),
						(clicker, shiftClicked, outsideClick) -> {
							if(this.localArena == null){
								MessageBuilder.ofConfig(Message.RemoteArena_UnsupportedOperation).send(player);
								return;
							}

							ServiceRegistry.guiManager.showGUI(new SpawnerSettingsGUI(player, this.localArena, this, s));
						}
				));
			}

			// TEAMS
			if(this.localArena != null){
				gui.addButton(gui.construct(
						MBedwars.instance,
						ButtonCategory.TEAMS,
						ButtonType.GET_ALL_TEAM_BEDS,
						setDisplayName(
								dye(new ItemStack(MaterialUtil.toItemMaterial(Config2.bed_block.getMaterial())), DyeColor.WHITE),
								MessageBuilder
										.ofConfig(Message.SetupGUI_Button_GetAllBeds)
										.done(player)),
						(clicker, shiftClicked, outsideClick) -> runOwnArenaCommand("team getallbeds", "%s")
				));

				gui.addButton(gui.constructSpliterator(MBedwars.instance, ButtonCategory.TEAMS));
			}

			// Team buttons are fixed to the teams enabled at open time, which is why
			// onArenaChanged rebuilds the whole menu on TEAMS_CHANGE.
			for(final Team t: arena.getEnabledTeams()){
				gui.addButton(gui.construct(
						MBedwars.instance,
						ButtonCategory.TEAMS,
						ButtonType.TEAM,
						ItemUtils.setDisplayName(
								ItemFactory.create(MaterialMapping.woolByIndex(t.getDyeColor().getWoolData())),
								t.getDisplayName(player)),
						(clicker, shiftClicked, outsideClick) -> {
							if(this.localArena == null){
								MessageBuilder.ofConfig(Message.RemoteArena_UnsupportedOperation).send(player);
								return;
							}

							ServiceRegistry.guiManager.showGUI(new TeamSettingsGUI(player, this.localArena, this, t));
						}
				));
			}
		}

		// Visibility is set before the event fires, so listeners see the initial states.
		updateButtonVisibility();

		// fire event
		Bukkit.getPluginManager().callEvent(gui);

		// add the edit gui buttons to the category pages
		for(final CategoryPage page: categoryPages){
			// The page lists are replaced by the event's final per-category lists, so buttons
			// added, removed or reordered by listeners are what gets drawn.
			page.buttons.clear();
			page.buttons.addAll(gui.getButtons(page.category));
			// Drawing is deferred one tick by the page's scheduler, so it happens after super.open
			// below.
			page.scheduleRefresh();
		}

		// sync issues
		if(!arena.isLocal())
			arena.syncProperties(Property.ISSUES);

		// open inventory
		super.open(p);
	}

	@Override
	public void onArenaRemoved(final RemoteArena a){
		// Compares by identity with this menu's arena; when it is removed, the viewer falls back
		// to the main setup menu.
		if(a == arena)
			ServiceRegistry.guiManager.showGUI(new SetupMainGUI(player));

	}

	@Override
	public void onArenaChanged(final RemoteArena a, final ArenaEvent.ArenaChangeType changeType){
		if(a == arena){
			// The menu is closed for all viewers when the arena is removed, or when its status
			// changes while the plugin is disabling.
			if(changeType == ArenaEvent.ArenaChangeType.REMOVE ||
				(changeType == ArenaEvent.ArenaChangeType.STATUS && PluginState.DISABLING.equals(MBedwars.getState()))){
				closeAll();
				return;
			}else if(changeType == ArenaEvent.ArenaChangeType.TEAMS_CHANGE){
				// Team buttons are built only in open, so a team change opens a fresh instance
				// instead of patching rows.
				ServiceRegistry.guiManager.showGUI(new ArenaSetupGUI2(player, arena));
				return;
			}

			// Every other change only re-evaluates which buttons are shown and redraws the header,
			// e.g. after a status change swaps enable and disable.
			updateButtonVisibility();
			updateHeaderItems();
		}
	}

	@Override
	public boolean isAvailable(){
		return arena.exists();
	}

	@Override
	public void onClose(final Player p){
		// The close event is fired after the superclass has handled the close.
		super.onClose(p);

		Bukkit.getPluginManager().callEvent(new PlayerCloseArenaEditorInSetupGUI(this.player, this.arena));
	}

	/**
	 * Needs open to have run first, since it reads the button fields. Exactly one of enable and
	 * disable is visible, depending on whether the status is STOPPED.
	 */
	private void updateButtonVisibility(){
		enableButton.setVisible(arena.getStatus() == ArenaStatus.STOPPED);
		disableButton.setVisible(arena.getStatus() != ArenaStatus.STOPPED);
		regenerateButton.setVisible(arena.getRegenerationType().isNormal());
		saveBlocksButton.setVisible(arena.getRegenerationType().isNormal());

		// These buttons are only constructed for local arenas, so they are null for remote ones
		// and must stay inside this check.
		if(this.localArena != null){
			spectateButton.setVisible(arena.getRegenerationType().isNormal());
			spectatorSpawnButton.setVisible(arena.getRegenerationType().isNormal());
			propertiesButton.setVisible(arena.getRegenerationType().isNormal());
			// Game world and region-corner buttons depend on the regeneration type: WORLD shows
			// the world button, and REGION shows both corner buttons.
			gameWorldButton.setVisible(arena.getRegenerationType() == RegenerationType.WORLD);
			regionCornersButton.setVisible(arena.getRegenerationType() == RegenerationType.REGION);
			saveRegionCornersButton.setVisible(arena.getRegenerationType() == RegenerationType.REGION);

			// The spawner buttons exist only for normal regeneration; show and hide are
			// complementary, based on whether the spawners are currently displayed.
			if(arena.getRegenerationType().isNormal()){
				showSpawnersButton.setVisible(!this.localArena.areSpawnersDisplayed());
				hideSpawnersButton.setVisible(this.localArena.areSpawnersDisplayed());
			}
		}
	}

	/**
	 * Redraws row 0 completely, so it can be called again whenever the arena changes.
	 */
	private void updateHeaderItems(){
		// top panel
		final ItemStack blackItemTop = setDisplayName(
				ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE),
				" ");

		for(int x = 0; x < ChestGUI.WIDTH; x++)
			setItem(blackItemTop, x, 0);

		setItem(setDisplayName(
				ItemFactory.create(MaterialMapping.ARROW),
				ChatColor.WHITE + MessageBuilder
						.ofConfig(Message.SetupGUI_GoBack)
						.done(this.player)), 0, 0, (clicker, shiftClicked, outsideClick) -> {
			SoundEffects.SETUPGUI_CLICK_PREVIOUS.play(this.player);
			ServiceRegistry.guiManager.showGUI(new SetupMainGUI(this.player));
		});
		// The arena icon takes column 4; the back arrow is at column 0 and the info items at the
		// right end.
		setItem(createArenaIcon(this.arena), 4, 0);

		// Info items are placed leftward from column 8, with room for up to spaces of them.
		int infoX = 8;
		final int spaces = 2;
		final List<ItemStack> infos = new ArrayList<>(spaces);

		// issues
		{
			final Set<Issue> issues = arena.getIssues(this.player);

			// The issue item is added only when there are issues; each issue becomes a lore line,
			// with its detail in parentheses when it has one.
			if(!issues.isEmpty()){
				final ItemStack item = ItemFactory.create(MaterialMapping.RED_WOOL);
				final ItemMeta meta = item.getItemMeta();
				final List<String> lores = new ArrayList<>();

				meta.setDisplayName(MessageBuilder
						.ofConfig(Message.FixProblemsBeforeEnabled)
						.done(this.player));

				for(final Issue issue: issues){
					if(issue.getDetail() == null)
						lores.add(ChatColor.GRAY + "- " + ChatColor.RED + issue.getMessage());
					else
						lores.add(ChatColor.GRAY + "- " + ChatColor.RED + issue.getMessage() + ChatColor.DARK_RED + " (" + issue.getDetail() + ")");
				}

				meta.setLore(lores);
				item.setItemMeta(meta);

				infos.add(item);
			}
		}

		// Remote arenas get a globe item naming the server's channel.
		if(this.localArena == null){
			infos.add(setNameAndLore(
					SkullType2.GLOBE.toItemStack(),
					MessageBuilder.ofConfig(Message.SetupGUI_RemoteArena_Info)
							.setPlaceholder("server", arena.getRemoteServer().getBungeeChannelName())
							.done(this.player),
					ChatColor.GRAY));
		}

		// Worked example: a remote arena with issues puts the issue item at column 8 and the globe
		// at 7; a local arena without issues places nothing here.
		for(final ItemStack info: infos)
			setItem(info, infoX--, 0);

		// fill the unused info slots
		final int empty = spaces - infos.size();

		// getItem(1, 0) is the gray pane set at the start of this method, so unused info slots
		// match the rest of the row; with one info item, one pane goes to column 7.
		for(int i = 0; i < empty; i++)
			setItem(getItem(1, 0), infoX--, 0);
	}

	/**
	 * Forwards this arena's name together with the subcommand and its arguments to the inherited
	 * runArenaCommand.
	 */
	private void runOwnArenaCommand(final String cmd, final String... args){
		super.runArenaCommand(this.arena.getName(), cmd, args);
	}

	/**
	 * Draws one category's buttons into its own row with previous and next arrows. page,
	 * startIndex and length describe the window currently shown, and refreshTask collapses
	 * repeated redraw requests.
	 */
	class CategoryPage {

		private static final int MAX_BUTTONS_PER_PAGE = 7;

		private final ButtonCategory category;
		private final List<Button> buttons;
		private int page = 0;
		private int startIndex = 0, length = 0;
		/**
		 * Non-null only while a redraw is pending.
		 */
		private BukkitTask refreshTask;

		public CategoryPage(final ButtonCategory category, final List<Button> buttons){
			this.category = category;
			this.buttons = buttons;
		}

		/**
		 * While a redraw is pending, further calls are ignored, so for example three visibility
		 * changes in the same tick lead to a single redraw one tick later. The task clears the
		 * field before drawing so that later calls can schedule again.
		 */
		public void scheduleRefresh(){
			if(refreshTask != null)
				return;

			refreshTask = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
				this.refreshTask = null;
				this.refreshItems();
			}, 1);
		}

		private void refreshItems(){
			// Nothing is drawn while no one is viewing the menu.
			if(getPlayers().isEmpty())
				return;

			final int y = getY();
			int x = 2;

			// Worked example of the start index: page 0 starts at 0, page 1 at 6, page 2 at 11,
			// page 3 at 6*3 - 2 = 16.
			this.startIndex = (MAX_BUTTONS_PER_PAGE - 1) * this.page - Math.max(this.page - 1, 0);
			this.length++;

			// Pages after the first give column 2 to the previous arrow, and a full row gives its
			// last column to the next arrow, replacing the button drawn there. That replaced
			// button becomes the first of the next page. With MAX_BUTTONS_PER_PAGE columns from
			// column 2 and every button visible, page 0 draws indices 0 to 5 plus an arrow, and
			// page 1 starts at 6.
			if(page >= 1){
				setItem(setDisplayName(
						ItemFactory.create(MaterialMapping.ARROW),
						ChatColor.WHITE + MessageBuilder
								.ofConfig(Message.SetupGUI_PrevPage)
								.done(player)), x++, y, (clicker, shiftClicked, outsideClick) -> {
					page--;
					SoundEffects.SETUPGUI_CLICK_SWITCH.play(player);
					scheduleRefresh();
				});
			}

			// Hidden buttons are skipped without taking a column. Once the buttons run out, the
			// remaining columns are cleared, so nothing from a previous page is left behind.
			for(int i = this.startIndex; i < buttons.size(); i++){
				// Reached only when another button is still waiting after the row is full; a row
				// that ends exactly at its last column gets no arrow.
				if(x == ChestGUI.WIDTH){
					// row is full, the last slot becomes the next page arrow
					setItem(setDisplayName(
							ItemFactory.create(MaterialMapping.ARROW),
							ChatColor.WHITE + MessageBuilder
									.ofConfig(Message.SetupGUI_NextPage)
									.done(player)), x - 1, y, (clicker, shiftClicked, outsideClick) -> {
						page++;
						SoundEffects.SETUPGUI_CLICK_SWITCH.play(player);
						scheduleRefresh();
					});

					return;
				}

				// length counts the indices visited, which onButtonIconChange uses to decide
				// whether an icon is currently on screen.
				length++;

				final Button b = buttons.get(i);

				if(!b.isVisible())
					continue;

				ChatColor c = null;

				// The category color is prefixed to the icon's existing display name; categories
				// without a case get a null color.
				switch(this.category){
					case ACTIONS:
						c = ChatColor.AQUA;
						break;

					case MODIFY:
						c = ChatColor.YELLOW;
						break;

					case SPAWNERS:
						c = ChatColor.GREEN;
						break;

					case TEAMS:
						c = ChatColor.LIGHT_PURPLE;
						break;

					default:
						break;
				}

				ItemStack icon = b.getIcon();

				// apply color to display name (by editing the existing ItemMeta)
				if(icon != null){
					final ItemMeta meta = icon.getItemMeta();

					if(meta != null){
						meta.setDisplayName(c + meta.getDisplayName());

						icon.setItemMeta(meta);
					}
				}else
					icon = setDisplayName(ItemFactory.create(MaterialMapping.LIGHT_GRAY_STAINED_GLASS_PANE), " ");

				icon = hideAttributes(icon);

				// A click plays the click sound for the clicker and then delegates to the button's
				// own listener.
				setItem(icon, x++, y, (clicker, shiftClicked, outsideClick) -> {
					SoundEffects.SETUPGUI_CLICK_PRIMARY.play(clicker);
					b.getListener().onClick(clicker, shiftClicked, outsideClick);
				});
			}

			// fill the rest with empty space
			for(; x < ChestGUI.WIDTH; x++)
				setItem((GUIItem) null, x, y);
		}

		/**
		 * Ignores hidden buttons and buttons not in this page's list. Otherwise it redraws only
		 * when the index lies between startIndex and startIndex + length inclusive; for example,
		 * with startIndex 6 and length 8, index 14 triggers a redraw and index 15 does not.
		 */
		public void onButtonIconChange(final Button b, final ItemStack icon){
			if(!b.isVisible())
				return;

			final int i = buttons.indexOf(b);

			if(i == -1)
				return;

			if(i >= this.startIndex && i <= (this.startIndex + this.length))
				scheduleRefresh();
		}

		private int getY(){
			// Row 2 plus the ordinal, the same row as the category's label in column 0.
			return 2 + this.category.ordinal();
		}

	}
}

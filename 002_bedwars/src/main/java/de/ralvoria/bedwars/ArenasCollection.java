/*
 * Lays out a filtered, sorted set of remote arenas as clickable icons inside a rectangular area of
 * an arenas GUI page, with optional previous and next buttons for paging. load reads the area,
 * distributions, icon rules, condition and buttons from config. setCondition then fetches arenas
 * through RemoteAPI, filters them and builds groups, which are kept both in a key map and an
 * ordered list. render walks the grid and places one icon per group, and clicking an icon adds the
 * player to that group's representative arena. Once render has run, onArenaChange keeps the groups
 * in step with arena events and redraws the last page.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelectorType;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.exception.ArenaConditionParseException;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.inventory.ItemStack;

public class ArenasCollection implements ArenaElement {
	public static final String TYPE_ID = "arenas-collection";
	/**
	 * Condition from the config's "condition" key; it starts as EMPTY so matchesFilter can query
	 * it even when load set none.
	 */
	private RestrictionHolder configCondition = RestrictionHolder.EMPTY;
	private Distribution horizontalDistribution, verticalDistribution;
	/**
	 * Area bounds in slot units: x is 0–8, and y is -5–5, where a negative y counts from the page
	 * height (e.g. -1 on a 6-row page is row 5).
	 */
	private int minX, minY, maxX, maxY;
	private PageButton prevButton, nextButton;
	/**
	 * groupsByKey and groups hold the same group objects: the map finds a group by its lowercase
	 * key, and the list keeps display order after sortGroups.
	 */
	private Map<String, ArenaGroup> groupsByKey;
	private List<ArenaGroup> groups;
	private List<IconCondition> iconConditions;
	private ArenaCondition filter;
	/**
	 * Last page passed to render; it stays null until then, and onArenaChange ignores events while
	 * it is null.
	 */
	private ArenasGui page;
	/**
	 * Zero-based page index, changed only by the paging buttons' click handlers.
	 */
	private int pageOffset = 0;
	private boolean groupByDisplayName;

	@Override
	public String getId() {
		return TYPE_ID;
	}

	@Override
	public void setCondition(@Nullable final ArenaCondition filter) {
		this.filter = filter;

		// fetch arenas
		{
			// The stream is lazy, so filtering runs only in the terminal operations below, after
			// the collections have been reset.
			Stream<RemoteArena> stream = RemoteAPI.get().getArenas().stream();

			// Filtering is skipped when neither the config condition nor the given filter is set,
			// because matchesFilter would accept every arena then.
			if(this.configCondition.getCondition() != null || filter != null)
				stream = stream.filter(this::matchesFilter);

			final Consumer<ArenaGroup> addArena = group -> {
				this.groupsByKey.put(group.key, group);
				this.groups.add(group);
			};

			this.groupsByKey = new HashMap<>();
			this.groups = new ArrayList<>();

			if(this.groupByDisplayName) { // group them by their display name
				// Keys are lowercase display names, so "Castle" and "castle" land in one group;
				// the list constructor of ArenaGroup derives the same key from the first arena.
				final Map<String, List<RemoteArena>> groupsByDisplayName = stream.collect(Collectors.groupingBy(
						arena -> ArenaGroup.keyOf(arena, true)));

				groupsByDisplayName.values().stream()
						.map(ArenaGroup::new)
						.forEach(addArena);
			} else { // one group per arena
				// Each arena becomes its own group, keyed by its lowercase name.
				stream
						.map(ArenaGroup::new)
						.forEach(addArena);
			}

			this.sortGroups();
		}
	}

	@Override
	@EventHandler
	public boolean isDynamic() {
		return true;
	}

	@Override
	public boolean contains(final int x, final int y, final int height) {
		// The area's negative y bounds are resolved against the page height; button positions are
		// compared as stored.
		return GeometryUtil.isPointInRect(this.minX, this.minY < 0 ? height + this.minY : this.minY, this.maxX,
				this.maxY < 0 ? height + this.maxY : this.maxY, x, y) ||
				(this.prevButton != null && this.prevButton.x == x && this.prevButton.y == y) ||
				(this.nextButton != null && this.nextButton.x == x && this.nextButton.y == y);
	}

	@Override
	public void load(final ConfigurationSection section) {
		if(!section.contains("area"))
			throw new ConfigException("Missing \"area\" section");

		if(!section.isConfigurationSection("area"))
			throw new ConfigException("\"area\" is not a valid section");

		final ConfigurationSection areaSection = section.getConfigurationSection("area");

		// distribution
		if(areaSection.contains("distribution-x"))
			this.horizontalDistribution = Distribution.parse(areaSection.getString("distribution-x"));
		else
			this.horizontalDistribution = Distribution.LEFT;

		if(areaSection.contains("distribution-y"))
			this.verticalDistribution = Distribution.parse(areaSection.getString("distribution-y"));
		else
			this.verticalDistribution = Distribution.TOP;

		// area bounds
		this.minX = areaSection.getInt("x1");
		this.minY = areaSection.getInt("y1");
		this.maxX = areaSection.getInt("x2");
		this.maxY = areaSection.getInt("y2");

		// validate bounds
		if(this.horizontalDistribution == null || !this.horizontalDistribution.isCompatible(false))
			throw new ConfigException("distribution-x of area is not valid");

		if(this.verticalDistribution == null || !this.verticalDistribution.isCompatible(true))
			throw new ConfigException("distribution-y of area is not valid");

		// The page is nine slots wide, hence x in 0–8; y accepts -5–5 so rows can be counted from
		// the top or, when negative, from the bottom.
		if(this.minX < 0 || this.minX >= 9)
			throw new ConfigException("x1 of area must be between 0 and 8");

		if(this.minY < -5 || this.minY >= 6)
			throw new ConfigException("y1 of area must be between -5 and 5");

		if(this.maxX < 0 || this.maxX >= 9)
			throw new ConfigException("x2 of area must be between 0 and 8");

		if(this.maxY < -5 || this.maxY >= 6)
			throw new ConfigException("y2 of area must be between -5 and 5");

		// conditions to set icons
		this.iconConditions = new ArrayList<>();

		if(section.contains("set-icon-when")) {
			// Rules are kept in config order, and getIcon applies the first one whose condition
			// matches.
			for(final Map<?, ?> args : section.getMapList("set-icon-when")) {
				final String conditionStr = (String) args.get("condition");
				final IconCondition ic = new IconCondition();

				if(conditionStr == null)
					throw new ConfigException("An entry in \"set-icon-when\" is missing the condition");

				try {
					ic.condition = new ArenaConditionParser().parse(conditionStr);
				} catch(final ArenaConditionParseException e) {
					throw new ConfigException("set-icon-when: Failed to parse \"condition\": " + e.getMessage());
				}

				// Values are turned into strings with "" +, so numbers written in YAML are
				// accepted too; placeholders in them are resolved later in getIcon.
				if(args.containsKey("set-material"))
					ic.material = "" + args.get("set-material");

				if(args.containsKey("set-durability"))
					ic.durability = "" + args.get("set-durability");

				if(args.containsKey("set-amount"))
					ic.amount = "" + args.get("set-amount");

				if(args.containsKey("set-nbt"))
					ic.nbt = "" + args.get("set-nbt");

				this.iconConditions.add(ic);
			}
		}

		// condition
		if(section.contains("condition")) {
			if(!section.isString("condition"))
				throw new ConfigException("\"condition\" is not a valid string");

			// The error callback only prints a ConfigException instead of throwing it.
			this.configCondition = new RestrictionHolder(section.getString("condition"), e -> {
				new ConfigException("Failed to parse \"condition\": " + e.getMessage()).printStackTrace();
			});
		}

		// Shared by both paging buttons: it checks the value types first, then the parsed item,
		// and then the same slot ranges as the area.
		final Function<ConfigurationSection, PageButton> loadButton = buttonSection -> {
			// validation
			if(!buttonSection.contains("item"))
				throw new ConfigException("Paginator misses \"item\"");

			if(!buttonSection.isString("item"))
				throw new ConfigException("\"item\" in paginator isn't a string");

			if(!buttonSection.contains("x"))
				throw new ConfigException("Paginator misses \"x\"");

			if(!buttonSection.isInt("x"))
				throw new ConfigException("\"x\" in paginator isn't an int");

			if(!buttonSection.contains("y"))
				throw new ConfigException("Paginator misses \"y\"");

			if(!buttonSection.isInt("y"))
				throw new ConfigException("\"y\" in paginator isn't an int");

			// loading
			final PageButton button = new PageButton();
			button.item = ItemUtils.parseItem(buttonSection.getString("item"));
			button.x = buttonSection.getInt("x");
			button.y = buttonSection.getInt("y");

			if(button.item == null || button.item.getItemMeta() == null)
				throw new ConfigException("\"item\" in paginator isn't valid");

			if(button.x < 0 || button.x >= 9)
				throw new ConfigException("\"x\" of paginator must be between 0 and 8");

			if(button.y < -5 || button.y >= 6)
				throw new ConfigException("\"y\" of paginator must be between -5 and 5");

			return button;
		};

		if(section.contains("prev-page-button")) {
			if(!section.isConfigurationSection("prev-page-button"))
				throw new ConfigException("\"prev-page-button\" isn't a section");

			this.prevButton = loadButton.apply(section.getConfigurationSection("prev-page-button"));
		}

		if(section.contains("next-page-button")) {
			if(!section.isConfigurationSection("next-page-button"))
				throw new ConfigException("\"next-page-button\" isn't a section");

			this.nextButton = loadButton.apply(section.getConfigurationSection("next-page-button"));
		}

		// group by display name
		if(section.contains("group-by-displayname"))
			this.groupByDisplayName = section.getBoolean("group-by-displayname", false);
	}

	@Override
	public void render(final ArenasGui page) {
		this.page = page;

		// get y in graphic space
		final int height = page.getHeight();
		final int minYParsed = this.minY < 0 ? height + this.minY : this.minY;
		final int maxYParsed = this.maxY < 0 ? height + this.maxY : this.maxY;

		// vars
		int prevButtonY = -100;
		int nextButtonY = -100;
		boolean hasPrevButtonInside = false;
		boolean hasNextButtonInside = false;

		// calc amount of slots
		int slotsAmount = (this.maxX - this.minX + 1) * (maxYParsed - minYParsed + 1);

		int startArenas = slotsAmount * this.pageOffset;

		// prev button
		if(this.prevButton != null) {
			prevButtonY = (this.prevButton.y < 0 ? height : 0) + this.prevButton.y;
			hasPrevButtonInside = GeometryUtil.isPointInRect(
					this.minX, minYParsed, this.maxX, maxYParsed, this.prevButton.x, prevButtonY);
		}

		// next button
		if(this.nextButton != null) {
			nextButtonY = (this.nextButton.y < 0 ? height : 0) + this.nextButton.y;
			hasNextButtonInside = GeometryUtil.isPointInRect(
					this.minX, minYParsed, this.maxX, maxYParsed, this.nextButton.x, nextButtonY);
		}

		// adjust pagination
		if(this.pageOffset >= 1 && hasNextButtonInside)
			startArenas -= this.pageOffset;

		if(this.pageOffset >= 2 && hasPrevButtonInside)
			startArenas -= this.pageOffset - 1;

		if(this.pageOffset >= 1 && hasPrevButtonInside)
			--slotsAmount;

		final int endArenas = startArenas + slotsAmount;
		final int arenasAmount = this.groupsByKey.size();
		// Counts groups, not arenas, and decides whether the next button is shown.
		final boolean hasMoreArenas = arenasAmount > endArenas;

		// loop the grid
		final boolean invertHorizontal = this.horizontalDistribution == Distribution.RIGHT;
		final boolean invertVertical = this.verticalDistribution == Distribution.BOTTOM;
		// RIGHT starts each row at maxX and BOTTOM starts at the last row, so icons fill from that
		// corner; CENTER starts like LEFT/TOP and is centered afterwards by
		// formatRow/formatColumn.
		final int loopStartX = invertHorizontal ? this.maxX : this.minX;
		int x = loopStartX;
		int y = invertVertical ? maxYParsed : minYParsed;

		// Walks every slot of the area row by row: continue moves to the next slot, and the single
		// break ends the walk after the last row, once the buttons are drawn. Each slot is either
		// filled from the group list or cleared, so icons left over from a previous page
		// disappear.
		for(int arenaI = startArenas; true;) {
			// set icon
			if(arenaI < this.groups.size()) {
				final ArenaGroup group = this.groups.get(arenaI++);
				final RemoteArena arena = group.getRepresentative();

				// The handler captures the representative chosen at render time and adds the
				// clicking player to that arena.
				page.setItem(this.getIcon(arena, group, page.getPlayer()), x, y, (player, leftClick, shiftClick) ->
						BedwarsGlobals.addPlayerToArena(
								CommandSenderWrapper.wrap(player), arena, AddPlayerCause.ARENAS_GUI));
			} else
				page.setItem((GUIItem) null, x, y);

			// adjust x
			if(invertHorizontal) {
				--x;

				if(x >= this.minX)
					continue;
			} else {
				++x;

				if(x <= this.maxX)
					continue;
			}

			// Reached only when a row is complete.
			x = loopStartX;

			// format columns/rows
			if(this.horizontalDistribution == Distribution.CENTER)
				page.formatRow(y, CenterFormat.CENTRALIZED_EVEN, this.minX, this.maxX);

			// adjust y
			if(invertVertical) {
				--y;

				if(y >= minYParsed)
					continue;
			} else {
				++y;

				if(y <= maxYParsed)
					continue;
			}

			// format columns
			if(this.verticalDistribution == Distribution.CENTER)
				for(int localX = this.minX; localX <= this.maxX; ++localX)
					page.formatColumn(localX, CenterFormat.CENTRALIZED_EVEN, minYParsed, maxYParsed);

			// render buttons
			if(this.prevButton != null) {
				// The previous button shows from the second page on; otherwise it is removed,
				// unless it lies inside the area, where the grid walk has already set that slot.
				if(this.pageOffset >= 1) {
					// Paging changes pageOffset and redraws the same page object in place.
					page.setItem(this.prevButton.item, this.prevButton.x, prevButtonY, (player, leftClick, shiftClick) -> {
						--this.pageOffset;
						this.render(page);
					});
				} else if(!hasPrevButtonInside)
					page.removeItem(this.prevButton.x, prevButtonY);
			}

			if(this.nextButton != null) {
				// Shown only while groups remain beyond this page; an inside slot is left to the
				// grid walk, as with the previous button.
				if(hasMoreArenas) {
					page.setItem(this.nextButton.item, this.nextButton.x, nextButtonY, (player, leftClick, shiftClick) -> {
						++this.pageOffset;
						this.render(page);
					});
				} else if(!hasNextButtonInside)
					page.removeItem(this.nextButton.x, nextButtonY);
			}

			break;
		}
	}

	@Override
	public boolean click(final ArenasGui page, final int x, final int y) {
		return false;
	}

	@Override
	public void onArenaChange(final RemoteArena arena, final ArenaEvent.ArenaChangeType changeType) {
		if(this.page == null)
			return;

		// For RENAME this is the key of the new name, so the old group has to be searched for
		// below.
		final String key = ArenaGroup.keyOf(arena, this.groupByDisplayName);

		final Runnable loadArena = () -> {
			// Adds the arena to the group under key, creating and listing a new group if none
			// exists; in per-name mode, an arena whose lowercase name already has a group joins
			// that group.
			this.groupsByKey.compute(key, (k, group) -> {
				if(group == null) {
					if(this.groupByDisplayName)
						group = new ArenaGroup(new ArrayList<>(Arrays.asList(arena)));
					else
						group = new ArenaGroup(arena);

					this.groups.add(group);
				} else
					group.arenas.add(arena);

				return group;
			});
		};

		// Added arenas must pass the same filter as in setCondition; after that the groups are
		// resorted and the page is redrawn.
		if(changeType == ArenaEvent.ArenaChangeType.ADD) {
			if(!this.matchesFilter(arena))
				return;

			loadArena.run();
			this.sortGroups();
			this.render(this.page);
		} else if(changeType == ArenaEvent.ArenaChangeType.REMOVE) {
			// Returning null from computeIfPresent drops the key from the map, so an emptied group
			// leaves both the map and the list; an arena not found in the group changes nothing.
			this.groupsByKey.computeIfPresent(key, (k, group) -> {
				if(!group.arenas.remove(arena))
					return group;

				final boolean isEmpty = group.arenas.isEmpty();

				// remove entire group
				if(isEmpty)
					this.groups.remove(group);

				// refresh
				this.sortGroups();
				this.render(this.page);

				return isEmpty ? null : group;
			});
		} else if(changeType == ArenaEvent.ArenaChangeType.RENAME) {
			// The arena's old key is unknown after a rename, so every group is searched. The loop
			// stops after the first match, which also ends iteration over a map it has just
			// changed.
			for(final ArenaGroup group : this.groupsByKey.values()) {
				if(!group.arenas.remove(arena))
					continue;

				// remove entire group
				if(group.arenas.isEmpty()) {
					this.groupsByKey.remove(group.key);
					this.groups.remove(group);
				}

				// rename
				loadArena.run();
				this.sortGroups();
				this.render(this.page);
				break;
			}
		} else if(changeType == ArenaEvent.ArenaChangeType.PLAYER_ADD ||
				changeType == ArenaEvent.ArenaChangeType.PLAYER_REMOVE ||
				changeType == ArenaEvent.ArenaChangeType.ICON ||
				changeType == ArenaEvent.ArenaChangeType.TEAMS_CHANGE ||
				changeType == ArenaEvent.ArenaChangeType.STATUS ||
				changeType == ArenaEvent.ArenaChangeType.API_CUSTOM) {
			// These changes can alter status, player counts or placeholder values, so order and
			// icons are rebuilt while membership stays the same.
			this.sortGroups();
			this.render(this.page);
		}
	}

	@Override
	public ArenasCollection copy() {
		try {
			// Groups get new list objects, so events handled by the copy do not alter the
			// original's lists.
			final ArenasCollection copy = (ArenasCollection) super.clone();

			if(copy.groupsByKey != null) {
				copy.groupsByKey = new HashMap<>();
				copy.groups = new ArrayList<>();

				for(final ArenaGroup group : this.groups) {
					final ArenaGroup newGroup = group.copy();
					copy.groupsByKey.put(newGroup.key, newGroup);
					copy.groups.add(newGroup);
				}
			}

			// Button items are cloned so the copy's ItemStacks are separate objects.
			if(copy.prevButton != null)
				copy.prevButton.item = copy.prevButton.item.clone();

			if(copy.nextButton != null)
				copy.nextButton.item = copy.nextButton.item.clone();

			return copy;
		} catch(final CloneNotSupportedException e) {
			// On failure, the stack trace is printed and null is returned.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy, so both entry points give the same copy of the groups.
		return this.copy();
	}

	/**
	 * Starts from the arena's icon and applies the first icon rule whose condition holds. An
	 * invalid material or number logs an error and moves on to the next rule, keeping changes that
	 * rule already made. E.g. an amount resolving to "0" gives amount 1.
	 */
	private ItemStack getIcon(final RemoteArena arena, final ArenaGroup group, final Player player) {
		ItemStack icon = arena.getIcon();

		if(this.iconConditions.isEmpty())
			return icon;

		for(final IconCondition iconCondition : this.iconConditions) {
			if(!iconCondition.condition.check(arena))
				continue;

			// material
			if(iconCondition.material != null) {
				final String materialName = applyPlaceholders(iconCondition.material, arena, group, player);
				final Material material = MaterialNames.parseMaterial(materialName);

				if(material == null || material == Material.AIR) {
					Logger.error("An error has occurred: \"" + materialName + "\" is not a valid material");
					continue;
				}

				icon.setType(material);
			}

			// durability
			if(iconCondition.durability != null) {
				final String str = applyPlaceholders(iconCondition.durability, arena, group, player);

				if(!NumberUtil.isInt(str)) {
					Logger.error("An error has occurred: \"" + str + "\" is not a valid number");
					continue;
				}

				// The parsed int is narrowed to short for setDurability.
				icon.setDurability((short) NumberUtil.parseInt(str).intValue());
			}

			// amount
			if(iconCondition.amount != null) {
				final String str = applyPlaceholders(iconCondition.amount, arena, group, player);

				if(!NumberUtil.isInt(str)) {
					Logger.error("An error has occurred: \"" + str + "\" is not a valid number");
					continue;
				}

				icon.setAmount(Math.max(1, NumberUtil.parseInt(str).intValue()));
			}

			// nbt
			if(iconCondition.nbt != null)
				icon = ItemUtils.applyNbt(icon, applyPlaceholders(iconCondition.nbt, arena, group, player));

			break;
		}

		return icon;
	}

	private void sortGroups() {
		// LOBBY groups come first, then RUNNING, then any other status. Equal statuses, and two
		// different other statuses, compare by lowercase name, e.g. (RUNNING "a", LOBBY "b", LOBBY
		// "a") becomes LOBBY "a", LOBBY "b", RUNNING "a". Keys come from each group's current
		// representative.
		Collections.sort(this.groups, (a, b) -> {
			final RemoteArena arena1 = a.getRepresentative();
			final RemoteArena arena2 = b.getRepresentative();
			final ArenaStatus status1 = arena1.getStatus();
			final ArenaStatus status2 = arena2.getStatus();

			if(status1 == status2)
				return arena1.getName().toLowerCase().compareTo(arena2.getName().toLowerCase());

			if(status1 == ArenaStatus.LOBBY)
				return -1;
			else if(status2 == ArenaStatus.LOBBY)
				return 1;
			else if(status1 == ArenaStatus.RUNNING)
				return -1;
			else if(status2 == ArenaStatus.RUNNING)
				return 1;
			else
				return arena1.getName().toLowerCase().compareTo(arena2.getName().toLowerCase());
		});
	}

	/**
	 * An arena must pass both the config condition and the filter from setCondition; a missing
	 * condition accepts every arena.
	 */
	private boolean matchesFilter(final RemoteArena arena) {
		if(this.configCondition.getCondition() != null && !this.configCondition.getCondition().check(arena))
			return false;

		if(this.filter != null && !this.filter.check(arena))
			return false;

		return true;
	}

	/**
	 * Replaces the built-in placeholders first, then runs the helper's PAPI pass for the player,
	 * and replaces {grouped-arenas} last, after that pass. An arena without authors shows the
	 * configured Nobody message for {author}.
	 */
	private static String applyPlaceholders(final String str, final RemoteArena arena, final ArenaGroup group, final Player player) {
		String authorsStr = "";
		final String[] authors = arena.getAuthors();

		if(authors.length == 0)
			authorsStr = MessageBuilder.ofConfig(Message.Nobody).done(player);
		else
			authorsStr = String.join(", ", authors);

		return Helper.get().replacePAPIPlaceholders(
				str.replace("{display-name}", arena.getDisplayName())
						.replace("{name}", arena.getName())
						.replace("{players}", NumberUtil.formatNumber(arena.getPlayersCount()))
						.replace("{max-players}", NumberUtil.formatNumber(arena.getMaxPlayers()))
						.replace("{teams}", NumberUtil.formatNumber(arena.getEnabledTeams().size()))
						.replace("{players-per-team}", NumberUtil.formatNumber(arena.getPlayersPerTeam()))
						.replace("{author}", authorsStr),
				player)
				.replace("{grouped-arenas}", NumberUtil.formatNumber(group.arenas.size()));
	}

	// classes

	static class ArenaGroup implements Cloneable {
		/**
		 * key is the lowercase name or display name; arenas is a mutable list changed by
		 * onArenaChange.
		 */
		final String key;
		final List<RemoteArena> arenas;

		ArenaGroup(final String key, final List<RemoteArena> arenas) {
			this.key = key;
			this.arenas = arenas;
		}

		ArenaGroup(final List<? extends RemoteArena> arenas) {
			this(keyOf(arenas.get(0), true), new ArrayList<>(arenas));
		}

		ArenaGroup(final RemoteArena arena) {
			this(keyOf(arena, false), new ArrayList<>(Arrays.asList(arena)));
		}

		/**
		 * Picks the arena used for the icon and the click: the only arena, else the only lobby
		 * arena, else the BEST selector's choice among lobby arenas, then among all arenas, and
		 * finally the first arena when the selector returns null.
		 */
		RemoteArena getRepresentative() {
			if(this.arenas.size() == 1)
				return this.arenas.get(0);

			// given lobby games, return the best one
			final List<RemoteArena> lobbyGames = this.arenas.stream()
					.filter(a -> a.getStatus() == ArenaStatus.LOBBY)
					.collect(Collectors.toCollection(ArrayList::new));

			if(lobbyGames.size() == 1)
				return lobbyGames.get(0);
			else if(!lobbyGames.isEmpty()) { // multiple games, sort them using the best selector
				final RemoteArena selected = ArenaSelectorType.BEST.getInstance().run(lobbyGames, null);

				if(selected != null)
					return selected;
			}

			// fallback to all games
			final RemoteArena arena = ArenaSelectorType.BEST.getInstance().run(new ArrayList<>(this.arenas), null);

			if(arena != null)
				return arena;
			else
				return this.arenas.get(0);
		}

		/**
		 * Lowercasing makes grouping and lookups case-insensitive.
		 */
		static String keyOf(final RemoteArena arena, final boolean groupByDisplayName) {
			if(groupByDisplayName)
				return arena.getDisplayName().toLowerCase();
			else
				return arena.getName().toLowerCase();
		}

		/**
		 * New list holding the same arena objects.
		 */
		public ArenaGroup copy() {
			return new ArenaGroup(this.key, new ArrayList<>(this.arenas));
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return this.copy();
		}
	}

	static enum Distribution {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT,
		CENTER;

		/**
		 * CENTER fits both axes; TOP/BOTTOM fit only y, and LEFT/RIGHT fit only x.
		 */
		public boolean isCompatible(final boolean vertical) {
			switch(this) {
				case CENTER:
					return true;
				case BOTTOM:
				case TOP:
					return vertical;
				case LEFT:
				case RIGHT:
					return !vertical;
			}

			return false;
		}

		@Nullable
		public static Distribution parse(final String str) {
			for(final Distribution dist : values()) {
				if(dist.name().equalsIgnoreCase(str))
					return dist;
			}

			return null;
		}
	}

	/**
	 * One set-icon-when entry; its strings may contain placeholders, and a null property is left
	 * unchanged on the icon.
	 */
	static class IconCondition {
		ArenaCondition condition;
		String material;
		String durability;
		String amount;
		String nbt;

		private IconCondition() {}

		@Override
		public String toString() {
			return "ArenasCollectionElement.IconCondition(condition=" + this.condition + ", material=" + this.material + ", durability=" + this.durability + ", amount=" + this.amount + ", nbt=" + this.nbt + ")";
		}
	}

	/**
	 * A negative y counts from the page's bottom, like the area bounds.
	 */
	static class PageButton {
		ItemStack item;
		int x, y;

		private PageButton() {}
	}
}

/*
 * Fills a rectangular area of a chest GUI with one icon per arena group and pages through the
 * groups with optional previous and next buttons. A click joins the player to the best arena of
 * the clicked group. `load` reads the area, paginators, click sound, filter condition and icon
 * overrides from config. `setCondition` then builds the group manager from the remote arenas that
 * pass the filters, and `render` draws the current page from it. `updateArena` keeps the groups
 * and the drawing current as arenas change, and `copyElement` gives each GUI its own group
 * manager.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaCondition;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ArenasCollectionElement implements GUIElement {

    public static final String ARENAS_COLLECTION_ID = "arenas-collection";

    // config
    private LazyConditionParser condition = LazyConditionParser.EMPTY;
    /**
     * Sets where icons start: RIGHT fills from x2 towards x1, BOTTOM from y2 upwards, and CENTER
     * centers each row or column after filling.
     */
    private Distribution distributionX, distributionY;
    /**
     * Inclusive area corners. A negative y counts from the bottom of the GUI, so with height 6 a
     * value of -1 becomes row 5.
     */
    private int x1, y1, x2, y2;
    private VarSound clickSound;
    private PaginatorButton prevPageButton, nextPageButton;
    /**
     * Tried in configured order by `resolveIcon`; the first one that applies decides the icon
     * changes and the sound.
     */
    private List<IconCondition> iconConditions;

    // game data
    private ArenaGroupManager groups;
    /**
     * Extra filter passed in through `setCondition`; `matchesConditions` requires it together with
     * the configured condition.
     */
    private @Nullable ArenaCondition arenaCondition;
    /**
     * Set by each render. `updateArena` does nothing until the element has been drawn once.
     */
    private @Nullable ArenasGui gui;

    // runtime
    private int page = 0;
    /**
     * `setCondition` reads this when it builds the manager, so `load` has to run first for the
     * setting to take effect.
     */
    private boolean groupByDisplayName;

    @Override
    public String getId(){
        return ARENAS_COLLECTION_ID;
    }

    @Override
    public void setCondition(@Nullable ArenaCondition arenaCondition){
        // Rebuilds the groups from scratch from every arena the remote API reports. Only arenas
        // that pass both conditions are kept, and the filter is skipped when neither condition is
        // present.
        this.arenaCondition = arenaCondition;

        Stream<RemoteArena> arenasStream = RemoteAPI.get().getArenas().stream();
        if(this.condition.resolve() != null || arenaCondition != null)
            arenasStream = arenasStream.filter(this::matchesConditions);

        this.groups = new ArenaGroupManager(this.groupByDisplayName);
        this.groups.addAll(arenasStream.collect(Collectors.toList()));
    }

    @Override
    public boolean isUpdatable(){
        return true;
    }

    @Override
    public boolean isInside(int checkX, int checkY, int height){
        // Negative y bounds are resolved against the given height, the same way `render` resolves
        // them. The two paginator slots count as inside even when they lie outside the area.
        return AreaUtil.isInside(
                this.x1, this.y1 < 0 ? height + this.y1 : this.y1,
                this.x2, this.y2 < 0 ? height + this.y2 : this.y2,
                checkX, checkY
        ) || (this.prevPageButton != null && this.prevPageButton.x == checkX && this.prevPageButton.y == checkY)
          || (this.nextPageButton != null && this.nextPageButton.x == checkX && this.nextPageButton.y == checkY);
    }

    @Override
    public void load(ConfigurationSection section){
        if(!section.contains("area"))
            throw new BedwarsRuntimeException("Missing \"area\" section");
        if(!section.isConfigurationSection("area"))
            throw new BedwarsRuntimeException("\"area\" is not a valid section");

        final ConfigurationSection areaSection = section.getConfigurationSection("area");

        // area
        if(areaSection.contains("distribution-x"))
            this.distributionX = Distribution.fromName(areaSection.getString("distribution-x"));
        else this.distributionX = Distribution.LEFT;

        if(areaSection.contains("distribution-y"))
            this.distributionY = Distribution.fromName(areaSection.getString("distribution-y"));
        else this.distributionY = Distribution.TOP;

        // Keys that are missing read as 0 through `getInt`.
        this.x1 = areaSection.getInt("x1");
        this.y1 = areaSection.getInt("y1");

        this.x2 = areaSection.getInt("x2");
        this.y2 = areaSection.getInt("y2");

        // `accepts` rejects a value meant for the other axis, such as TOP for distribution-x. A
        // null from `fromName` means the name matched no constant.
        if(this.distributionX == null || !this.distributionX.accepts(false))
            throw new BedwarsRuntimeException("distribution-x of area is not valid");
        if(this.distributionY == null || !this.distributionY.accepts(true))
            throw new BedwarsRuntimeException("distribution-y of area is not valid");

        // x must be at least 0 and below `ChestGUI.WIDTH`. y may also be negative, down to -5, to
        // count from the bottom.
        if(this.x1 < 0 || this.x1 >= ChestGUI.WIDTH)
            throw new BedwarsRuntimeException("x1 of area must be between 0 and 8");
        if(this.y1 < -5 || this.y1 >= ChestGUI.MAX_HEIGHT)
            throw new BedwarsRuntimeException("y1 of area must be between -5 and 5");

        if(this.x2 < 0 || this.x2 >= ChestGUI.WIDTH)
            throw new BedwarsRuntimeException("x2 of area must be between 0 and 8");
        if(this.y2 < -5 || this.y2 >= ChestGUI.MAX_HEIGHT)
            throw new BedwarsRuntimeException("y2 of area must be between -5 and 5");

        // other
        if(section.contains("click-sound")){
            try {
                this.clickSound = VarSound.parse(section.getConfigurationSection("click-sound"));
            }catch(Exception e){
                throw new BedwarsRuntimeException(e.getMessage());
            }
        }

        // load icon-condition's
        this.iconConditions = new ArrayList<>();

        // Each list entry becomes one IconCondition. Its overrides are kept as raw strings so that
        // placeholders can be filled for each arena at render time.
        if(section.contains("set-icon-when")) for(Map<?, ?> map : section.getMapList("set-icon-when")){
            final String conditionStr = (String) map.get("condition");
            final IconCondition cond = new IconCondition();

            if(conditionStr != null)
                cond.condition = new LazyConditionParser(conditionStr, e -> {
                    throw new BedwarsRuntimeException("set-icon-when: Failed to parse \"condition\": " + e.getMessage());
                });
            else throw new BedwarsRuntimeException("An entry in \"set-icon-when\" is missing the condition");

            // Appending "" turns numbers and other YAML values into strings.
            if(map.containsKey("set-material"))
                cond.material = map.get("set-material") + "";
            if(map.containsKey("set-durability"))
                cond.durability = map.get("set-durability") + "";
            if(map.containsKey("set-amount"))
                cond.amount = map.get("set-amount") + "";
            if(map.containsKey("set-nbt"))
                cond.nbt = map.get("set-nbt") + "";
            if(map.containsKey("set-click-sound")){
                final Object soundSetObj = map.get("set-click-sound");

                // A nested section is parsed later as a full sound; any other value is taken as a
                // sound name.
                if(soundSetObj instanceof ConfigurationSection)
                    cond.soundSection = (ConfigurationSection) soundSetObj;
                else cond.sound = soundSetObj.toString();
            }

            this.iconConditions.add(cond);
        }

        // load condition
        if(section.contains("condition")){
            if(!section.isString("condition"))
                throw new BedwarsRuntimeException("\"condition\" is not a valid string");

            // A parse failure here only prints a stack trace and does not abort the load.
            this.condition = new LazyConditionParser(section.getString("condition"),
                    e -> new BedwarsRuntimeException("Failed to parse \"condition\": " + e.getMessage()).printStackTrace());
        }

        // load paginator(s)
        Function<ConfigurationSection, PaginatorButton> loadPaginator = pageChangerSection -> {
            // Shared loader for both paginator buttons. It checks that each key is present and of
            // the right type before reading, then checks the parsed item and the coordinate
            // ranges.
            if(!pageChangerSection.contains("item")) throw new BedwarsRuntimeException("Paginator misses \"item\"");
            if(!pageChangerSection.isString("item")) throw new BedwarsRuntimeException("\"item\" in paginator isn't a string");
            if(!pageChangerSection.contains("x")) throw new BedwarsRuntimeException("Paginator misses \"x\"");
            if(!pageChangerSection.isInt("x")) throw new BedwarsRuntimeException("\"x\" in paginator isn't an int");
            if(!pageChangerSection.contains("y")) throw new BedwarsRuntimeException("Paginator misses \"y\"");
            if(!pageChangerSection.isInt("y")) throw new BedwarsRuntimeException("\"y\" in paginator isn't an int");

            final PaginatorButton paginator = new PaginatorButton();
            paginator.item = ItemUtils.parseItem(pageChangerSection.getString("item"));

            paginator.x = pageChangerSection.getInt("x");
            paginator.y = pageChangerSection.getInt("y");

            if(pageChangerSection.contains("click-sound")){
                try {
                    paginator.clickSound = VarSound.parse(pageChangerSection.getConfigurationSection("click-sound"));
                }catch(Exception e){
                    throw new BedwarsRuntimeException(e.getMessage());
                }
            }

            // An item without meta is treated as invalid, like an item that could not be parsed at
            // all.
            if(paginator.item == null || paginator.item.getItemMeta() == null)
                throw new BedwarsRuntimeException("\"item\" in paginator isn't valid");
            if(paginator.x < 0 || paginator.x >= ChestGUI.WIDTH)
                throw new BedwarsRuntimeException("\"x\" of paginator must be between 0 and 8");
            if(paginator.y < -5 || paginator.y >= ChestGUI.MAX_HEIGHT)
                throw new BedwarsRuntimeException("\"y\" of paginator must be between -5 and 5");

            return paginator;
        };

        if(section.contains("prev-page-button")){
            if(!section.isConfigurationSection("prev-page-button"))
                throw new BedwarsRuntimeException("\"prev-page-button\" isn't a section");

            this.prevPageButton = loadPaginator.apply(section.getConfigurationSection("prev-page-button"));
        }

        if(section.contains("next-page-button")){
            if(!section.isConfigurationSection("next-page-button"))
                throw new BedwarsRuntimeException("\"next-page-button\" isn't a section");

            this.nextPageButton = loadPaginator.apply(section.getConfigurationSection("next-page-button"));
        }

        // When the key is absent, the field keeps its current value.
        if(section.contains("group-by-displayname"))
            this.groupByDisplayName = section.getBoolean("group-by-displayname", false);
    }

    @Override
    public void fill(ArenasGui gui){
        render(gui);
    }

    /**
     * Draws one page. It computes how many cells the area has and how many groups earlier pages
     * used, then walks the cells from the configured corner, placing a gap for a button, a group
     * icon, or an empty slot. Finally it sets or clears the paginator buttons.
     */
    public void render(ArenasGui gui){
        this.gui = gui;

        final int height = gui.getHeight();
        int y1 = this.y1, y2 = this.y2;

        // Negative bounds count from the bottom, as in `isInside`.
        if(y1 < 0) y1 += height;
        if(y2 < 0) y2 += height;

        // -100 is a row no cell can have, so an absent button never matches a cell in the loop.
        int paginatorPrevY = -100;
        int paginatorNextY = -100;

        boolean prevPageBtn = false;
        boolean nextPageBtn = false;

        // Cells in the area. Example: x1=1, x2=7, y1=1, y2=3 gives 7 * 3 = 21.
        final int inAreaArenaCount = (this.x2 - this.x1 + 1) * (y2 - y1 + 1);

        // Groups used by earlier pages if every page had used the full area. The next two steps
        // correct this for cells taken by buttons inside the area.
        int skip = inAreaArenaCount * this.page;

        // get paginators
        if(this.prevPageButton != null){
            paginatorPrevY = this.prevPageButton.y < 0 ? height + this.prevPageButton.y : this.prevPageButton.y;
            // A button inside the area takes a group cell; one outside it does not change the
            // counts.
            prevPageBtn = AreaUtil.isInside(this.x1, y1, this.x2, y2, this.prevPageButton.x, paginatorPrevY);
        }

        if(this.nextPageButton != null){
            paginatorNextY = this.nextPageButton.y < 0 ? height + this.nextPageButton.y : this.nextPageButton.y;
            nextPageBtn = AreaUtil.isInside(this.x1, y1, this.x2, y2, this.nextPageButton.x, paginatorNextY);
        }

        // shift left to keep space for next-page-button
        if(this.page >= 1 && nextPageBtn)
            skip -= this.page;

        // shift right to keep space for prev-page-button
        if(this.page >= 2 && prevPageBtn)
            skip -= this.page - 1;

        // reduce one since we got a prev-page button
        int collectionLayout = inAreaArenaCount;

        // Cells left for groups on this page before a next button is counted.
        if(this.page >= 1 && prevPageBtn)
            collectionLayout--;

        // Example on page 0 with 21 cells: 21 groups fit without a next button. 22 groups set
        // `hasNextPage` and leave 20 cells for groups plus the button.
        final boolean hasNextPage = this.groups.size() > skip + collectionLayout;

        // render arenas
        final boolean xFromRight = this.distributionX == Distribution.RIGHT;
        final boolean yFromBottom = this.distributionY == Distribution.BOTTOM;

        // The loop has no condition and ends by break when y leaves the area. `i` only advances
        // when an icon is placed, so button cells don't use up groups.
        for(int i = skip, x = xFromRight ? this.x2 : this.x1, initX = x, y = yFromBottom ? y2 : y1; ; ){
            // A button cell inside the area is left empty here and filled after the loop. On page
            // 0, or when there is no next page, that cell holds a group instead.
            if((this.page >= 1 && prevPageBtn && x == this.prevPageButton.x && y == paginatorPrevY)
                    || (hasNextPage && nextPageBtn && x == this.nextPageButton.x && y == paginatorNextY)){
                gui.setGUIItem(null, x, y);
            }else if(i < this.groups.groups.size()){
                final ArenaGroup group = this.groups.groups.get(i++);
                final RemoteArena arena = group.selectArena();
                // The icon is resolved from the arena the group selects, so the shown arena can
                // change as member statuses change.
                final Pair<ItemStack, VarSound> pair = resolveIcon(arena, group, gui.getPlayer());

                // The click joins the best arena matching the group's OR condition, which need not
                // be the arena shown. Afterwards it plays the resolved sound, if there is one.
                gui.setItem(pair.getKey(), x, y, (p, cx, cy) -> {
                    ServiceRegistry.arenaManager.joinBestArena(
                            CommandSenderWrapper.wrap(p),
                            group.toConditionGroup(),
                            AddPlayerCause.ARENAS_GUI
                    );

                    if(pair.getValue() != null)
                        pair.getValue().play(p);
                });
            }else gui.setGUIItem(null, x, y);

            if(xFromRight){
                x--;

                if(x >= this.x1)
                    continue;
            }else{
                x++;

                if(x <= this.x2)
                    continue;
            }

            // At the end of a row, x returns to its start edge. The row is centered across the
            // area's x range only after it has been filled.
            x = initX;

            if(this.distributionX == Distribution.CENTER)
                gui.formatRow(y, CenterFormat.CENTRALIZED_EVEN, x1, x2);

            if(yFromBottom){
                y--;

                if(y < y1)
                    break;
            }else{
                y++;

                if(y > y2)
                    break;
            }
        }

        // Columns are centered only after all rows are drawn, using the resolved y bounds.
        if(this.distributionY == Distribution.CENTER)
            for(int i = x1; i <= x2; i++)
                gui.formatColumn(i, CenterFormat.CENTRALIZED_EVEN, y1, y2);

        // render paginators
        if(this.prevPageButton != null){
            // On page 0 a previous button outside the area is removed. Inside the area, its cell
            // already holds a group or an empty slot from the loop.
            if(this.page >= 1){
                gui.setItem(this.prevPageButton.item, this.prevPageButton.x, paginatorPrevY, (p, cx, cy) -> {
                    // Changing the page redraws the same GUI in place, using the page counter
                    // stored on this element.
                    this.page--;
                    render(gui);

                    if(this.prevPageButton.clickSound != null)
                        this.prevPageButton.clickSound.play(p);
                });
            }else if(!prevPageBtn) gui.removeItem(this.prevPageButton.x, paginatorPrevY);
        }

        if(this.nextPageButton != null){
            // Without a next page, a button inside the area is left alone, because the loop
            // already used its cell for a group.
            if(hasNextPage){
                gui.setItem(this.nextPageButton.item, this.nextPageButton.x, paginatorNextY, (p, cx, cy) -> {
                    this.page++;
                    render(gui);

                    if(this.nextPageButton.clickSound != null)
                        this.nextPageButton.clickSound.play(p);
                });
            }else if(!nextPageBtn) gui.removeItem(this.nextPageButton.x, paginatorNextY);
        }
    }

    @Override
    public boolean fillAt(ArenasGui gui, int x, int y){
        // This element draws its whole area in `render` and never fills single cells.
        return false;
    }

    @Override
    public void updateArena(RemoteArena arena, ArenaEvent.ArenaChangeType cause){
        if(this.gui == null)
            return;

        // Calls from other threads are re-posted to the main thread, so the groups and the GUI are
        // only changed there.
        if(!Bukkit.isPrimaryThread()){
            Scheduler.runOnMainThread(() -> updateArena(arena, cause));
            return;
        }

        // a arena got added
        if(cause == ArenaEvent.ArenaChangeType.ADD){
            // An added arena must pass the same filters that `setCondition` applied.
            if(!matchesConditions(arena))
                return;

            this.groups.add(arena);
            render(this.gui);

        // a arena got removed
        }else if(cause == ArenaEvent.ArenaChangeType.REMOVE){
            // The GUI is redrawn only when the arena was actually in a group.
            if(this.groups.remove(arena))
                render(this.gui);

        // a arena got renamed
        }else if(cause == ArenaEvent.ArenaChangeType.RENAME){
            // `relocate` moves a renamed arena into the group for its new key.
            if(this.groups.relocate(arena))
                render(this.gui);

        // a arena's status changed, a player _joined or left
        }else if(cause == ArenaEvent.ArenaChangeType.PLAYER_ADD
                || cause == ArenaEvent.ArenaChangeType.PLAYER_REMOVE
                || cause == ArenaEvent.ArenaChangeType.ICON
                || cause == ArenaEvent.ArenaChangeType.TEAMS_CHANGE
                || cause == ArenaEvent.ArenaChangeType.STATUS
                || cause == ArenaEvent.ArenaChangeType.API_CUSTOM){
            // These changes can alter statuses or the shown data, and the order depends on the
            // status of each group's selected arena, so the groups are re-sorted before the
            // redraw.
            this.groups.sort();
            render(this.gui);
        }
    }

    /**
     * `Object.clone` copies fields shallowly. The group manager is then copied so that each copy
     * has its own group lists, and the paginator items are cloned. A failed clone returns null
     * after printing the stack trace.
     */
    public ArenasCollectionElement copyElement(){
        try {
            final ArenasCollectionElement element = (ArenasCollectionElement) super.clone();

            if(element.groups != null)
                element.groups = element.groups.copy();
            if(element.prevPageButton != null)
                element.prevPageButton.item = element.prevPageButton.item.clone();
            if(element.nextPageButton != null)
                element.nextPageButton.item = element.nextPageButton.item.clone();

            return element;
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Without icon conditions, the arena's icon and the element's click sound are used. Otherwise
     * the first condition that holds changes the icon and decides the sound. An invalid material
     * or number skips to the next condition, but changes already made to `item` stay. If no
     * condition applies, the element's click sound is used.
     */
    private Pair<ItemStack, VarSound> resolveIcon(RemoteArena arena, ArenaGroup group, Player p){
        ItemStack item = arena.getIcon();

        if(this.iconConditions.isEmpty())
            return new Pair<>(
                    item,
                    this.clickSound
            );

        for(IconCondition cond : this.iconConditions){
            // A condition whose parse result is null counts as matching every arena.
            if(cond.condition.resolve() != null && !cond.condition.resolve().check(arena))
                continue;

            if(cond.material != null){
                final String name = replacePlaceholders(cond.material, arena, group, p);
                final Material material = MaterialUtil.parseMaterial(name);

                if(material == null || material == Material.AIR){
                    Logger.warn("An error has occurred: \"" + name + "\" is not a valid material");
                    continue;
                }

                item.setType(material);
            }

            if(cond.durability != null){
                final String data = replacePlaceholders(cond.durability, arena, group, p);

                if(!NumberFormatter.isInt(data)){
                    Logger.warn("An error has occurred: \"" + data + "\" is not a valid number");
                    continue;
                }

                // The parsed number is cast to short, so values outside the short range wrap.
                item.setDurability((short) NumberFormatter.parseInt(data).intValue());
            }

            if(cond.amount != null){
                final String data = replacePlaceholders(cond.amount, arena, group, p);
                if(!NumberFormatter.isInt(data)){
                    Logger.warn("An error has occurred: \"" + data + "\" is not a valid number");
                    continue;
                }

                // The amount is at least 1, so 0 or a negative value becomes 1.
                item.setAmount(Math.max(1, NumberFormatter.parseInt(data).intValue()));
            }

            if(cond.nbt != null){
                item = ItemUtils.applyNbt(item, replacePlaceholders(cond.nbt, arena, group, p));
            }

            // A matched condition without its own sound returns null, so the click plays no sound
            // instead of the element's click sound.
            VarSound sound = null;

            if(cond.sound != null){
                final Sound s = BukkitLookup.getSound(cond.sound);

                if(s != null)
                    sound = VarSound.from(s);
                else Logger.warn("An error has occurred: \"" + cond.sound + "\" is not a valid sound name");

            }else if(cond.soundSection != null){
                try {
                    sound = VarSound.parse(cond.soundSection);
                }catch(Exception e){
                    Logger.warn("An error has occurred: An item's condition does not have a valid sound configuration");
                }
            }

            return new Pair<>(
                    item,
                    sound
            );
        }

        return new Pair<>(
                item,
                this.clickSound
        );
    }

    /**
     * Both filters must pass; a filter that is absent passes.
     */
    private boolean matchesConditions(RemoteArena arena){
        if(this.condition.resolve() != null && !this.condition.resolve().check(arena))
            return false;
        if(this.arenaCondition != null && !this.arenaCondition.check(arena))
            return false;

        return true;
    }

    /**
     * Built-in placeholders are replaced before `replacePAPIPlaceholders` runs, and
     * {grouped-arenas} is replaced afterwards with the group's arena count. An arena with no
     * authors shows the configured Nobody message for the player.
     */
    private static String replacePlaceholders(String s, RemoteArena arena, ArenaGroup group, Player p){
        final Helper helper = Helper.get();

        String authorStr = "";
        final String[] authors = arena.getAuthors();

        if(authors.length == 0)
            authorStr = MessageBuilder.ofConfig(Message.Nobody).done(p);
        else authorStr = String.join(", ", authors);

        return helper.replacePAPIPlaceholders(
                s
                        .replace("{display-name}", arena.getDisplayName())
                        .replace("{name}", arena.getName())
                        .replace("{players}", NumberFormatter.formatNumber(arena.getPlayersCount()))
                        .replace("{max-players}", NumberFormatter.formatNumber(arena.getMaxPlayers()))
                        .replace("{teams}", NumberFormatter.formatNumber(arena.getEnabledTeams().size()))
                        .replace("{players-per-team}", NumberFormatter.formatNumber(arena.getPlayersPerTeam()))
                        .replace("{author}", authorStr)
        , p)
                .replace("{grouped-arenas}", NumberFormatter.formatNumber(group.arenas.size()));
    }

    @Override
    public Object clone(){
        return copyElement();
    }

    @Override
    public GUIElement copy(){
        return copyElement();
    }

    /**
     * Coordinates as configured. A negative y is resolved against the GUI height in `render`.
     */
    static class PaginatorButton {
        ItemStack item;
        VarSound clickSound;
        int x, y;

        private PaginatorButton(){ }
    }

    /**
     * One set-icon-when entry. The string fields hold unparsed values that may contain
     * placeholders.
     */
    @ToString
    static class IconCondition {

        LazyConditionParser condition;
        ConfigurationSection soundSection;
        String sound, material, durability, amount, nbt;

        private IconCondition(){ }
    }
}

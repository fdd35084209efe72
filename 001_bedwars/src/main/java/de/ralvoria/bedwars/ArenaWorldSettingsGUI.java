/*
 * Setup screen for an arena's time and weather type, in 4 rows: row 2 holds time options and row 3
 * holds weather options. The pending choices live in two fields seeded from the arena. A click
 * only updates a field and rebuilds the items. The arena itself is changed only when the inventory
 * closes, through saveChanges. The constructor is private, and create() wires up that close
 * listener.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaTimeType;
import de.ralvoria.bedwars.api.arena.ArenaWeatherType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.apache.commons.lang.WordUtils;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ArenaWorldSettingsGUI extends ArenaSetupGUI3 {

    private ArenaTimeType timeType;
    private ArenaWeatherType weatherType;

    private ArenaWorldSettingsGUI(Player player, Arena2 arena, @Nullable ArenaGUI parent) {
        super(player, arena.getRemote(), parent, MessageBuilder.ofConfig(Message.SetupGUI_Button_Properties).done(player));

        this.timeType = arena.getTimeType();
        this.weatherType = arena.getWeatherType();
    }

    public static ArenaWorldSettingsGUI create(Player player, Arena2 arena, @Nullable ArenaGUI parent) {
        final ArenaWorldSettingsGUI gui = new ArenaWorldSettingsGUI(player, arena, parent);
        // Without this listener the selections would be discarded when the inventory closes.
        gui.addCloseListener(gui::saveChanges);
        return gui;
    }

    @Override
    protected int getRowCount() {
        return 4;
    }

    @Override
    protected void buildItems() {
        // Height is set here as well because click handlers call buildItems directly, not only
        // through open().
        setHeight(getRowCount());
        final ItemStack itemBlackPane = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLACK_STAINED_GLASS_PANE), " ");

        // Black panes in column 1, from row 2 to the last row, separate the category labels in
        // column 0 from the options.
        for (int i = 2; i < getHeight(); i++)
            setItem(itemBlackPane, 1, i);

        // render times
        setItem(ItemUtils.setNameAndLore(ItemFactory.create(MaterialMapping.CLOCK), "" + ChatColor.GOLD + ChatColor.BOLD + MessageBuilder.ofConfig(Message.SetupGUI_Category_Time)
                        .setPlaceholder("time", WordUtils.capitalize(timeType.name().toLowerCase()))
                        .done(player),
                ChatColor.GRAY), 0, 2);

        // Options start at column 2 and advance one column per enum constant, in declaration
        // order.
        int slot = 2;
        for (final ArenaTimeType type : ArenaTimeType.values()) {
            final boolean selected = type == this.timeType;
            final String name = WordUtils.capitalize(type.name().toLowerCase());

            setItem(styleOption(type.getIcon(), name, selected), slot++, 2, (player, click, shift) -> {
               // Clicking the option that is already selected does nothing: no sound and no
               // redraw.
               if (this.timeType == type)
                   return;

               this.timeType = type;
               SoundEffects.SETUPGUI_CLICK_PRIMARY.play(player);

               // A full rebuild moves the highlight to the new option and updates the category
               // label, which shows the current name.
               buildItems();
            });
        }

        // render weather
        setItem(ItemUtils.setNameAndLore(ItemFactory.create(MaterialMapping.SNOWBALL), "" + ChatColor.GOLD + ChatColor.BOLD + MessageBuilder.ofConfig(Message.SetupGUI_Category_Weather)
                        .setPlaceholder("weather", WordUtils.capitalize(weatherType.name().toLowerCase()))
                        .done(player),
                ChatColor.GRAY), 0, 3);

        slot = 2;
        for (final ArenaWeatherType type : ArenaWeatherType.values()) {
            final boolean selected = type == this.weatherType;
            final String name = WordUtils.capitalize(type.name().toLowerCase());

            setItem(styleOption(type.getIcon(), name, selected), slot++, 3, (player, click, shift) -> {
                if (this.weatherType == type)
                    return;

                this.weatherType = type;
                SoundEffects.SETUPGUI_CLICK_PRIMARY.play(player);

                buildItems();
            });
        }
    }

    private ItemStack styleOption(ItemStack icon, String name, boolean selected) {
        // The given stack is changed and returned. The selected option gets a green, underlined
        // name and a glow; the others get a yellow name.
        final ItemMeta itemMeta = icon.getItemMeta();

        if (selected)
            itemMeta.setDisplayName(ChatColor.GREEN + ChatColor.UNDERLINE.toString() + name);
        else
            itemMeta.setDisplayName(ChatColor.YELLOW.toString() + name);

        icon.setItemMeta(itemMeta);

        if (selected)
            ItemUtils.setGlow(icon, true);

        return icon;
    }

    private void saveChanges(Player player) {
        // The local Arena2 is looked up when the inventory closes rather than held from
        // construction.
        final Arena2 arena = (Arena2) this.remoteArena.getLocal().getNative();
        boolean changed = false;

        if (arena.getTimeType() != this.timeType) {
            arena.setTimeType(this.timeType);
            changed = true;
        }

        if (arena.getWeatherType() != this.weatherType) {
            arena.setWeatherType(this.weatherType);
            changed = true;
        }

        // The arena is saved and the message sent only when at least one value differs, so closing
        // without changes writes nothing.
        if (changed) {
            arena.save();
            MessageBuilder.ofConfig(Message.Saved_Arena)
                    .setPlaceholder("arena", arena.getName())
                    .send(player);
        }
    }
}

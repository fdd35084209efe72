/*
 * Supplies the chat colour, dye colour, RGB colour, localised name and bed item for each builtin
 * team. registerAll builds one instance per listed team and writes it into that Team constant's
 * private "wrapper" field through reflection, so a team gets these properties only once
 * registerAll has run. Names are not stored as text. Each call resolves the team's configured
 * message again, so the result follows the message config and, where one is passed, the sender.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.unsafe.TeamWrapper;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.Field;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Team-bound implementation of TeamWrapper; the team reference is used only to tag bed items with
 * the team's enum name.
 */
public class BuiltinPlayerProperties implements TeamWrapper {

    private final Team team;
    /**
     * Derived from chatColor and changed only by setChatColor, so the two colour fields always
     * describe the same colour; there is no separate setter for it.
     */
    private ChatColor legacyChatColor;
    private net.md_5.bungee.api.ChatColor chatColor;
    private DyeColor dyeColor;
    private Color bukkitColor;
    /**
     * Fixed at construction; only the colour fields can change later.
     */
    private final de.ralvoria.bedwars.Message nameKey;

    public BuiltinPlayerProperties(final Team team, final net.md_5.bungee.api.ChatColor color, final DyeColor dyeColor, final Color bukkitColor, final de.ralvoria.bedwars.Message nameKey) {
        this.team = team;
        // Routed through setChatColor so a null colour fails validation and the legacy colour gets
        // derived; dyeColor and bukkitColor are assigned directly here with no null check.
        this.setChatColor(color);
        this.dyeColor = dyeColor;
        this.bukkitColor = bukkitColor;
        this.nameKey = nameKey;
    }

    @Override
    public void setChatColor(final net.md_5.bungee.api.ChatColor chatColor) {
        Validate.notNull(chatColor, "chatColor");

        // Both colour fields are written in the same call so readers never see a legacy colour
        // from an earlier chat colour.
        this.legacyChatColor = ParseUtil.fromBungeeColor(chatColor);
        this.chatColor = chatColor;
    }

    @Override
    public void setDyeColor(final DyeColor dyeColor) {
        Validate.notNull(dyeColor, "dyeColor");

        this.dyeColor = dyeColor;
    }

    @Override
    public void setBukkitColor(final Color bukkitColor) {
        Validate.notNull(bukkitColor, "color");

        this.bukkitColor = bukkitColor;
    }

    @Override
    public String getInitials() {
        // Resolved without a sender, unlike getDisplayName(sender), so initials always come from
        // the default message text.
        final String name = MessageBuilder.ofConfig(this.nameKey).done();

        if (name.isEmpty())
            return "";

        String output = "";
        boolean waitingForChar = true;

        // Takes the first character after each run of spaces, upper-cased; "light blue" gives
        // "LB", and "  dark  red" gives "DR" because leading and repeated spaces are skipped. Only
        // the space character separates words, not tabs.
        for (char c:name.toCharArray()) {
            if (c == ' ')
                waitingForChar = true;
            else if (waitingForChar) {
                waitingForChar = false;

                output += Character.toUpperCase(c);
            }
        }

        return output;
    }

    @Override
    public String getDisplayName() {
        return this.getDisplayName(null);
    }

    @Override
    public String getDisplayName(CommandSender sender) {
        // Only the first character is upper-cased, so "light blue" becomes "Light blue"; an empty
        // name stays empty instead of failing on charAt(0).
        final String name = MessageBuilder.ofConfig(this.nameKey).done(sender);

        // capital letter
        return !name.isEmpty() ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : "";
    }

    @Override
    public Message getNameAsMessage() {
        return MessageBuilder.ofConfig(this.nameKey);
    }

    @Override
    public ItemStack newItemInstance(@Nullable final CommandSender sender) {
        // The item material comes from the configured bed block, turned into its item form, then
        // dyed with this team's dye colour.
        final ItemStack item = ItemUtils.dye(new ItemStack(MaterialNames.toItemMaterial(Config2.bed_block.getMaterial())), this.dyeColor);

        // set the item-meta
        final ItemMeta meta = item.getItemMeta();
        // The chat colour's text form is prefixed to the display name, so the name inside
        // BED_ITEM_NAME shows in the team colour.
        meta.setDisplayName(String.format(BedwarsGlobals.BED_ITEM_NAME, this.chatColor + this.getDisplayName(sender)));

        ItemTags.TEAM_BED.applyToMeta(meta);
        // Stores the team's enum name in the item meta under "team", so the item carries which
        // team it belongs to alongside the team-bed tag.
        ServerVersion.getNms().setMetaData(meta, "team", new ItemIdTag(this.team.name()));

        // getItemMeta hands out a copy, so the edited meta only takes effect once it is set back
        // on the item.
        item.setItemMeta(meta);

        return item;
    }

    // #############
    // ## STATIC

    public static void registerAll() {
        // Chat colours do not always match the team name: BLUE uses DARK_BLUE and LIGHT_BLUE uses
        // BLUE, while BROWN uses DARK_RED.
        inject(Team.YELLOW, net.md_5.bungee.api.ChatColor.YELLOW, DyeColor.YELLOW, Color.YELLOW, de.ralvoria.bedwars.Message.Color_Yellow);
        inject(Team.ORANGE, net.md_5.bungee.api.ChatColor.GOLD, DyeColor.ORANGE, Color.ORANGE, de.ralvoria.bedwars.Message.Color_Orange);
        inject(Team.RED, net.md_5.bungee.api.ChatColor.RED, DyeColor.RED, Color.RED, de.ralvoria.bedwars.Message.Color_Red);
        inject(Team.BLUE, net.md_5.bungee.api.ChatColor.DARK_BLUE, DyeColor.BLUE, Color.BLUE, de.ralvoria.bedwars.Message.Color_Blue);
        // Teams with no matching Bukkit Color constant get an RGB value instead.
        inject(Team.LIGHT_BLUE, net.md_5.bungee.api.ChatColor.BLUE, DyeColor.LIGHT_BLUE, Color.fromRGB(173, 216, 230), de.ralvoria.bedwars.Message.Color_LightBlue);
        inject(Team.CYAN, net.md_5.bungee.api.ChatColor.AQUA, DyeColor.CYAN, Color.fromRGB(0, 255, 255), de.ralvoria.bedwars.Message.Color_Cyan);
        inject(Team.LIGHT_GREEN, net.md_5.bungee.api.ChatColor.GREEN, DyeColor.LIME, Color.LIME, de.ralvoria.bedwars.Message.Color_LightGreen);
        inject(Team.GREEN, net.md_5.bungee.api.ChatColor.DARK_GREEN, DyeColor.GREEN, Color.GREEN, de.ralvoria.bedwars.Message.Color_Green);
        inject(Team.PURPLE, net.md_5.bungee.api.ChatColor.DARK_PURPLE, DyeColor.PURPLE, Color.PURPLE, de.ralvoria.bedwars.Message.Color_Purple);
        inject(Team.PINK, net.md_5.bungee.api.ChatColor.LIGHT_PURPLE, DyeColor.PINK, Color.FUCHSIA, de.ralvoria.bedwars.Message.Color_Pink);
        inject(Team.WHITE, net.md_5.bungee.api.ChatColor.WHITE, DyeColor.WHITE, Color.WHITE, de.ralvoria.bedwars.Message.Color_White);
        inject(Team.LIGHT_GRAY, net.md_5.bungee.api.ChatColor.GRAY, LegacyColor.LIGHT_GRAY, Color.SILVER, de.ralvoria.bedwars.Message.Color_LightGray);
        inject(Team.GRAY, net.md_5.bungee.api.ChatColor.DARK_GRAY, DyeColor.GRAY, Color.GRAY, de.ralvoria.bedwars.Message.Color_Gray);
        inject(Team.BROWN, net.md_5.bungee.api.ChatColor.DARK_RED, DyeColor.BROWN, Color.fromRGB(139, 69, 19), de.ralvoria.bedwars.Message.Color_Brown);
        inject(Team.BLACK, net.md_5.bungee.api.ChatColor.BLACK, DyeColor.BLACK, Color.BLACK, de.ralvoria.bedwars.Message.Color_Black);
    }

    // IMPORTANT!! injects new BuiltinPlayerProperties object to team in the teams enum

    private static void inject(final Team team, final net.md_5.bungee.api.ChatColor color, final DyeColor dyeColor, final Color bukkitColor, final de.ralvoria.bedwars.Message nameKey) {
        try {
            // Any reflection failure is only printed, so that team keeps its previous wrapper
            // value and registerAll carries on with the next team.
            final Field field = Team.class.getDeclaredField("wrapper");

            field.setAccessible(true);
            field.set(team, new BuiltinPlayerProperties(team, color, dyeColor, bukkitColor, nameKey));

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Not part of TeamWrapper; callers must hold this concrete type to get the legacy colour.
     */
    public ChatColor getLegacyChatColor() {
        return this.legacyChatColor;
    }

    @Override
    public net.md_5.bungee.api.ChatColor getChatColor() {
        return this.chatColor;
    }

    @Override
    public DyeColor getDyeColor() {
        return this.dyeColor;
    }

    @Override
    public Color getBukkitColor() {
        return this.bukkitColor;
    }

}

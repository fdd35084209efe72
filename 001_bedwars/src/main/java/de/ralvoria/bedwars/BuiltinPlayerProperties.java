package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.unsafe.TeamWrapper;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.Field;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The built-in properties of the teams that players play in: their colors (chat, dye and armor
 * color) and their name. The API's {@link Team} constants hand these out through their private
 * "wrapper" field, which {@link #registerAll()} fills when the plugin enables; teams.yml may
 * change the colors afterwards.
 */
public class BuiltinPlayerProperties {

	private BuiltinPlayerProperties(){ }

	public static void registerAll(){
		register(Team.YELLOW, net.md_5.bungee.api.ChatColor.YELLOW, DyeColor.YELLOW, Color.YELLOW, de.ralvoria.bedwars.Message.Color_Yellow);
		register(Team.ORANGE, net.md_5.bungee.api.ChatColor.GOLD, DyeColor.ORANGE, Color.ORANGE, de.ralvoria.bedwars.Message.Color_Orange);
		register(Team.RED, net.md_5.bungee.api.ChatColor.RED, DyeColor.RED, Color.RED, de.ralvoria.bedwars.Message.Color_Red);
		register(Team.BLUE, net.md_5.bungee.api.ChatColor.DARK_BLUE, DyeColor.BLUE, Color.BLUE, de.ralvoria.bedwars.Message.Color_Blue);
		register(Team.LIGHT_BLUE, net.md_5.bungee.api.ChatColor.BLUE, DyeColor.LIGHT_BLUE, Color.fromRGB(173, 216, 230), de.ralvoria.bedwars.Message.Color_LightBlue);
		register(Team.CYAN, net.md_5.bungee.api.ChatColor.AQUA, DyeColor.CYAN, Color.fromRGB(0, 255, 255), de.ralvoria.bedwars.Message.Color_Cyan);
		register(Team.LIGHT_GREEN, net.md_5.bungee.api.ChatColor.GREEN, DyeColor.LIME, Color.LIME, de.ralvoria.bedwars.Message.Color_LightGreen);
		register(Team.GREEN, net.md_5.bungee.api.ChatColor.DARK_GREEN, DyeColor.GREEN, Color.GREEN, de.ralvoria.bedwars.Message.Color_Green);
		register(Team.PURPLE, net.md_5.bungee.api.ChatColor.DARK_PURPLE, DyeColor.PURPLE, Color.PURPLE, de.ralvoria.bedwars.Message.Color_Purple);
		register(Team.PINK, net.md_5.bungee.api.ChatColor.LIGHT_PURPLE, DyeColor.PINK, Color.FUCHSIA, de.ralvoria.bedwars.Message.Color_Pink);
		register(Team.WHITE, net.md_5.bungee.api.ChatColor.WHITE, DyeColor.WHITE, Color.WHITE, de.ralvoria.bedwars.Message.Color_White);
		register(Team.LIGHT_GRAY, net.md_5.bungee.api.ChatColor.GRAY, LegacyColor.LIGHT_GRAY, Color.SILVER, de.ralvoria.bedwars.Message.Color_LightGray);
		register(Team.GRAY, net.md_5.bungee.api.ChatColor.DARK_GRAY, DyeColor.GRAY, Color.GRAY, de.ralvoria.bedwars.Message.Color_Gray);
		register(Team.BROWN, net.md_5.bungee.api.ChatColor.DARK_RED, DyeColor.BROWN, Color.fromRGB(139, 69, 19), de.ralvoria.bedwars.Message.Color_Brown);
		register(Team.BLACK, net.md_5.bungee.api.ChatColor.BLACK, DyeColor.BLACK, Color.BLACK, de.ralvoria.bedwars.Message.Color_Black);
	}

	private static void register(Team team, net.md_5.bungee.api.ChatColor chatColor, DyeColor dyeColor, Color bukkitColor, de.ralvoria.bedwars.Message nameKey){
		try{
			final Field field = Team.class.getDeclaredField("wrapper");

			field.setAccessible(true);
			field.set(team, new TeamProperties(team, chatColor, dyeColor, bukkitColor, nameKey));
		}catch(Exception e){
			// the team keeps what it had; the API check that follows reports a missing one
			e.printStackTrace();
		}
	}


	/**
	 * The properties of one team.
	 */
	static class TeamProperties implements TeamWrapper {

		private final Team team;
		private final de.ralvoria.bedwars.Message nameKey;
		private net.md_5.bungee.api.ChatColor chatColor;
		private DyeColor dyeColor;
		private Color bukkitColor;

		TeamProperties(Team team, net.md_5.bungee.api.ChatColor chatColor, DyeColor dyeColor, Color bukkitColor, de.ralvoria.bedwars.Message nameKey){
			this.team = team;
			this.chatColor = chatColor;
			this.dyeColor = dyeColor;
			this.bukkitColor = bukkitColor;
			this.nameKey = nameKey;
		}

		@Override
		public net.md_5.bungee.api.ChatColor getChatColor(){
			return this.chatColor;
		}

		@Override
		public void setChatColor(net.md_5.bungee.api.ChatColor chatColor){
			Validate.notNull(chatColor, "chatColor");

			this.chatColor = chatColor;
		}

		@Override
		public DyeColor getDyeColor(){
			return this.dyeColor;
		}

		@Override
		public void setDyeColor(DyeColor dyeColor){
			Validate.notNull(dyeColor, "dyeColor");

			this.dyeColor = dyeColor;
		}

		@Override
		public Color getBukkitColor(){
			return this.bukkitColor;
		}

		@Override
		public void setBukkitColor(Color bukkitColor){
			Validate.notNull(bukkitColor, "color");

			this.bukkitColor = bukkitColor;
		}

		/**
		 * The first letter of each word of the name, in upper case: "light blue" gives "LB".
		 */
		@Override
		public String getInitials(){
			final StringBuilder initials = new StringBuilder();
			boolean wordStart = true;

			for(char c : getDisplayName().toCharArray()){
				if(c == ' ')
					wordStart = true;
				else if(wordStart){
					wordStart = false;
					initials.append(Character.toUpperCase(c));
				}
			}

			return initials.toString();
		}

		@Override
		public String getDisplayName(){
			return getDisplayName(null);
		}

		/**
		 * The name in the language of the sender, with its first letter in upper case.
		 */
		@Override
		public String getDisplayName(@Nullable CommandSender sender){
			final String name = MessageBuilder.ofConfig(this.nameKey).done(sender);

			return name.isEmpty() ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}

		@Override
		public Message getNameAsMessage(){
			return MessageBuilder.ofConfig(this.nameKey);
		}

		/**
		 * A bed in the color of the team, named after it and tagged as the bed of the team.
		 */
		@Override
		public ItemStack newItemInstance(@Nullable CommandSender sender){
			final ItemStack item = ItemUtils.dye(new ItemStack(MaterialUtil.toItemMaterial(Config2.bed_block.getMaterial())), this.dyeColor);
			final ItemMeta meta = item.getItemMeta();

			if(meta == null)
				return item;

			meta.setDisplayName(String.format(ConfigUtil.BED_NAME, this.chatColor + getDisplayName(sender)));
			ItemTags.TEAM_BED.applyToMeta(meta);
			ServerVersion.getNms().setMetaData(meta, "team", new ItemIdTag(this.team.name()));
			item.setItemMeta(meta);

			return item;
		}
	}
}

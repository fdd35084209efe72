/*
 * Defines every plug-in sound as a mutable public static VarSound field. Each field's default is
 * built at class load from a game sound name. sound resolves that name through XSound first, then
 * by an exact match against the server's Sound enum, and otherwise builds an inactive custom
 * resource-pack sound. getAll finds the fields by reflection once and caches them by field name,
 * and byName normalises an id before looking it up in that cache. Each SoundEntry reads and
 * replaces its field through reflection, so any code that reads the field afterwards sees the
 * replacement.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.cryptomorin.xseries.XSound;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.VarSound;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The sounds the plug-in plays, each one configurable in the sounds file under its id (the
 * field's name). The fields hold the sound in use; SoundsConfig replaces them with the configured
 * ones.
 */
public class SoundEffects {

	/**
	 * The field names double as the ids used by getAll and byName, so renaming a field changes its
	 * key. Each string is a game sound name that sound() resolves.
	 */
	public static VarSound TIMER_ENDING = sound("BLOCK_NOTE_BLOCK_HAT");
	public static VarSound TRAP_CAUSE = sound("ENTITY_ENDERMAN_TELEPORT");
	public static VarSound TRAP_OWNER = sound("ENTITY_ENDER_DRAGON_GROWL");
	public static VarSound BRIDGE_BUILD = sound("BLOCK_WOOL_BREAK");
	public static VarSound ACHIEVEMENT_GET = sound("UI_TOAST_CHALLENGE_COMPLETE");
	public static VarSound FIREBALL_OUT_OF_BOUNDS = sound("BLOCK_FIRE_EXTINGUISH");
	public static VarSound TELEPORTER_COUNTING = sound("BLOCK_NOTE_BLOCK_PLING");
	public static VarSound ENTITY_PLAYER_HURT = sound("ENTITY_PLAYER_HURT");
	public static VarSound ENTITY_PLAYER_DEATH = sound("ENTITY_PLAYER_DEATH");
	public static VarSound ENTITY_ARMOR_STAND_HIT = sound("ENTITY_ARMOR_STAND_HIT");
	public static VarSound ENTITY_ARMOR_STAND_BREAK = sound("ENTITY_ARMOR_STAND_BREAK");
	public static VarSound EXTRAITEM_FIREBALL_USE = sound("ITEM_FIRECHARGE_USE");
	public static VarSound EXTRAITEM_RESCUEPLATFORM_USE = sound("ENTITY_CHICKEN_EGG");
	public static VarSound EXTRAITEM_RESCUEPLATFORM_AUTOBREAK = sound("BLOCK_SLIME_BLOCK_BREAK");
	public static VarSound EXTRAITEM_TELEPORTER_USE = sound("ENTITY_ENDERMAN_TELEPORT");
	public static VarSound EXTRAITEM_TNTSHEEP_FUSE = sound("ENTITY_TNT_PRIMED");
	public static VarSound LOBBY_ACHIEVEMENTS_OPEN = sound("BLOCK_CHEST_OPEN");
	public static VarSound LOBBY_ACHIEVEMENTS_CLICK = sound("UI_BUTTON_CLICK");
	public static VarSound LOBBY_OUTOFMAP = sound("ENTITY_ENDERMAN_TELEPORT");
	public static VarSound LOBBY_SELECTTEAM_SELECT = sound("ENTITY_VILLAGER_YES");
	public static VarSound LOBBY_SELECTTEAM_UNDO = sound("ENTITY_CHICKEN_EGG");
	public static VarSound LOBBY_SELECTTEAM_FULL = sound("ENTITY_VILLAGER_NO");
	public static VarSound LOBBY_SELECTTEAM_ALREADYSELECTED = sound("ENTITY_VILLAGER_NO");
	public static VarSound LOBBY_VOTEARENA_OPEN = sound("BLOCK_CHEST_OPEN");
	public static VarSound LOBBY_VOTEARENA_VOTE = sound("ENTITY_VILLAGER_YES");
	public static VarSound LOBBY_VOTEARENA_ALREADYVOTED = sound("ENTITY_VILLAGER_NO");
	public static VarSound LOBBY_VOTEARENA_NOTVOTEABLE = sound("ENTITY_VILLAGER_NO");
	public static VarSound SETUPGUI_CLICK_PRIMARY = sound("UI_BUTTON_CLICK");
	public static VarSound SETUPGUI_CLICK_SWITCH = sound("BLOCK_LEVER_CLICK");
	/**
	 * The only default with its own pitch: 0.8 instead of the usual 1.
	 */
	public static VarSound SETUPGUI_CLICK_PREVIOUS = sound("UI_BUTTON_CLICK", 0.8f);
	public static VarSound SETUPGUI_CLICK_CREATE = sound("BLOCK_ANVIL_USE");
	public static VarSound SETUPGUI_CLICK_DESTROY = sound("BLOCK_ANVIL_LAND");
	public static VarSound SETUPGUI_SUCCESS = sound("ENTITY_PLAYER_LEVELUP");
	public static VarSound SETUPGUI_FAILURE = sound("ENTITY_VILLAGER_NO");
	public static VarSound SETUPTOOL_ACTIVATE = sound("BLOCK_BEACON_ACTIVATE");
	public static VarSound SETUPTOOL_DEACTIVATE = sound("BLOCK_BEACON_DEACTIVATE");
	public static VarSound SPECTATOR_BORDER = sound("ENTITY_VILLAGER_NO");
	public static VarSound SPECTATOR_LEAVE = sound("ENTITY_ENDERMAN_TELEPORT");
	public static VarSound SPECTATOR_CHANGE_SPEED = sound("UI_BUTTON_CLICK");
	public static VarSound SPECTATOR_CHANGE_ARENA = sound("ENTITY_ENDERMAN_TELEPORT");
	public static VarSound SPECTATOR_CHANGE_ARENA_FAIL = sound("ENTITY_VILLAGER_NO");
	public static VarSound SPECTATOR_TELEPORT_OPEN = sound("BLOCK_CHEST_OPEN");
	public static VarSound SPECTATOR_TELEPORT_USE = sound("ENTITY_ENDERMAN_TELEPORT");
	public static VarSound VILLAGERSHOP_OPEN = sound("BLOCK_CHEST_OPEN");
	public static VarSound VILLAGERSHOP_CLICK_PAGE = sound("UI_BUTTON_CLICK");
	public static VarSound VILLAGERSHOP_BUYSUCCESS = sound("ENTITY_ITEM_PICKUP");
	public static VarSound VILLAGERSHOP_BUYFAIL_TOOFEWMATERIALS = sound("ENTITY_VILLAGER_NO");
	public static VarSound VILLAGERSHOP_BUYFAIL_INSUFFICIENT_PERMISSIONS = sound("ENTITY_VILLAGER_NO");
	public static VarSound VILLAGERSHOP_BUYFAIL_ONETIMEPURCHASE = sound("ENTITY_VILLAGER_NO");
	public static VarSound VILLAGERSHOP_BUYFAIL_BUYGROUP = sound("ENTITY_VILLAGER_NO");
	public static VarSound BREAK_TOPSTATUE = sound("ENTITY_ARMOR_STAND_BREAK");
	public static VarSound ENTITY_VILLAGER_HURT = sound("ENTITY_VILLAGER_HURT");
	public static VarSound ENTITY_VILLAGER_DEATH = sound("ENTITY_VILLAGER_DEATH");
	public static VarSound EXTRAITEM_MINISHOP_USE = sound("BLOCK_CHEST_OPEN");
	public static VarSound UPGRADESHOP_OPEN = sound("BLOCK_CHEST_OPEN");
	public static VarSound UPGRADESHOP_BUYSUCCESS = sound("ENTITY_ITEM_PICKUP");
	public static VarSound UPGRADESHOP_BUYFAIL_TOOFEWMATERIALS = sound("ENTITY_VILLAGER_NO");
	public static VarSound UPGRADESHOP_BUYFAIL_MAXLEVEL = sound("ENTITY_VILLAGER_NO");

	/**
	 * Cache from field name to entry. It is null until the first getAll call builds it, and it is
	 * not rebuilt afterwards.
	 */
	private static Map<String, SoundEntry> entries;

	/**
	 * The default: the game's sound of that name, or of its older name on old servers. A sound
	 * the server does not know stays silent (inactive) until it is configured.
	 */
	private static VarSound sound(String name) {
		// Every sound that does not name its own pitch gets a pitch of 1.
		return sound(name, 1F);
	}

	private static VarSound sound(String name, float pitch) {
		// Stays null when neither lookup finds the name, which selects the custom fallback below.
		Sound sound = null;

		try {
			// XSound also knows the names older servers use for the sound
			final Optional<XSound> xSound = XSound.of(name);

			// XSound may know a name that the running server lacks. isSupported filters such names
			// out, leaving sound null for the exact-name lookup.
			if (xSound.isPresent() && xSound.get().isSupported())
				sound = xSound.get().get();
		} catch (RuntimeException | LinkageError e) {
			// XSound could not read this server's sounds; the exact name is tried below
		}

		if (sound == null) {
			// This lookup is an exact, case-sensitive match on the enum name; "UI_BUTTON_CLICK"
			// matches only a constant with exactly that name.
			for (Sound s : Sound.values()) {
				if (s.name().equals(name)) {
					sound = s;
					break;
				}
			}
		}

		final VarSound varSound;

		if (sound != null) {
			varSound = VarSound.from(sound);
		} else {
			// A throwaway YAML section gives VarSound.parse the keys of a configured sound. The
			// raw name is kept, marked as a resource-pack sound and switched off, so nothing plays
			// until it is configured.
			final YamlConfiguration section = new YamlConfiguration();

			section.set("name", name);
			section.set("is-custom-resourcepack", true);
			section.set("is-active", false);
			varSound = VarSound.parse(section);
		}

		// The pitch is applied after either branch has produced the VarSound.
		varSound.setPitch(pitch);

		return varSound;
	}

	/**
	 * Every sound, in the order of the fields above.
	 */
	public static synchronized Collection<SoundEntry> getAll() {
		// The map is built only once. The synchronized method keeps two concurrent first callers
		// from building it twice.
		if (entries == null) {
			final Map<String, SoundEntry> map = new LinkedHashMap<>();

			for (Field field : SoundEffects.class.getDeclaredFields()) {
				final int mod = field.getModifiers();

				// Only public static fields of type VarSound are collected, so the private cache
				// field and anything else declared here are skipped.
				if (field.getType() == VarSound.class && Modifier.isStatic(mod) && Modifier.isPublic(mod))
					map.put(field.getName(), new SoundEntry(field));
			}

			entries = map;
		}

		// Callers get a read-only copy of the values, so they cannot alter the cache through it.
		return Collections.unmodifiableCollection(new ArrayList<>(entries.values()));
	}

	/**
	 * The sound with the given id, ignoring case, or null.
	 */
	@Nullable
	public static SoundEntry byName(String name) {
		// Called only so that entries is built before the lookup.
		getAll();

		// Ids are normalised before the lookup; "lobby-outofmap" and "lobby outofmap" both become
		// "LOBBY_OUTOFMAP". Locale.ENGLISH keeps the upper-casing independent of the server's
		// locale.
		return entries.get(name.toUpperCase(Locale.ENGLISH).replace('-', '_').replace(' ', '_'));
	}


	/**
	 * One configurable sound: its id and access to the sound in use.
	 */
	public static class SoundEntry {

		/**
		 * The static field this entry stands for. Every read and write goes through it, so the
		 * entry never holds its own copy of the sound.
		 */
		private final Field field;

		private SoundEntry(Field field) {
			this.field = field;
		}

		public String getId() {
			return this.field.getName();
		}

		public VarSound getSound() {
			try {
				// null is passed as the instance because the field is static. An access failure is
				// rethrown as an unchecked IllegalStateException.
				return (VarSound) this.field.get(null);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Replaces the sound in use.
		 */
		public Consumer<VarSound> getSoundSetter() {
			// Each call returns a new setter. A null sound is refused, so a field always keeps
			// some sound, and the new value is what later reads of the field return.
			return sound -> {
				if (sound == null)
					throw new IllegalArgumentException("sound is null");

				try {
					this.field.set(null, sound);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			};
		}

		@Override
		public String toString() {
			return "SoundEntry(" + getId() + ")";
		}
	}
}

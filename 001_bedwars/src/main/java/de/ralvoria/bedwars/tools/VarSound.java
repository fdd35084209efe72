package de.ralvoria.bedwars.tools;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Player;

/**
 * A sound as it is configured: which sound, whether it plays at all, its volume and pitch. The
 * sound is either one of the game's ({@link Sound}) or one of a resource pack, played by its name.
 * <p>
 * In a configuration it is a section of these keys:
 * <pre>
 * name: ENTITY_CHICKEN_AMBIENT
 * is-active: true
 * is-custom-resourcepack: false
 * volume: 1.0
 * pitch: 1.0
 * </pre>
 */
public class VarSound implements Cloneable {

	private final String name;
	private final @Nullable Sound sound; // null for a resource pack's sound
	private boolean active = true;
	private float volume = 1F;
	private float pitch = 1F;

	private VarSound(String name, @Nullable Sound sound) {
		this.name = name;
		this.sound = sound;
	}

	/**
	 * The game's sound with volume and pitch 1.
	 */
	public static VarSound from(Sound sound) {
		Validate.notNull(sound, "sound");

		return new VarSound(sound.name(), sound);
	}

	/**
	 * Reads a sound section (see the class description). Missing keys keep their defaults.
	 *
	 * @throws IllegalArgumentException with a message for the user if the section isn't valid,
	 *         e.g. names no sound of the game
	 */
	public static VarSound parse(ConfigurationSection section) {
		if (section == null)
			throw new IllegalArgumentException("The sound is missing");

		final String name = section.getString("name");

		if (name == null || name.trim().isEmpty())
			throw new IllegalArgumentException("The sound has no name");

		final VarSound varSound;

		// A resource pack's name is only trimmed and not checked against the game's sounds.
		if (section.getBoolean("is-custom-resourcepack", false))
			varSound = new VarSound(name.trim(), null);
		else {
			final Sound sound = findSound(name);

			if (sound == null)
				throw new IllegalArgumentException("There is no sound named \"" + name + "\" (possibly this version doesn't know it?)");

			// Stored under the constant's name, so a key such as "entity.chicken.ambient" is
			// written back as ENTITY_CHICKEN_AMBIENT.
			varSound = new VarSound(sound.name(), sound);
		}

		varSound.active = section.getBoolean("is-active", true);
		varSound.volume = (float) section.getDouble("volume", 1D);
		varSound.pitch = (float) section.getDouble("pitch", 1D);

		// Only the volume is checked: zero is allowed, and the pitch may be any value.
		if (varSound.volume < 0)
			throw new IllegalArgumentException("The volume may not be negative");

		return varSound;
	}

	/**
	 * The game's sound of the name (the constant's name or its key, e.g.
	 * "entity.chicken.ambient"), or null.
	 */
	private static @Nullable Sound findSound(String name) {
		final String trimmed = name.trim();

		try {
			// Matches the constant's name in any case.
			return Sound.valueOf(trimmed.toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			// maybe its key
		}

		for (Sound sound : Sound.values()) {
			// Matches both "entity.chicken.ambient" and "minecraft:entity.chicken.ambient",
			// ignoring case, by going through every sound.
			if (sound.getKey().getKey().equalsIgnoreCase(trimmed) || sound.getKey().toString().equalsIgnoreCase(trimmed))
				return sound;
		}

		return null;
	}

	/**
	 * This sound as a section that {@link #parse(ConfigurationSection)} reads back.
	 */
	public ConfigurationSection serializeAsConfig() {
		final ConfigurationSection section = new MemoryConfiguration();

		section.set("name", this.name);
		section.set("is-active", this.active);
		// Derived from the missing Sound, so parse takes the resource pack branch again when it
		// reads this back.
		section.set("is-custom-resourcepack", this.sound == null);
		section.set("volume", (double) this.volume);
		section.set("pitch", (double) this.pitch);

		return section;
	}

	/**
	 * The name of the sound: the constant's name of a game sound, else the resource pack's name.
	 */
	public String name() {
		return this.name;
	}

	public @Nullable Sound getSound() {
		return this.sound;
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * An inactive sound doesn't play.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public float getVolume() {
		return this.volume;
	}

	public float getPitch() {
		return this.pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	/**
	 * Plays the sound to the player only, where the player stands.
	 */
	public void play(Player player) {
		// An inactive sound or a null player plays nothing.
		if (!this.active || player == null)
			return;

		if (this.sound != null)
			player.playSound(player.getLocation(), this.sound, this.volume, this.pitch);
		else
			player.playSound(player.getLocation(), this.name, this.volume, this.pitch);
	}

	/**
	 * Plays the sound to the player only, at the location, with that pitch; a null volume keeps
	 * the sound's own.
	 */
	public void play(Player player, Location location, float pitch, Float volume) {
		// The pitch given here replaces the sound's own pitch.
		if (!this.active || player == null || location == null)
			return;

		final float vol = volume != null ? volume : this.volume;

		if (this.sound != null)
			player.playSound(location, this.sound, vol, pitch);
		else
			player.playSound(location, this.name, vol, pitch);
	}

	/**
	 * Plays the sound at the location, to everyone near it.
	 */
	public void play(Location location) {
		// A location without a world plays nothing.
		if (!this.active || location == null || location.getWorld() == null)
			return;

		if (this.sound != null)
			location.getWorld().playSound(location, this.sound, this.volume, this.pitch);
		else
			location.getWorld().playSound(location, this.name, this.volume, this.pitch);
	}

	@Override
	public String toString() {
		return "VarSound(" + this.name + ", active=" + this.active + ", volume=" + this.volume + ", pitch=" + this.pitch + ")";
	}
}

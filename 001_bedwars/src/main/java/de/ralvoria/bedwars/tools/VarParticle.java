package de.ralvoria.bedwars.tools;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A particle effect that works on every server version: it names the particle by the names that
 * the versions know it by and picks the one that the running server has. It may be colored, and
 * has a count and an offset (how far the particles spread around the location).
 * <p>
 * The shared constants (PARTICLE_...) are meant to be played as they are.
 */
public class VarParticle implements Cloneable {

	/** the names that a particle has had over the versions, newest first */
	private static final Map<String, String[]> ALIASES = new HashMap<>();

	static {
		// Each group is stored under every one of its names, so any name finds the whole group.
		// The first name is tried first and is the one that newInstanceByName names an instance
		// by.
		alias(new String[] { "CLOUD" });
		alias(new String[] { "SMOKE", "SMOKE_NORMAL" });
		alias(new String[] { "EXPLOSION_EMITTER", "EXPLOSION_HUGE", "HUGE_EXPLOSION" });
		alias(new String[] { "EXPLOSION", "EXPLOSION_LARGE", "LARGE_EXPLODE" });
		alias(new String[] { "WITCH", "SPELL_WITCH", "WITCH_MAGIC" });
		alias(new String[] { "DUST", "REDSTONE", "COLOURED_DUST" });
		alias(new String[] { "ENTITY_EFFECT", "SPELL_MOB", "POTION_SWIRL" });
		alias(new String[] { "HAPPY_VILLAGER", "VILLAGER_HAPPY" });
		alias(new String[] { "ANGRY_VILLAGER", "VILLAGER_ANGRY", "VILLAGER_THUNDERCLOUD" });
		alias(new String[] { "FIREWORK", "FIREWORKS_SPARK" });
		alias(new String[] { "ENCHANT", "ENCHANTMENT_TABLE", "FLYING_GLYPH" });
		alias(new String[] { "INSTANT_EFFECT", "SPELL_INSTANT", "INSTANT_SPELL" });
		alias(new String[] { "EFFECT", "SPELL" });
		alias(new String[] { "SPLASH", "WATER_SPLASH" });
		alias(new String[] { "CRIT", "CRIT" });
		alias(new String[] { "ENCHANTED_HIT", "CRIT_MAGIC", "MAGIC_CRIT" });
		alias(new String[] { "NOTE", "NOTE" });
		alias(new String[] { "PORTAL", "PORTAL" });
		alias(new String[] { "FLAME", "FLAME" });
		alias(new String[] { "HEART", "HEART" });
		alias(new String[] { "LAVA", "LAVA_POP" });
		alias(new String[] { "LARGE_SMOKE", "SMOKE_LARGE" });
	}

	/**
	 * Every name maps to the same array; a name put in two groups keeps only the later group.
	 */
	private static void alias(String[] names) {
		for (String name : names)
			ALIASES.put(name, names);
	}

	/**
	 * These must stay below the static block: static parts run in text order, and the constructor
	 * reads ALIASES.
	 */
	public static final VarParticle PARTICLE_CLOUD = new VarParticle("CLOUD", null, false);
	public static final VarParticle PARTICLE_SMOKE = new VarParticle("SMOKE", null, false);
	public static final VarParticle PARTICLE_EXPLOSION_HUGE = new VarParticle("EXPLOSION_EMITTER", null, false);
	/** the swirl of an invisibility potion */
	public static final VarParticle PARTICLE_POTION_INVISIBILITY = newDyedMobSpell(Color.fromRGB(127, 131, 146));

	private final String name;
	private final String[] particleNames;
	private final @Nullable Color color;
	private final boolean mobSpell;
	/**
	 * The spread on each axis. On old versions a colored particle uses these slots for its color
	 * instead.
	 */
	private float offsetX, offsetY, offsetZ;
	private int count = 1;

	/**
	 * Tells "not looked up yet" apart from "looked up, none found", since particle is null in both
	 * cases.
	 */
	private boolean resolved = false;
	private @Nullable Particle particle;

	private VarParticle(String name, @Nullable Color color, boolean mobSpell) {
		this.name = name;
		// A name in no group is tried only as it is.
		this.particleNames = ALIASES.getOrDefault(name, new String[] { name });
		this.color = color;
		this.mobSpell = mobSpell;
	}

	/**
	 * Colored dust.
	 */
	public static VarParticle newDyedParticle(Color color) {
		Validate.notNull(color, "color");

		return new VarParticle("DUST", color, false);
	}

	/**
	 * The colored swirl of potion effects.
	 */
	public static VarParticle newDyedMobSpell(Color color) {
		Validate.notNull(color, "color");

		return new VarParticle("ENTITY_EFFECT", color, true);
	}

	/**
	 * The particle of the name, in any case: any of the names that the versions give it (e.g.
	 * "SMOKE" or "SMOKE_NORMAL", also with a "PARTICLE_" in front), or the old effect names such as
	 * "WITCH_MAGIC".
	 *
	 * @return null if the running server knows no such particle, or if the particle needs data
	 *         (such as a block) to be shown
	 */
	public static @Nullable VarParticle newInstanceByName(String name) {
		if (name == null)
			return null;

		// E.g. " smoke-normal " becomes "SMOKE_NORMAL".
		String key = name.trim().toUpperCase(Locale.ENGLISH).replace('-', '_').replace(' ', '_');

		// The prefix is dropped only when the whole key isn't itself a known name, e.g.
		// "PARTICLE_SMOKE" becomes "SMOKE".
		if (key.startsWith("PARTICLE_") && !ALIASES.containsKey(key))
			key = key.substring("PARTICLE_".length());

		final String[] names = ALIASES.getOrDefault(key, new String[] { key });
		// Named by the group's newest name, so getName gives a name that reads back. Only the mob
		// spell is marked, so it gets white data where the server wants a Color.
		final VarParticle instance = new VarParticle(names[0], null, "ENTITY_EFFECT".equals(names[0]));
		final Particle particle = instance.getParticle();

		if (particle == null)
			return null;

		final Class<?> dataType = particle.getDataType();

		// Only particles that spawn can fill in data for are kept: none, dust options or a plain
		// color.
		if (dataType != Void.class && dataType != Particle.DustOptions.class && dataType != Color.class)
			return null;

		return instance;
	}

	/**
	 * The name that {@link #newInstanceByName(String)} reads back.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * How far the particles spread around the location on each axis.
	 */
	public void setOffset(float x, float y, float z) {
		this.offsetX = x;
		this.offsetY = y;
		this.offsetZ = z;
	}

	/**
	 * How many particles are shown at once.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The running server's particle, or null if it has none of the names.
	 */
	private @Nullable Particle getParticle() {
		// The lookup runs once per instance; a miss is remembered too, so later calls don't repeat
		// it.
		if (!this.resolved) {
			for (String name : this.particleNames) {
				try {
					// valueOf throws for names this server doesn't know, so the first known name
					// wins.
					this.particle = Particle.valueOf(name);
					break;
				} catch (IllegalArgumentException e) {
					// not known by this version
				}
			}

			this.resolved = true;
		}

		return this.particle;
	}

	/**
	 * Shows the particles at the location to all players near it.
	 */
	public void play(Location location) {
		final World world = location.getWorld();

		// A location without a world shows nothing.
		if (world == null)
			return;

		spawn(world, null, location);
	}

	/**
	 * Shows the particles at the location to the player only.
	 */
	public void play(Location location, Player player) {
		// World is left null here; spawn then sends the particles to the player only.
		spawn(null, player, location);
	}

	/**
	 * Exactly one of world and player is non-null, as the two play methods pass them.
	 */
	private void spawn(@Nullable World world, @Nullable Player player, Location location) {
		final Particle particle = getParticle();

		if (particle == null)
			return;

		final Class<?> dataType = particle.getDataType();
		int count = this.count;
		double offX = this.offsetX, offY = this.offsetY, offZ = this.offsetZ, extra = 0;
		Object data = null;

		if (this.color != null) {
			if (dataType == Particle.DustOptions.class)
				data = new Particle.DustOptions(this.color, 1F);
			else if (dataType == Color.class)
				data = this.color;
			else {
				// old versions: the color is given as offsets, which then don't spread
				offX = Math.max(0.001D, this.color.getRed() / 255D);
				offY = this.color.getGreen() / 255D;
				offZ = this.color.getBlue() / 255D;
				// E.g. the invisibility swirl (127, 131, 146) gives the offsets 0.498, 0.514 and
				// 0.573.
				extra = 1;
				// Count 0 makes the offsets act as the color instead of a spread, so setCount has
				// no effect here.
				count = 0;
			}
		} else if (this.mobSpell && dataType == Color.class) {
			// Where the server needs a Color, an uncolored mob spell gets white.
			data = Color.WHITE;
		} else if (dataType == Particle.DustOptions.class) {
			// Dust needs its options on these versions; uncolored dust is red, size 1.
			data = new Particle.DustOptions(Color.RED, 1F);
		}

		if (player != null)
			player.spawnParticle(particle, location, count, offX, offY, offZ, extra, data);
		else
			world.spawnParticle(particle, location, count, offX, offY, offZ, extra, data);
	}

	@Override
	public String toString() {
		return "VarParticle(" + this.name + (this.color != null ? ", " + this.color : "") + ")";
	}
}

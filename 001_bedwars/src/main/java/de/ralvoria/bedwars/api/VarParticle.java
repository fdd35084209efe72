package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A particle effect named like the server's effects (older API), played with World#playEffect.
 */
public final class VarParticle {

	public static final VarParticle PARTICLE_CLOUD = new VarParticle("CLOUD");
	public static final VarParticle PARTICLE_SMOKE = new VarParticle("SMOKE");
	public static final VarParticle PARTICLE_COLOURED = new VarParticle("COLOURED_DUST");

	private final String name;

	private VarParticle(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}

	/**
	 * Plays the effect at the location; does nothing when the server has no effect of that name.
	 */
	public void play(World world, Location location, int data){
		final Effect effect = effectOf(this.name);

		if(effect != null)
			world.playEffect(location, effect, data);
	}

	/**
	 * Plays the effect tinted with the color (as its RGB data).
	 */
	public void play(World world, Location location, Color color){
		play(world, location, color.asRGB());
	}

	/**
	 * The particle of the server effect with that name (case-insensitive); null when there is none.
	 */
	@Nullable
	public static VarParticle ofName(String name){
		final String upper = name.trim().toUpperCase(Locale.ENGLISH);

		if(effectOf(upper) == null)
			return null;

		for(VarParticle particle : new VarParticle[]{ PARTICLE_CLOUD, PARTICLE_SMOKE, PARTICLE_COLOURED }){
			if(particle.name.equals(upper))
				return particle;
		}

		return new VarParticle(upper);
	}

	@Nullable
	private static Effect effectOf(String name){
		try{
			return Effect.valueOf(name);
		}catch(IllegalArgumentException e){
			return null;
		}
	}
}

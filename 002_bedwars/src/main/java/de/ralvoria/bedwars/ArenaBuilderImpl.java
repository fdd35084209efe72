/*
 * Collects arena settings through chained setters, each of which stores its value and returns the
 * builder. finish() then validates them, creates an Arena2, registers it with the arena manager,
 * saves it to file and returns the built arena. Regeneration type and name are required. World,
 * authors and the two corner locations are optional, and the corners are used only for REGION
 * regeneration.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaBuilder;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.exception.ArenaBuildException;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;

public class ArenaBuilderImpl implements ArenaBuilder {

	private RegenerationType regenerationType;
	private String name;
	/**
	 * Starts empty; addAuthor appends without checking for duplicates.
	 */
	private List<String> authors = new ArrayList<>();
	private World world;
	/**
	 * The two corners may be given in any order, because finish() sorts them per axis.
	 */
	private XYZ location1, location2;

	@Override
	public ArenaBuilder setRegenerationType(final RegenerationType regenerationType){
		this.regenerationType = regenerationType;

		return this;
	}

	@Override
	public ArenaBuilder setName(final String name){
		this.name = name;

		return this;
	}

	@Override
	public ArenaBuilder addAuthor(final String name){
		this.authors.add(name);

		return this;
	}

	@Override
	public ArenaBuilder setWorld(final World world){
		this.world = world;

		return this;
	}

	@Override
	public ArenaBuilder setLocation1(final XYZ location){
		this.location1 = location;

		return this;
	}

	@Override
	public ArenaBuilder setLocation2(final XYZ location){
		this.location2 = location;

		return this;
	}

	@Override
	public Arena finish() throws ArenaBuildException{
		if(this.regenerationType == null)
			throw new ArenaBuildException("Regeneration type hasn't been set");

		if(this.name == null)
			throw new ArenaBuildException("Name hasn't been set");

		// Uniqueness is checked before the character check, so a name that is both taken and
		// invalid reports the "already" error.
		if(ServiceRegistry.arenaManager.getLocalArenaByName(this.name) != null)
			throw new ArenaBuildException("There's already an arena with this name");

		if(!Arena2.isValidName(this.name))
			throw new ArenaBuildException("Name contains unsupported characters");

		final Arena2 arena = new Arena2();

		// set data
		arena.setName(this.name);
		
		// World is optional; setWorld is called only when one was given.
		if(this.world != null)
			arena.setWorld(this.world);
		
		arena.setRegenerationType(this.regenerationType);
		arena.setAuthors(this.authors);

		// Both corners must be set. If either is missing, the region bounds stay unset and no
		// error is raised.
		if(this.regenerationType == RegenerationType.REGION &&
				this.location1 != null && this.location2 != null){

			// Min and max are taken per axis from block coordinates. For example, corners (10, 64,
			// -5) and (2, 80, 3) give min (2, 64, -5) and max (10, 80, 3).
			arena.setMinLocation(new XYZ(
					Math.min(this.location1.getBlockX(), this.location2.getBlockX()),
					Math.min(this.location1.getBlockY(), this.location2.getBlockY()),
					Math.min(this.location1.getBlockZ(), this.location2.getBlockZ())));

			arena.setMaxLocation(new XYZ(
					Math.max(this.location1.getBlockX(), this.location2.getBlockX()),
					Math.max(this.location1.getBlockY(), this.location2.getBlockY()),
					Math.max(this.location1.getBlockZ(), this.location2.getBlockZ())));
		}
		
		// add default
		ServiceRegistry.arenaManager.addArena(arena);

		// save to file
		ArenaStorage2.saveArena(arena, true);

		// build() runs last, after the arena has been registered and written to file.
		return arena.build();
	}
}

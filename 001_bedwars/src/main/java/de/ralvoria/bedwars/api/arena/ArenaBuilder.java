/*
 * Declares a chainable arena builder: each setter returns an ArenaBuilder so calls can be strung
 * together, and finish turns the collected settings into an Arena or throws ArenaBuildException.
 */
package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.exception.ArenaBuildException;
import de.ralvoria.bedwars.tools.location.XYZ;

import org.bukkit.World;

public interface ArenaBuilder {

	ArenaBuilder setRegenerationType(RegenerationType regenerationType);

	ArenaBuilder setName(String name);

	ArenaBuilder addAuthor(String name);

	ArenaBuilder setWorld(World world);

	ArenaBuilder setLocation1(XYZ location);

	ArenaBuilder setLocation2(XYZ location);

	Arena finish() throws ArenaBuildException;
}

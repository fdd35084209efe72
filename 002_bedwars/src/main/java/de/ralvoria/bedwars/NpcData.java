/*
 * NPC skin data: a name and an optional UUID, with chainable setters.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.UUID;

public class NpcData extends SkinData implements HologramSpec {

	public String name = "";
	@Nullable
	public UUID uuid;

	@Override
	public NpcData setName(String name) {
		this.name = name;
		return this;
	}

	public NpcData setUuid(@Nullable UUID uuid) {
		this.uuid = uuid;
		return this;
	}
}

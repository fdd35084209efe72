/*
 * Captures an entity as a type name and its flag compound so it can be stored in a schematic
 * stream and spawned again. fromEntity takes the snapshot through the version layer, write and
 * read use the same order (type string, then flags), and spawn resolves the name back to an
 * EntityType before handing the flags to the version layer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class EntitySnapshot {
	
	public String type;
	public CompoundFlag flags;
	
	public EntitySnapshot(String type, CompoundFlag flags){
		this.type = type;
		this.flags = flags;
	}
	
	public void write(BufferedWriteStream stream){
		stream.writeString(this.type);
		// flags must not be null here.
		this.flags.write(stream);
	}
	
	@Nullable
	public Entity spawn(World world){
		final EntityType type = EntityUtil.getEntityType(this.type);
		
		// Unknown types and dropped items are not respawned and give null.
		if(type == null || type == EntityType.DROPPED_ITEM)
			return null;
		
		return Version.getCurrent().spawnEntity(world, type, this.flags);
	}
	
	public static EntitySnapshot read(BufferedReadStream stream){
		return new EntitySnapshot(
			stream.readString(),
			(CompoundFlag) Value.read(stream)
		);
	}
	
	public static EntitySnapshot fromEntity(Entity entity){
		return new EntitySnapshot(
			entity.getType().toString(),
			Version.getCurrent().getEntityFlag(entity)
		);
	}
}

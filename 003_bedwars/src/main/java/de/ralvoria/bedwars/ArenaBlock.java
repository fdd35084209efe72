/*
 * Stores one non-air block of a schematic and moves it between a server world and a schematic
 * stream. write encodes a block on the save side, read decodes the same layout into an ArenaBlock,
 * and place puts it back into a world. x and z are delta-coded against the lastX and lastZ cursor
 * of the ArenaSchematic passed in, so blocks must be written and read in the same order against
 * one schematic whose cursor starts at zero. Blocks from before 1.13 carry a numeric id plus a
 * data byte; later ones may carry a type string instead.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.flag.CompoundFlag;
import de.ralvoria.bedwars.flag.FlagEntry;
import de.ralvoria.bedwars.flag.Value;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BlockUtil;
import de.ralvoria.bedwars.util.VarInt;
import de.ralvoria.bedwars.versions.Version;
import de.ralvoria.bedwars.versions.VersionAdapter;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.lang.reflect.Field;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class ArenaBlock {

	public final int x;
	public final int y;
	public final int z;
	
	// for 1.12 and lower
	private final int typeId;
	/**
	 * Data byte for pre-1.13 blocks; for 1.13+ blocks read from format 0 or 1 it holds that format
	 * number, which place uses to choose how the type string is applied.
	 */
	private final byte data;
	
	// for 1.13 and higher
	private final String type;
	
	// entity
	private final CompoundFlag flags;
	
	/**
	 * Game version the schematic was saved on, not the running server's; place compares it with
	 * Version.getCurrent() to choose the decoding path.
	 */
	private final Version version;
	
	public ArenaBlock(int x, int y, int z, int typeId, byte data, String type, CompoundFlag flags, Version version){
		this.x = x;
		this.y = y;
		this.z = z;
		this.typeId = typeId;
		this.data = data;
		this.type = type;
		this.flags = flags;
		this.version = version;
	}

	public void place(World world, boolean direct){
		final Block block = world.getBlockAt(this.x, this.y, this.z);
		
		// Schematic saved before 1.13: a running server at 12 or lower takes the id directly,
		// while a newer one must map it to a LEGACY_ material.
		if(this.version.getVersion() < 13){
			Material type = null;
			
			if(Version.getCurrent().getVersionNumber() <= 12)
				type = Material.getMaterial(this.typeId);
			else
				type = findLegacyMaterial(this.typeId);
			
			// An id with no matching material places air, so the spot is cleared rather than left
			// as it was.
			if(type == null)
				type = Material.AIR;
			
			// direct hands type and data to the version layer in one call; otherwise setType runs
			// without physics and the data byte is applied only on servers at 12 or lower.
			if(direct){
				Version.getCurrent().setBlockAt(block.getLocation(), type, this.data);
				
			}else{
				block.setType(type, false);
				
				if(Version.getCurrent().getVersionNumber() <= 12)
					block.setData(this.data);
			}
			
		}else if(this.type != null){
			// data is the format number here: format 1 passes the full type string to the adapter,
			// while format 0 resolves it as a Material name and skips the block when nothing
			// matches; direct has no effect on this branch.
			if(this.data != 0){
				((VersionAdapter) Version.getCurrent().getAdapter()).setBlockString(
					block.getWorld(), block.getX(), block.getY(), block.getZ(), this.type);
				
			}else{
				final Material type = Material.getMaterial(this.type);
				
				if(type != null)
					Version.getCurrent().setBlockAt(block.getLocation(), type, (byte) 0);
			}
		}
		
		// flags
		if(this.flags != null && this.flags.getValue().size() >= 1)
			Version.getCurrent().setLocationFlag(block.getLocation(), this.flags);
	}
	
	public static void write(Block block, BufferedWriteStream stream, ArenaSchematic schematic){
		// Air is skipped entirely, so it costs no bytes and read only ever sees non-air blocks.
		if(BlockUtil.getTypeName(block).equals("AIR"))
			return;
		
		// save block data
		stream.writeSignedInt(Version.getCurrent().getVersionNumber() < 13 ? block.getTypeId() : 1);
		
		// Example: with the cursor at 0, blocks at x=10 then x=12 write deltas 10 and 2; the
		// cursor must be updated after each block so the next delta is relative to it.
		VarInt.writeVarInt(block.getX()-schematic.lastX, stream);
		// y is kept in a single unsigned byte.
		stream.writeUnsignedByte(block.getY());
		VarInt.writeVarInt(block.getZ()-schematic.lastZ, stream);
		
		schematic.lastX = block.getX();
		schematic.lastZ = block.getZ();
		
		// The data byte only exists for pre-1.13 servers, matching the version check in read.
		if(Version.getCurrent().getVersionNumber() < 13)
			stream.writeByte(block.getData());
		
		// save flags
		final CompoundFlag flags = Version.getCurrent().getLocationFlag(block.getLocation());
		
		// A single -1 byte stands in for the flag compound when the block has none.
		if(flags == null || flags.getValue().size() == 0)
			stream.writeByte((byte) -1);
		else
			flags.write(stream);
	}
	
	/**
	 * fileVersion is the schematic's format byte, not the game version.
	 */
	public static ArenaBlock read(BufferedReadStream stream, Version version, ArenaSchematic schematic, int fileVersion) throws Exception{
		final int typeId = stream.readSignedInt();
		
		// Integer.MIN_VALUE is the end marker that writeBlocks appends; null tells the caller the
		// block list is over.
		if(typeId == Integer.MIN_VALUE)
			return null;
		
		final int x, y, z;
		
		// Adding each delta to the shared cursor reverses the encoding in write, e.g. deltas 10
		// then 2 give x=10 then x=12.
		x = (schematic.lastX += VarInt.readVarInt(stream));
		y = stream.readUnsignedByte();
		z = (schematic.lastZ += VarInt.readVarInt(stream));
		
		byte data = 0;
		String type = null;
		
		// For 1.13+ files, only formats 0 and 1 carry a type string here.
		if(version.getVersion() < 13)
			data = stream.readByte();
		else if(fileVersion <= 1){
			type = stream.readString(); // fileVersion also acts as data
			data = (byte) fileVersion;
		}
		
		// flags
		CompoundFlag flags = (CompoundFlag) Value.read(stream);
		
		// older files stored the entity flags directly, wrap them
		if(flags != null && flags.getValue().size() > 0 && fileVersion <= 1){
			final CompoundFlag inner = flags;
			
			flags = new CompoundFlag();
			flags.add(new FlagEntry("entity", inner));
		}
		
		return new ArenaBlock(x, y, z, typeId, data, type, flags, version);
	}
	
	/**
	 * Scans Material's LEGACY_ constants by reflection on every call and returns the first whose
	 * id matches, or null; a reflection failure is printed and also yields null.
	 */
	@Nullable
	private static Material findLegacyMaterial(int typeId){
		try{
			for(Field field:Material.class.getDeclaredFields()){
				if(!field.getName().startsWith("LEGACY_"))
					continue;
				
				final Material material = (Material) field.get(null);
				
				if(material.getId() == typeId)
					return material;
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
}

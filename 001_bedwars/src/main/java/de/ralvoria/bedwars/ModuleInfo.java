/*
 * Registry record for one module; readFrom fills it from a stream in the order id, name,
 * unsigned-short version, checksum.
 */
package de.ralvoria.bedwars;

import java.io.IOException;

public class ModuleInfo {
	
	public short id;
	public String name;
	public int version;
	public long checksum;
	
	public void readFrom(DataInput2 in) throws IOException{
		this.id = in.readShort();
		this.name = in.readString();
		this.version = in.readUnsignedShort();
		this.checksum = in.readLong();
	}

}

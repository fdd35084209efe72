/*
 * Lists the packet types. createPacket returns a new empty packet for each one, and fromName needs
 * an exact, case-sensitive match, so "key" yields null.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum PacketType {

	NONE, KEY;
	
	public Packet createPacket(){
		switch(this){
		case NONE:
			return new NonePacket();
		case KEY:
			return new KeyPacket();
		default:
			return null;
		}
	}
	
	@Nullable
	public static PacketType fromName(String name){
		for(PacketType type:values())
			if(type.name().equals(name))
				return type;
		return null;
	}
	
}

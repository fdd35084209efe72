/*
 * Pairs each rejoin message kind with its class, using the constant's position as its byte id:
 * REJOIN_REQUEST is 0 and REJOIN_REPLY is 1, so reordering the constants changes the ids.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum RejoinMessageType {

	REJOIN_REQUEST (RejoinRequest.class),
	REJOIN_REPLY (RejoinReply.class);

	private final Class<? extends RejoinMessage> entityClass;

	RejoinMessageType(Class<? extends RejoinMessage> entityClass){
		this.entityClass = entityClass;
	}

	public byte getTypeId(){
		return (byte) ordinal();
	}

	public RejoinMessage newHandler(){
		try{
			return entityClass.getConstructor().newInstance();
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	public static @Nullable RejoinMessageType fromId(int id){
		// Ids outside 0 to 1, such as 2 or -1, yield null.
		if(id >= 0 && id < values().length)
			return values()[id];
		return null;
	}
}

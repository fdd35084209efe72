/*
 * Sits in one player's Netty pipeline just before "packet_handler", having found the channel by
 * reflection from the Bukkit player through the server's connection objects. Incoming entity-use
 * packets become interact or attack calls on the manager, while outgoing packets are matched by
 * class and then rewritten, dropped or passed on according to the manager's filters. The
 * awaitingAck flag links a forwarded respawn packet to the next position packet, at which point
 * pending work is flushed. inject sets channel and uninject clears it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.util.ReflectionUtil;
import de.ralvoria.bedwars.versions.NMSClass;
import de.ralvoria.bedwars.versions.Version;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.NoSuchElementException;

@ChannelHandler.Sharable
public class NettyPacketInterceptor extends ChannelDuplexHandler implements PlayerPacketHandler {

	private final PlayerPacketManager manager;
	private Channel channel = null;
	/**
	 * Set when a respawn packet is let through, and cleared by the next outgoing position packet.
	 */
	private boolean awaitingAck = false;
	
	public NettyPacketInterceptor(PlayerPacketManager manager){
		this.manager = manager;
	}
	
	@Override
	public PlayerPacketManager getManager(){
		return manager;
	}
	
	@Override
	public boolean isInjected() {
		// check if player is injected
		if(channel != null && channel.isActive() && channel.pipeline().names().contains(PlayerPacketManager.CHANNEL_NAME))
			return true;
		else
			return false;
	}

	@Override
	public boolean inject() {
		// A second call while already injected returns false without touching the pipeline.
		if(isInjected())
			return false;
		
		try{ // inject
			// Walks from CraftPlayer to its handle, then to the playerConnection field and on to
			// the network manager, all by reflection.
			Object craftPlayer = NMSClass.CraftPlayerClass.cast(manager.getPlayer());
			Object entityPlayer = NMSClass.CraftPlayerClass.getMethod("getHandle").invoke(craftPlayer);
			Object playerConnection = NMSClass.EntityPlayerClass.getDeclaredField("playerConnection").get(entityPlayer);
			Object networkManager = null;
			
			try{
				networkManager = NMSClass.PlayerConnectionClass.getDeclaredField("networkManager").get(playerConnection);
			} catch(NoSuchFieldException e){
				// When no field is named networkManager, the first declared field whose type is
				// exactly NetworkManager is used instead.
				for(Field field : NMSClass.PlayerConnectionClass.getDeclaredFields()){
					if(field.getType() == NMSClass.NetworkManagerClass){
						field.setAccessible(true);
						networkManager = field.get(playerConnection);
						break;
					}
				}
			}
			
			if(networkManager == null)
				throw new NoSuchFieldException("Did a deep search, but couldn't find an instance of NetworkManager.");
			
			String fieldName = "channel";
			
			// 1.8 revisions 1 and 2 use obfuscated names for the channel field
			if(Version.getCurrent().getVersionNumber() == 8){
				switch(Version.getCurrent().getRevision()){
				case 1: fieldName = "i"; break;
				case 2: fieldName = "k"; break;
				default: break;
				}
			}
			
			// Only version 8 revisions 1 and 2 change the name; every other version and revision
			// reads a field named channel.
			final Field fieldNetworkManager = NMSClass.NetworkManagerClass.getDeclaredField(fieldName);
			fieldNetworkManager.setAccessible(true);
			
			channel = (Channel) fieldNetworkManager.get(networkManager);
			
			try{
				// Placed before the server's "packet_handler", so this handler sees inbound
				// packets before it and outbound packets after it.
				channel.pipeline().addBefore("packet_handler", PlayerPacketManager.CHANNEL_NAME, this);
			} catch(IllegalArgumentException e){ // handler already exists
				// A handler already registered under the same name is removed and this instance
				// added in its place.
				channel.pipeline().remove(PlayerPacketManager.CHANNEL_NAME);
				channel.pipeline().addBefore("packet_handler", PlayerPacketManager.CHANNEL_NAME, this);
			}
		} catch(IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException | NoSuchFieldException e){
			e.printStackTrace();
			return false;
		} catch(NoSuchElementException e){
			return false;
		}
		
		return true;
	}

	@Override
	public boolean uninject() {
		if(!isInjected())
			return false;
		
		try{
			// The handler may already be gone by the time remove runs; that case is ignored and
			// the channel is forgotten anyway.
			channel.pipeline().remove(PlayerPacketManager.CHANNEL_NAME);
		} catch(NoSuchElementException e){}
		channel = null;
		return true;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext context, Object packet) throws Exception {		
		try{
			// Only entity-use packets are read here; every inbound packet, matched or not and even
			// after an exception, is passed on by the super call below.
			if(NMSClass.PacketPlayInUseEntityClass.isInstance(packet)){
				final Field entityIdField = NMSClass.PacketPlayInUseEntityClass.getDeclaredField("a");
				entityIdField.setAccessible(true);
				final int entityId = entityIdField.getInt(packet);
				
				final Field actionField = NMSClass.PacketPlayInUseEntityClass.getDeclaredField("action");
				actionField.setAccessible(true);
				
				final Object action = actionField.get(packet);
				// The action enum's name is read reflectively; actions other than INTERACT_AT and
				// ATTACK are ignored.
				final String actionName = (String) action.getClass().getMethod("name").invoke(action);
				
				if(actionName.equals("INTERACT_AT"))
					manager.onInteractAt(entityId);
				else if(actionName.equals("ATTACK"))
					manager.onAttack(entityId);
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		super.channelRead(context, packet);
	}
	
	@Override
	public void write(ChannelHandlerContext context, Object packet, ChannelPromise promise) throws Exception {
		// Set by the branches below; when it ends up true, super.write is never called and the
		// packet is dropped.
		boolean cancel = false;
		final int version = Version.getCurrent().getVersionNumber();
		
		try{
			if(NMSClass.PacketPlayOutUpdateTimeClass.isInstance(packet)){
				final Field fieldTotalWorldTime = NMSClass.PacketPlayOutUpdateTimeClass.getDeclaredField("a");
				fieldTotalWorldTime.setAccessible(true);
				final long totalWorldTime = (long) fieldTotalWorldTime.get(packet);
				
				final Field fieldTime = NMSClass.PacketPlayOutUpdateTimeClass.getDeclaredField("b");
				fieldTime.setAccessible(true);
				final long time = (long) fieldTime.get(packet);
				
				// A null result drops the packet, and a result that differs from the current value
				// is written back into field b before sending.
				final Long newTime = manager.filterTimestamp(totalWorldTime, time);
				
				if(newTime == null)
					cancel = true;
				else if(newTime != time)
					fieldTime.set(packet, newTime);
				
			} else if(NMSClass.PacketPlayOutEntityClass.isInstance(packet)){
				// The int in field a is used as an entity id to find an arena player; for such a
				// player outside EndLobby, field c is set to zero.
				final GamePlayer player = ArenaPlayers.getByEntityId(ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityClass, "a").getInt(packet));
				
				if(player != null && player.getArena().getStatus() != ArenaStatus.EndLobby)
					ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityClass, "c").set(packet, (byte) 0);
				
			} else if(NMSClass.PacketPlayOutEntityTeleportClass.isInstance(packet)){
				final GamePlayer player = ArenaPlayers.getByEntityId(ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityTeleportClass, "a").getInt(packet));
				
				// For arena players outside EndLobby, field c is overwritten: version 9 and later
				// hold it as a double (-20), earlier versions as an int (-640).
				if(player != null && player.getArena().getStatus() != ArenaStatus.EndLobby){
					if(Version.getCurrent().getVersionNumber() >= 9)
						ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityTeleportClass, "c").setDouble(packet, -20);
					else
						ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityTeleportClass, "c").setInt(packet, (int) Math.floor(-640));
				}
				
			} else if(NMSClass.PacketPlayOutUpdateHealthClass.isInstance(packet)){
				final float health = (float) ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutUpdateHealthClass, "a").get(packet);
				final int food = (int) ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutUpdateHealthClass, "b").get(packet);
				final float saturation = (float) ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutUpdateHealthClass, "c").get(packet);
					
				// Health, food and saturation from this packet go to filterMove, and a true result
				// drops the packet.
				cancel = manager.filterMove(health, food, saturation);
					
			} else if(NMSClass.PacketPlayOutEntityMetadataClass.isInstance(packet)){
				final int entityId = (int) ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityMetadataClass, "a").get(packet);
				
				// Only metadata about the player who owns this connection is checked.
				if(entityId == manager.getPlayer().getEntityId()){
					final List objects = (List) ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutEntityMetadataClass, "b").get(packet);
					for(Object object : objects){
						int id = -1;
						Object value = null;
						
						// From version 9 the index sits in an inner object read from field a and
						// the value in b; older entries hold the index in b and the value in c.
						if(version >= 9){
							final Object dataWatcherItem = ReflectionUtil.getDeclaredField(object.getClass(), "a").get(object);
							id = ReflectionUtil.getDeclaredField(dataWatcherItem.getClass(), "a").getInt(dataWatcherItem);
							value = ReflectionUtil.getDeclaredField(object.getClass(), "b").get(object);
						} else{
							id = ReflectionUtil.getDeclaredField(object.getClass(), "b").getInt(object);
							value = ReflectionUtil.getDeclaredField(object.getClass(), "c").get(object);
						}
						
						// Which index is passed to filterHealth depends on the version: 8 from 14
						// on, 7 for 10 to 13, 6 below 10; a later matching entry overwrites the
						// cancel result of an earlier one.
						if(version >= 14){
							if(id == 8)
								cancel = manager.filterHealth((float) value);
						} else if(version >= 10){
							if(id == 7)
								cancel = manager.filterHealth((float) value);
						} else{
							if(id == 6)
								cancel = manager.filterHealth((float) value);
						}
					}
				}
				
			} else if(NMSClass.PacketPlayOutRespawnClass.isInstance(packet)){
				// A respawn that any listener blocks is dropped and leaves awaitingAck unchanged.
				cancel = manager.isBlocked();
				
				if(!cancel)
					awaitingAck = true;
				
			} else if(NMSClass.PacketPlayOutPositionClass.isInstance(packet)){
				// Only the first position packet after a forwarded respawn triggers flushPending.
				if(awaitingAck){
					awaitingAck = false;
					manager.flushPending();
				}
				
			} else if(NMSClass.PacketPlayOutGameStateChangeClass.isInstance(packet)){
				int reason = -1;
				Object reasonHolder = null;
				
				// From version 16 the reason is the int in field b of the object held in m, and
				// the value is in n; earlier versions keep them directly in b and c.
				if(version >= 16){
					final Field fieldReason = ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutGameStateChangeClass, "m");
					reason = ReflectionUtil.getDeclaredField(fieldReason.getType(), "b").getInt(fieldReason.get(packet));
					
					final Field fieldValue = ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutGameStateChangeClass, "n");
					final float value = (float) fieldValue.get(packet);
					
					final Float newValue = manager.filterValue(reason, value);
					
					if(newValue != null){
						if(value != newValue)
							fieldValue.set(packet, newValue);
					} else
						cancel = true;	
				} else{
					final Field fieldReason = ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutGameStateChangeClass, "b");
					reason = (int) fieldReason.get(packet);
					
					final Field fieldValue = ReflectionUtil.getDeclaredField(NMSClass.PacketPlayOutGameStateChangeClass, "c");
					final float value = (float) fieldValue.get(packet);
					
					final Float newValue = manager.filterValue(reason, value);
					
					if(newValue != null){
						if(value != newValue)
							fieldValue.set(packet, newValue);
					} else
						cancel = true;	
				}
			}
		} catch(Exception e){
			// Any reflection error is printed, and the packet is still sent unless a branch had
			// already set cancel.
			e.printStackTrace();
		}
		
		if(!cancel)
			super.write(context, packet, promise);
	}
}

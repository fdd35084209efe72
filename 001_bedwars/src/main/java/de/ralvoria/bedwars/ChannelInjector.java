/*
 * Hooks a player's network connection so registered packet handlers can inspect, and optionally
 * swallow, inbound and outbound packets. inject() gets the channel from the server-version layer
 * and adds this handler just before "packet_handler". eject() schedules the handler's removal and
 * forgets the channel. Reads and writes both look up a handler by the packet's exact class; a true
 * result claims the packet, so it is not passed on.
 */
package de.ralvoria.bedwars;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.NoSuchElementException;

/**
 * Sharable lets Netty accept this same instance being added again, as the retry path in inject
 * does.
 */
@ChannelHandler.Sharable
public class ChannelInjector extends ChannelDuplexHandler implements NetworkInjector {
	
	private final PlayerNetworkHandler owner;
	/**
	 * Stays null until inject has fetched the connection, and is set back to null by every eject
	 * that gets past its first check.
	 */
	private Channel channel = null;
	
	public ChannelInjector(PlayerNetworkHandler owner){
		this.owner = owner;
	}
	
	private boolean isInjected(){
		// A closed channel, or one whose pipeline no longer lists CHANNEL_NAME, counts as not
		// injected, so inject can attach again.
		return this.channel != null && this.channel.isActive() && this.channel.pipeline().names().contains(CHANNEL_NAME);
	}
	
	@Override
	public boolean inject(){
		if(this.isInjected())
			return false;
		
		try{
			this.channel = (Channel) ServerVersion.getNmsExt().getConnectionChannel(this.owner.getPlayer());
			
			try{
				this.channel.pipeline().addBefore("packet_handler", CHANNEL_NAME, this);
			}catch(IllegalArgumentException e){
				this.channel.pipeline().remove(CHANNEL_NAME);
				this.channel.pipeline().addBefore("packet_handler", CHANNEL_NAME, this);
			}
		}catch(NoSuchElementException e1){
			return false;
		}catch(Exception e1){
			e1.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean eject(){
		if(!this.isInjected())
			return false;
		
		try{
			final ChannelPipeline channelPipeline = this.channel.pipeline();
			final ChannelHandlerContext handlerContext = channelPipeline.context(CHANNEL_NAME);
			
			if(handlerContext == null)
				return false;
			
			// Removal runs on the channel's own event loop. The isRemoved check and the catch
			// cover the handler having gone in the meantime.
			handlerContext.executor().execute(() -> {
				try{
					if(!handlerContext.isRemoved())
						channelPipeline.remove(handlerContext.handler());
				}catch(NoSuchElementException e){
					// already deleted
				}
			});
			
			return true;
		}catch(Exception e1){
			e1.printStackTrace();
		}finally{
			// The channel is cleared even when scheduling throws, so isInjected reports false
			// afterwards.
			this.channel = null;
		}
		
		return false;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext channel, Object packet) throws Exception{
		boolean claimPacket = false;
		
		try{
			final PacketHandler packetHandler = PacketHandler.PacketHandlers.getReadHandler(packet.getClass());
			
			if(packetHandler != null)
				claimPacket = packetHandler.handle(packet, this.owner);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The packet is forwarded unless a handler returned true; a handler that throws still
			// lets the packet through.
			if(!claimPacket)
				super.channelRead(channel, packet);
		}
	}
	
    @Override
	public void write(ChannelHandlerContext channel, final Object packet, ChannelPromise promise) throws Exception{
    	boolean claimPacket = false;
    	
    	try{
    		final PacketHandler packetHandler = PacketHandler.PacketHandlers.getWriteHandler(packet.getClass());
    		
    		if(packetHandler != null)
    			claimPacket = packetHandler.handle(packet, this.owner);
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if(!claimPacket)
    			super.write(channel, packet, promise);
    	}
    }

}

/*
 * Netty duplex handler placed into one player's channel, just before "packet_handler", under
 * HANDLER_NAME. Every inbound read and outbound write is looked up in the handler registry by its
 * exact class. The matching handler runs on the Netty thread. The message goes on down the
 * pipeline unless that handler returns true. Exceptions are printed and the message is still
 * passed on.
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
 * Marked sharable so this same instance can be removed and added again in inject; Netty refuses to
 * re-add a non-sharable handler.
 */
@ChannelHandler.Sharable
public class NettyPacketInjector extends ChannelDuplexHandler implements PacketInjector {

	private final PlayerPacketHandler owner;
	/**
	 * Set by inject and cleared by every eject call that gets past the injected check.
	 */
	private Channel channel = null;

	public NettyPacketInjector(PlayerPacketHandler owner) {
		this.owner = owner;
	}

	/**
	 * Injected means the channel is live and its pipeline still holds a handler under
	 * HANDLER_NAME.
	 */
	private boolean isInjected() {
		return this.channel != null && this.channel.isActive() && this.channel.pipeline().names().contains(HANDLER_NAME);
	}

	@Override
	public boolean inject() {
		if (isInjected())
			return false;

		try {
			this.channel = (Channel) VersionAdapter.getHandler().getChannel(this.owner.getPlayer());

			try {
				// addBefore throws IllegalArgumentException when the name is already taken, for
				// example a leftover handler from an earlier injection. That handler is removed by
				// name and this one added in its place.
				this.channel.pipeline().addBefore("packet_handler", HANDLER_NAME, this);
			} catch (IllegalArgumentException ignored) {
				this.channel.pipeline().remove(HANDLER_NAME);
				this.channel.pipeline().addBefore("packet_handler", HANDLER_NAME, this);
			}
		} catch (NoSuchElementException ignored) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean eject() {
		if (!isInjected())
			return false;

		try {
			final ChannelPipeline pipeline = this.channel.pipeline();
			final ChannelHandlerContext ctx = pipeline.context(HANDLER_NAME);

			if (ctx == null)
				return false;

			// Removal is scheduled on the channel's event loop; isRemoved guards against the
			// handler having been removed before the task runs.
			ctx.executor().execute(() -> {
				try {
					if (!ctx.isRemoved())
						pipeline.remove(ctx.handler());
				} catch (NoSuchElementException ignored) {}
			});

			// True means removal was scheduled, not that it has completed.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path past the injected check, including the null-context return, so a
			// later inject looks the channel up fresh.
			this.channel = null;
		}

		return false;
	}

	@Override
	public void channelRead(ChannelHandlerContext context, Object msg) throws Exception {
		boolean handled = false;

		try {
			// inbound packets
			final PacketHandler handler = PacketHandler.PacketHandlerRegistry.getInbound(msg.getClass());

			if (handler != null)
				handled = handler.handle(msg, this.owner);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Forwarding in finally means a throwing handler cannot drop the message.
			if (!handled)
				super.channelRead(context, msg);
		}
	}

	@Override
	public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
		boolean handled = false;

		try {
			// outbound packets
			final PacketHandler handler = PacketHandler.PacketHandlerRegistry.getOutbound(msg.getClass());

			if (handler != null)
				handled = handler.handle(msg, this.owner);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// As with reads, only a handler returning true keeps the write from going further.
			if (!handled)
				super.write(context, msg, promise);
		}
	}

}

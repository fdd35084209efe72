/*
 * Pooled, mutable description of one message: its source, placeholders and prefix, colorize and
 * localized flags. fromMessages and fromString take an instance from a shared pool. render and
 * done pass it to BedwarsUtil.messageRegistry, and free returns it to the pool. A null source type
 * marks a freed instance. Callers must not touch a builder after done, since the pool hands it out
 * again.
 */
package de.ralvoria.bedwars.message;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ObjectPool;
import de.ralvoria.bedwars.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;

public class MessageBuilder implements ObjectPool.Poolable {

	private static ObjectPool<MessageBuilder> pool = new MessageBuilderPool();

	// source
	private MessageSource source = new MessageSource();

	// helping attributes
	private Map<String,String> placeholders = new HashMap<>(4);

	// flags
	private boolean prefix = false;
	private boolean colorize = true;
	private boolean localized = true;

	private MessageBuilder() {}

	@Override
	public void reset() {
		// Restores the field defaults; clearing the source type is what isFreed checks.
		this.placeholders.clear();
		this.prefix = false;
		this.colorize = true;
		this.localized = true;
		this.source.setType(null);
		this.source.setMessages(null);
		this.source.setText(null);
	}

	// setting placeholders
	public MessageBuilder placeholder(String key, String value) {
		// A null value is stored as the literal text "null" rather than dropped.
		this.placeholders.put(key, (value != null) ? value : "null");
		return this;
	}

	public MessageBuilder placeholder(String key, Object value) {
		// value must be non-null here, because toString is called on it directly.
		return placeholder(key, value.toString());
	}

	// getters and setters
	public boolean hasPrefix() {
		return this.prefix;
	}

	public boolean isColorized() {
		return this.colorize;
	}

	public boolean isLocalized() {
		return this.localized;
	}

	public MessageBuilder withPrefix() {
		this.prefix = true;
		return this;
	}

	// render utility
	public boolean isFreed() {
		return source.getType() == null;
	}

	/**
	 * Returns false for an already freed builder, so the same instance is never released into the
	 * pool twice.
	 */
	public boolean free() {
		if(isFreed())
			return false;

		pool.release(this);
		return true;
	}

	@Nullable
	public String done(@Nullable CommandSender sender) {
		return render(sender, true);
	}

	@Nullable
	public String render(@Nullable CommandSender sender, boolean freeAfter) {
		if(isFreed())
			throw new IllegalStateException("Instance is already freed");

		String result = null;

		// render
		try {
			result = BedwarsUtil.messageRegistry.render(sender, this);
		}catch(Error t) {
			t.printStackTrace();
		}catch(Exception e) {
			e.printStackTrace();
		}

		if(freeAfter)
			free();

		return result;
	}

	// creation
	// from messages
	public static MessageBuilder fromMessages(Message msg) {
		Preconditions.checkNotNull(msg);

		final MessageBuilder builder = pool.acquire();

		builder.source.setType(MessageSource.SourceType.CONFIG);
		builder.source.setMessages(msg);
		// The prefix default depends on whether the config lists this message; withPrefix can
		// still force it on.
		builder.prefix = ConfigValue.messages_with_prefix.contains(msg);

		return builder;
	}

	@Nullable
	public static MessageBuilder fromString(String text) {
		Preconditions.checkNotNull(text);

		final MessageBuilder builder = pool.acquire();

		builder.source.setType(MessageSource.SourceType.STRING);
		builder.source.setText(text);

		return builder;
	}

	// getters only
	public MessageSource getSource() {
		return source;
	}

	/**
	 * Returns the live map, which renderers read directly.
	 */
	public Map<String, String> getPlaceholders() {
		return placeholders;
	}

	// pool
	private static class MessageBuilderPool extends ObjectPool<MessageBuilder> {

		public MessageBuilderPool() {
			super(8);
		}

		@Override
		public MessageBuilder create() {
			return new MessageBuilder();
		}

	}

}

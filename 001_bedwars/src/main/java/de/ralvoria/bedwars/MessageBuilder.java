/*
 * Builds one message from one of three sources: a known message constant, a message key with
 * default text, or a literal template string. It collects placeholder values and renders the
 * result through the message processor and any registered placeholder hooks. Builders come from a
 * shared pool: a factory method acquires one and fills its State, and fluent calls add
 * placeholders, a prefix or a player. A done or send call then renders the text and, by default,
 * returns the builder to the pool. Once freed its source is null, and a further done call throws.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.message.MessageAPI;
import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageBuilder implements Message, ObjectPool.Upcycleable {

	private static final ObjectPool<MessageBuilder> pool = new ObjectPool<MessageBuilder>(8) {

		@Override
		public MessageBuilder createInstance(){
			return new MessageBuilder(true);
		}
	};

	/**
	 * False only for copies made by cloneNonUpcyable; free refuses to release those, so they are
	 * never put into the pool.
	 */
	private final boolean pooled;

	private final State state = new State();

	@Getter
	private Map<String, String> placeholders = new HashMap<>(4);

	private boolean prefixed = false;

	private Player player;

	private MessageBuilder(boolean pooled){
		this.pooled = pooled;
	}

	/**
	 * Clears every field back to the empty state; setting source to null is what makes isFreed
	 * report true.
	 */
	@Override
	public void reset(){
		this.placeholders.clear();
		this.prefixed = false;
		this.player = null;
		this.state.source = null;
		this.state.configMessage = null;
		this.state.text = null;
		this.state.defaultText = null;
	}

	/**
	 * For both config sources the template found for the locale wins, else the fallback text; a
	 * literal string is returned unparsed, so its placeholders and references stay as written.
	 */
	@Override
	public String getRawMessage(@Nullable String locale){

		switch(this.state.source){
			case CONFIG: {
				final MessageTemplate template = this.resolve(locale);
				return template != null ? template.getRaw() : this.getFallbackText();
			}

			case CUSTOM_CONFIG: {
				final MessageTemplate template = this.resolve(locale);
				return template != null ? template.getRaw() : this.getFallbackText();
			}

			case STRING:
				return this.state.text;

			default:
				return null;
		}
	}

	/**
	 * A constant is looked up by key and a custom entry by the key held in text. A literal string
	 * is parsed against the shared store and, when a locale is given, that locale's mapping for
	 * references.
	 */
	@Nullable
	MessageTemplate resolve(@Nullable String locale){
		switch(this.state.source){
			case CONFIG:
				return de.ralvoria.bedwars.Message.getStore().findMessageByKey(locale, this.state.configMessage);
			case CUSTOM_CONFIG:
				return de.ralvoria.bedwars.Message.getStore().findMessage(locale, this.state.text);
			case STRING:
				return MessageTemplateParser.parse(
					this.state.text, de.ralvoria.bedwars.Message.getStore(), locale != null ? de.ralvoria.bedwars.Message.getStore().findLocaleMapping(locale) : null);
			default:
				return null;
		}
	}

	/**
	 * Text used when resolve finds nothing: a constant becomes its id in reference form, so an id
	 * abc gives %abc%, while a custom entry gives its default text.
	 */
	@Nullable
	String getFallbackText(){
		switch(this.state.source){
			case CONFIG:
				return "%" + this.state.configMessage.getId() + "%";
			case CUSTOM_CONFIG:
				return this.state.defaultText;
			case STRING:
				return this.state.text;
			default:
				return null;
		}
	}

	/**
	 * Describes the input in template syntax: both config sources become %key%, so a custom key
	 * my_key reads %my_key%, while a literal string comes back as given.
	 */
	@Override
	public String getInputString(){
		switch(this.state.source){
			case CONFIG:
				return "%" + this.state.configMessage.getId() + "%";
			case CUSTOM_CONFIG:
				return "%" + this.state.text + "%";
			case STRING:
				return this.state.text;
			default:
				return null;
		}
	}

	@Override
	@Nullable
	public String getDefaultString(){
		switch(this.state.source){
			case CONFIG:
			case CUSTOM_CONFIG:
				return this.state.defaultText;
			default:
				break;
		}

		return null;
	}

	/**
	 * A null value is stored as the text null rather than left out, so the placeholder renders as
	 * that word instead of staying as {key}.
	 */
	public MessageBuilder putPlaceholder(String key, String value){
		this.placeholders.put(key, value != null ? value : "null");
		return this;
	}

	public MessageBuilder putPlaceholderValue(String key, Object value){
		return this.putPlaceholder(key, value.toString());
	}

	@Override
	@Nullable
	public String getPlaceholder(String key){
		return this.placeholders.get(key);
	}

	@Override
	public void clearPlaceholders(){
		this.placeholders.clear();
	}

	public boolean isPrefixed(){
		return this.prefixed;
	}

	public MessageBuilder withPrefix(){
		this.prefixed = true;
		return this;
	}

	public MessageBuilder withPlayer(Player player){
		this.player = player;
		return this;
	}

	@Override
	public boolean isFreed(){
		return this.state.source == null;
	}

	/**
	 * Copies all state into a new builder outside the pool; free on it returns false and leaves it
	 * usable.
	 */
	@Override
	public Message cloneNonUpcyable(){
		final MessageBuilder builder = new MessageBuilder(false);

		builder.state.source = this.state.source;
		builder.state.configMessage = this.state.configMessage;
		builder.state.text = this.state.text;
		builder.state.defaultText = this.state.defaultText;
		builder.placeholders.putAll(this.placeholders);
		builder.prefixed = this.prefixed;
		builder.player = this.player;
		return builder;
	}

	/**
	 * Copies all state into a builder taken from the pool, so the copy must be freed or rendered
	 * with freeAfter like any factory result.
	 */
	@Override
	public Message clone(){
		final MessageBuilder builder = pool.acquire();

		builder.state.source = this.state.source;
		builder.state.configMessage = this.state.configMessage;
		builder.state.text = this.state.text;
		builder.state.defaultText = this.state.defaultText;
		builder.placeholders.putAll(this.placeholders);
		builder.prefixed = this.prefixed;
		builder.player = this.player;
		return builder;
	}

	@Override
	public boolean free(){
		if(this.isFreed() || !this.pooled)
			return false;

		pool.release(this);
		return true;
	}

	@Override
	public void send(CommandSender sender, boolean freeAfter){
		this.sendLines(sender::sendMessage, sender, freeAfter);
	}

	@Override
	public void send(CommandSenderWrapper sender, boolean freeAfter){
		this.sendLines(sender::sendMessage, sender.getCommandSender(), freeAfter);
	}

	@Override
	public void send(RemotePlayer player, boolean freeAfter){
		this.sendLines(player::sendMessage, null, freeAfter);
	}

	/**
	 * Renders first, which may free this instance, then splits the finished text at line breaks
	 * and sends each non-blank piece; an empty result sends nothing and a null result throws.
	 */
	private void sendLines(Consumer<String> line, @Nullable CommandSender sender, boolean freeAfter){
		final String text = this.done(sender, freeAfter);

		if(text == null)
			throw new RuntimeException("Computed message shouldn't be null");

		if(text.isEmpty())
			return;

		for(String part : NumberFormatter.splitNewlines(text)){
			if(part.trim().isEmpty())
				continue;

			line.accept(part);
		}
	}

	@Override
	public String done(@Nullable CommandSenderWrapper sender){
		return this.done(sender != null ? sender.getCommandSender() : null);
	}

	@Override
	public String done(@Nullable CommandSenderWrapper sender, boolean freeAfter){
		return this.done(sender != null ? sender.getCommandSender() : null, freeAfter);
	}

	@Override
	public String done(@Nullable RemotePlayer player){
		return this.done((CommandSender) null);
	}

	@Override
	public String done(@Nullable RemotePlayer player, boolean freeAfter){
		return this.done((CommandSender) null, freeAfter);
	}

	@Override
	public String done(@Nullable CommandSender sender){
		return this.done(sender, true);
	}

	@Override
	public String done(@Nullable CommandSender sender, boolean freeAfter){
		if(this.isFreed())
			throw new IllegalStateException("Instance is already freed");

		// compute message
		String done = "ERROR";

		// Any failure is printed and the text stays ERROR, so callers still get a non-null string.
		try{
			// True only when a sender exists, the config requires a permission for per-user
			// language, and the sender lacks that permission; with no sender it is always false.
			final boolean readExtra = (sender != null)
				&& Config2.language_per_user_requires_permission
				&& !Permissions.LANGUAGE_PER_USER.has(sender);

			done = MessageAPI.get().getProcessor().process(sender, this, readExtra);
		}catch(Throwable t){
			t.printStackTrace();
		}

		// A player set with withPlayer takes precedence; otherwise the sender is used when it is a
		// player, and with neither the hooks are skipped.
		Player player = this.player;

		if(player == null && sender instanceof Player)
			player = (Player) sender;

		// replace placeholders
		if(player != null){
			try{
				// Each hook gets the previous hook's output; if one throws, the rest are skipped
				// but replacements already made are kept.
				for(AbstractPlaceholderHook hook : ServiceRegistry.instance.getAll(AbstractPlaceholderHook.class))
					done = hook.replacePlaceholders(player, done);
			}catch(Exception e){
				MBedwars.instance.getLogger().log(Level.SEVERE, "THIS ERROR IS NOT CAUSED BY MBEDWARS", e);
			}
		}

		// finish
		if(freeAfter)
			this.free();

		return done;
	}

	/**
	 * Renders for an explicit locale instead of a sender: the raw text is picked for that locale,
	 * and placeholder hooks are not run even when a player is set.
	 */
	@Override
	public String done(String locale, boolean freeAfter){
		Validate.notNull(locale, "locale");

		if(this.isFreed())
			throw new IllegalStateException("Instance is already freed");

		// compute message
		String done = "ERROR";

		try{
			done = MessageAPI.get().getProcessor().process(this.getRawMessage(locale), this, locale);
		}catch(Throwable t){
			t.printStackTrace();
		}

		// finish
		if(freeAfter)
			this.free();

		return done;
	}

	@Override
	public Message placeholder(String key, Object value){
		return this.putPlaceholderValue(key, value);
	}

	@Override
	public Message placeholder(String key, String value){
		return this.putPlaceholder(key, value);
	}

	/**
	 * The prefix flag comes from whether the constant is listed in the prefixed-messages setting;
	 * defaultText stays null.
	 */
	public static MessageBuilder ofConfig(de.ralvoria.bedwars.Message message){
		Validate.notNull(message, "message");

		final MessageBuilder builder = pool.acquire();
		builder.state.source = State.Source.CONFIG;
		builder.state.configMessage = message;
		builder.prefixed = Config2.messages_with_prefix.contains(message);

		return builder;
	}

	/**
	 * A key naming a known constant is handed to ofConfig, which does not use defText; any other
	 * key becomes a custom entry with the key in text and defText as its fallback.
	 */
	public static MessageBuilder ofKeyOrDefault(String messageKey, String defText){
		Validate.notNull(messageKey, "messageKey");
		Validate.notNull(defText, "defValue");

		final de.ralvoria.bedwars.Message message = de.ralvoria.bedwars.Message.getById(messageKey);

		if(message != null)
			return ofConfig(message);

		final MessageBuilder builder = pool.acquire();
		builder.state.source = State.Source.CUSTOM_CONFIG;
		builder.state.text = messageKey;
		builder.state.defaultText = defText;
		return builder;
	}

	public static MessageBuilder ofString(String text){
		Validate.notNull(text, "message");

		final MessageBuilder builder = pool.acquire();
		builder.state.source = State.Source.STRING;
		builder.state.text = text;
		return builder;
	}

	/**
	 * Joins with the two-character sequence backslash-n, the same line-break marker MessageStore
	 * writes in place of real newlines, so lines a and b become a\nb with a literal backslash.
	 */
	public static MessageBuilder ofLines(List<String> lines){
		return ofString(String.join("\\n", lines));
	}

	/**
	 * Source-dependent input: CONFIG uses configMessage, CUSTOM_CONFIG uses text as the lookup key
	 * plus defaultText, and STRING uses text as the template; a null source marks a freed builder.
	 */
	static class State {

		public enum Source {
			STRING,
			CONFIG, CUSTOM_CONFIG
		}

		Source source;
		de.ralvoria.bedwars.Message configMessage;
		String text;
		String defaultText;

		private State(){}
	}
}

/*
 * Builds one message from one of three sources (a built-in message key, a custom id with a default
 * text, or a literal string), collects {key} placeholders and flags, and renders it through the
 * processor returned by MessageAPI, then through any PlaceholderAPI hooks. Builders from the
 * static of* factories and from clone come from a shared pool; done and send render the text and,
 * when asked, hand the builder back. isFreed reports true once the source type is null, as reset
 * sets it, and done refuses to run on such an instance. send splits the rendered text at each
 * two-character backslash-n sequence and passes on every non-blank line.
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

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageBuilder implements Message, ObjectPool.Upcycleable {

	/**
	 * Builders created here are marked pooled, which is the only case in which free hands an
	 * instance back.
	 */
	private static ObjectPool<MessageBuilder> POOL = new ObjectPool<MessageBuilder>(8) {
		@Override
		public MessageBuilder create(){
			return createBuilder();
		}

		public MessageBuilder createBuilder(){
			return new MessageBuilder(true);
		}

	};

	/**
	 * False only for copies made by cloneNonUpcyable; free on those returns false and leaves the
	 * pool untouched.
	 */
	private final boolean pooled;
	/**
	 * The source type selects which value fields matter; a null type marks the builder as freed.
	 */
	private RawMessage source = new RawMessage();
	private Map<String, String> placeholders = new HashMap<>(4);
	private boolean withPrefix = false;
	private boolean colorize = true;
	/**
	 * When true, the processor replaces %id% keys in the text before the prefix and the {key}
	 * placeholders are applied.
	 */
	private boolean resolveKeys = true;
	/**
	 * The player whose PlaceholderAPI placeholders are filled in; when null, the receiving player.
	 */
	private @Nullable Player player;

	private MessageBuilder(boolean pooled){
		this.pooled = pooled;
	}

	@Override
	public void reset(){
		placeholders.clear();
		withPrefix = false;
		colorize = true;
		resolveKeys = true;
		player = null;
		source.setType(null);
		source.setVal_config(null);
		source.setVal_string(null);
		source.setVal_defString(null);
	}

	@Override
	public String getRawMessage(final String language) {
		// A null type, as on a freed builder, makes this enum switch throw NullPointerException.
		// For the two config types, a missing template falls back to getFallbackText, e.g. "%id%"
		// for a built-in key.
		switch (source.getType()) {
			case STRING:
				return source.getVal_string();
			case CONFIG:
			case CUSTOM_CONFIG: {
				final MessageTemplate template = resolve(language);

				return template != null ? template.getRaw() : getFallbackText();
			}
		}

		return null;
	}

	/**
	 * The template of a CONFIG or CUSTOM_CONFIG message for the locale (null: the default
	 * language); a STRING message is parsed on every call.
	 */
	@Nullable MessageTemplate resolve(@Nullable String locale){
		final LocalizedMessageStore store = de.ralvoria.bedwars.Message.getStore();

		switch (source.getType()) {
			case CONFIG:
				return store.findMessageByKey(locale, source.getVal_config());
			case CUSTOM_CONFIG:
				return store.findMessage(locale, source.getVal_string());
			case STRING:
				return MessageTemplateParser.parse(source.getVal_string(), store, locale != null ? store.findLocaleMapping(locale) : null);
		}

		return null;
	}

	/**
	 * The text used when no template exists: "%id%" for a built-in message, the default text for a
	 * custom one, the text itself for a STRING message.
	 */
	@Nullable String getFallbackText(){
		switch (source.getType()) {
			case CONFIG:
				return "%" + source.getVal_config().getId() + "%";
			case CUSTOM_CONFIG:
				return source.getVal_defString();
			case STRING:
				return source.getVal_string();
		}

		return null;
	}

	@Override
	public String getInputString() {
		switch (source.getType()) {
			case STRING:
				return source.getVal_string();
			case CONFIG:
				return "%" + source.getVal_config().name() + "%";
			case CUSTOM_CONFIG:
				return "%" + source.getVal_string() + "%";
		}

		return null;
	}

	@Override
	public @Nullable String getDefaultString(){
		switch (source.getType()) {
			case CONFIG:
			case CUSTOM_CONFIG:
				return source.getVal_defString();
		}

		return null;
	}

	/**
	 * A null value is stored as the text "null"; setting the same key again overwrites the earlier
	 * value.
	 */
	public MessageBuilder setPlaceholder(final String key, final String value){
		placeholders.put(key, value != null ? value : "null");
		return this;
	}

	/**
	 * The value must be non-null, since it is converted with toString before it is stored.
	 */
	public MessageBuilder setPlaceholder(final String key, final Object value){
		return setPlaceholder(key, value.toString());
	}

	@Override
	public @Nullable String getPlaceholder(String key){
		return placeholders.get(key);
	}

	@Override
	public void clearPlaceholders(){
		placeholders.clear();
	}

	public boolean getWithPrefix(){
		return withPrefix;
	}

	public boolean isPrefixed(){
		return withPrefix;
	}

	public boolean getColorize(){
		return colorize;
	}

	public boolean getResolveKeys(){
		return resolveKeys;
	}

	/**
	 * Fills in the PlaceholderAPI placeholders of this player instead of those of the receiver,
	 * e.g. for a join message that is sent to everyone in the arena.
	 */
	public MessageBuilder forPlayer(final @Nullable Player player){
		this.player = player;
		return this;
	}

	public MessageBuilder enablePrefix(){
		withPrefix = true;
		return this;
	}

	@Override
	public boolean isFreed(){
		return source.getType() == null;
	}

	@Override
	public Message cloneNonUpcyable() {
		final MessageBuilder t = new MessageBuilder(false);

		t.source.setType(source.getType());
		t.source.setVal_config(source.getVal_config());
		t.source.setVal_string(source.getVal_string());
		t.source.setVal_defString(source.getVal_defString());
		t.placeholders.putAll(placeholders);
		t.withPrefix = withPrefix;
		t.colorize = colorize;
		t.resolveKeys = resolveKeys;
		t.player = player;

		return t;
	}

	@Override
	public Message clone() {
		final MessageBuilder t = POOL.acquire();

		t.source.setType(source.getType());
		t.source.setVal_config(source.getVal_config());
		t.source.setVal_string(source.getVal_string());
		t.source.setVal_defString(source.getVal_defString());
		t.placeholders.putAll(placeholders);
		t.withPrefix = withPrefix;
		t.colorize = colorize;
		t.resolveKeys = resolveKeys;
		t.player = player;

		return t;
	}

	@Override
	public boolean free(){
		if(isFreed() || !pooled)
			return false;

		POOL.release(this);
		return true;
	}

	// implementation
	@Override
	public void send(final CommandSender sender, final boolean free){
		sendLines(sender::sendMessage, sender, free);
	}

	@Override
	public void send(final CommandSenderWrapper sender, final boolean free){
		sendLines(sender::sendMessage, sender.getCommandSender(), free);
	}

	@Override
	public void send(final RemotePlayer sender, final boolean free){
		// A RemotePlayer has no CommandSender, so rendering runs with a null sender; the
		// PlaceholderAPI pass then runs only if forPlayer set a player.
		sendLines(sender::sendMessage, null, free);
	}

	/**
	 * When processing threw in done, msg stays null and this raises. An empty text sends nothing.
	 * The regex matches the two characters backslash and n, so "A\nB" written that way sends "A"
	 * and "B", and lines holding only whitespace are dropped.
	 */
	private void sendLines(Consumer<String> consumer, final @Nullable CommandSender sender, final boolean free) {
		final String msg = done(sender, free);

		if (msg == null)
			throw new RuntimeException("Computed message shouldn't be null");

		if (msg.isEmpty())
			return;

		for(final String l:msg.split("\\\\n")) {
			if (!l.trim().isEmpty())
				consumer.accept(l);
		}
	}

	@Override
	public @Nullable String done(final @Nullable CommandSenderWrapper player){
		return done(player != null ? player.getCommandSender() : null, true);
	}

	@Override
	public @Nullable String done(final @Nullable CommandSenderWrapper player, final boolean free){
		return done(player != null ? player.getCommandSender() : null, free);
	}

	@Override
	public @Nullable String done(final @Nullable RemotePlayer player){
		return done((CommandSender) null, true);
	}

	@Override
	public @Nullable String done(final @Nullable RemotePlayer player, final boolean free){
		return done((CommandSender) null, free);
	}

	/**
	 * The text without a receiver: in the default language, with no PlaceholderAPI pass.
	 */
	public @Nullable String done(){
		return done((CommandSender) null, true);
	}

	public @Nullable String done(final boolean free){
		return done((CommandSender) null, free);
	}

	@Override
	public @Nullable String done(final @Nullable CommandSender sender){
		return done(sender, true);
	}

	@Override
	public @Nullable String done(final @Nullable CommandSender sender, final boolean free) {
		if (isFreed())
			throw new IllegalStateException("Instance is already freed");

		String msg = null;

		try {
			// The third argument is true only when a sender exists, per-user languages require a
			// permission, and the sender lacks that permission.
			msg = MessageAPI.get().getProcessor().process(
					sender,
					this,
					sender != null && Config2.language_per_user_requires_permission && !Permissions.LANGUAGE_PER_USER.has(sender)
				);
		}catch (final Error error){
			error.printStackTrace();
		}catch (final Exception e){
			e.printStackTrace();
		}

		// PlaceholderHandler
		final Player placeholderPlayer = player != null ? player : (sender instanceof Player ? (Player) sender : null);

		if (placeholderPlayer != null) {
			try {
				for (final AbstractPlaceholderHook hook : ServiceRegistry.hookManager.getHooksOfType(AbstractPlaceholderHook.class))
					msg = hook.replacePlaceholders(placeholderPlayer, msg);

			}catch (final Exception e){
				MBedwars.instance.getLogger().log(Level.SEVERE, "THIS ERROR IS NOT CAUSED BY MBEDWARS", e);
			}
		}

		if (free)
			free();

		return msg;
	}

	@Override
	public @Nullable String done(final String locale, final boolean free) {
		Validate.notNull(locale, "locale");

		if (isFreed())
			throw new IllegalStateException("Instance is already freed");

		String msg = null;

		try {
			// Rendered for the given locale: no sender, so no permission check and no
			// PlaceholderAPI pass.
			msg = MessageAPI.get().getProcessor().process(getRawMessage(locale), this, locale);
		}catch (final Error error){
			error.printStackTrace();
		}catch (final Exception e){
			e.printStackTrace();
		}

		if (free)
			free();

		return msg;
	}

	// static
	public static MessageBuilder ofConfig(final de.ralvoria.bedwars.Message message){
		Validate.notNull(message, "message");

		final MessageBuilder builder = POOL.acquire();
		builder.source.setType(RawMessage.RawMessageType.CONFIG);
		builder.source.setVal_config(message);
		builder.withPrefix = Config2.messages_with_prefix.contains(message);

		return builder;
	}

	/**
	 * An id matching a built-in key yields a CONFIG builder, and defaultValue is then dropped.
	 */
	public static MessageBuilder ofCustomConfig(final String message, final String defaultValue){
		Validate.notNull(message, "messageKey");
		Validate.notNull(defaultValue, "defValue");

		final de.ralvoria.bedwars.Message key = de.ralvoria.bedwars.Message.getById(message);

		// convert to appropriate message builder if possible
		if (key != null)
			return ofConfig(key);

		final MessageBuilder builder = POOL.acquire();
		builder.source.setType(RawMessage.RawMessageType.CUSTOM_CONFIG);
		builder.source.setVal_string(message);
		builder.source.setVal_defString(defaultValue);

		return builder;
	}

	public static MessageBuilder ofString(final String message){
		Validate.notNull(message, "message");

		final MessageBuilder builder = POOL.acquire();
		builder.source.setType(RawMessage.RawMessageType.STRING);
		builder.source.setVal_string(message);

		return builder;
	}

	public static MessageBuilder ofLines(final List<String> lines){
		// Joined with the two characters backslash and n, the form in which sendLines splits them.
		return ofString(String.join("\\n", lines));
	}

	/**
	 * The live map is returned; the processor reads placeholders from it during rendering.
	 */
	public Map<String, String> getPlaceholders(){
		return placeholders;
	}

	@Override
	public Message placeholder(String key, Object value) {
		return setPlaceholder(key, value);
	}

	@Override
	public Message placeholder(String key, String value) {
		return setPlaceholder(key, value);
	}
}

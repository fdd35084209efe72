/*
 * Holds message bundles keyed by lowercased locale string, plus a default and a fallback bundle,
 * and resolves message ids through a fixed chain: the requested locale (or another locale of the
 * same language), then the default bundle, the fallback bundle, each registered default mapping,
 * and finally a caller-supplied fallback. getMessage, lookup and lookupKey all go through
 * lookupWithFallbacks. translatePlaceholders scans free text for %id% tokens and sends each valid
 * id through the same chain. Keys are stored as Locale.toString() lowercased, and string locales
 * are lowercased before matching, so "en_US" and "en_us" reach the same bundle.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.message.DefaultMessageMappings;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizedMessageStore {

    /**
     * Keys are Locale.toString() lowercased, e.g. Locale.US is stored under "en_us".
     */
    private final Map<String, MessageBundle> messagesByLocale = new HashMap<>();
    /**
     * Second step of every lookup, and the bundle translatePlaceholders uses when its locale has
     * no exact entry.
     */
    private MessageBundle defaultMessages = new MessageBundle();
    /**
     * Third step of every lookup, consulted only after the locale and default bundles both miss.
     */
    private MessageBundle fallbackMessages = new MessageBundle();
    private boolean enabled = true;

    /**
     * A second put for the same lowercased locale replaces the earlier bundle; with makeDefault
     * the same instance also becomes the default, so edits to it show in both roles.
     */
    public void putLocale(final Locale locale, final MessageBundle messages, final boolean makeDefault){
        messagesByLocale.put(locale.toString().toLowerCase(), messages);

        if(makeDefault)
            defaultMessages = messages;
    }

    public @Nullable MessageBundle getLocaleMessages(final Locale locale) {
        return messagesByLocale.get(locale.toString().toLowerCase());
    }

    /**
     * The default and fallback bundles are emptied in place rather than replaced, so references
     * obtained from getDefaultMessages or getFallbackMessages see the emptying too.
     */
    public void clear(){
        messagesByLocale.clear();
        defaultMessages.clear();
        fallbackMessages.clear();
    }

    public boolean removeLocale(final Locale locale){
        return messagesByLocale.remove(locale.toString().toLowerCase()) != null;
    }

    public boolean hasLocale(final Locale locale){
        return messagesByLocale.containsKey(locale.toString().toLowerCase());
    }

    /** Returns "%id%" if nothing found */
    public String getMessage(final @Nullable String locale, final String id){
        return lookup(locale, id, "%" + id + "%");
    }

    /**
     * Returns the fallback if nothing found
     */
    public @Nullable String lookup(final @Nullable String locale, final String id, final @Nullable String fallback) {
        // A null locale skips the locale bundles entirely, so the chain starts at the default
        // bundle.
        final MessageBundle msgs = (locale != null) ? findLocaleMessages(locale) : null;
        return lookupWithFallbacks(msgs, id, fallback);
    }

    /**
     * Returns the fallback if nothing found
     */
    public @Nullable String lookupKey(final @Nullable Locale locale, final MessageKey key, final @Nullable String fallback) {
        final MessageBundle msgs = (locale != null) ? findLocaleMessages(locale.toString()) : null;
        return lookupWithFallbacks(msgs, key.getId(), fallback);
    }

    public String getLocaleKeyMessage(final Locale locale, MessageKey key){
        return getMessage(locale.toString(), key.getId());
    }

    public String getKeyMessage(final String locale, MessageKey key){
        return getMessage(locale, key.getId());
    }

    /**
     * The first non-null hit wins, so an id present in the default bundle hides any registry
     * mapping. Each bundle lowercases the id in its own get; the registry mappings receive the
     * lowercased id explicitly and are tried in the order the registry returns them.
     */
    private @Nullable String lookupWithFallbacks(final MessageBundle bundle, final String id, final String fallback) {
        String rawValue;

        // first the given bundle
        if (bundle != null && (rawValue = bundle.get(id)) != null)
            return rawValue;

        // then default messages
        if ((rawValue = defaultMessages.get(id)) != null)
            return rawValue;

        // then fallback messages
        if ((rawValue = fallbackMessages.get(id)) != null)
            return rawValue;

        // then default message mappings
        final String loweredId = id.toLowerCase();

        for (final DefaultMessageMappings mappings : Registries.DEFAULT_MESSAGE_MAPPINGS.getKeys()) {
            final String key = mappings.get(loweredId);

            if (key != null)
                return key;
        }

        return fallback;
    }

    /**
     * A '%' opens a token and the next '%' closes it. A valid id between them (only a-z, 0-9 and _
     * after lowercasing, the empty id of "%%" included) is replaced by its looked-up text. For an
     * invalid id, the text from the opening '%' is copied literally and the closing '%' becomes a
     * new opener. Example "100% sure %x%": " sure " is invalid, so "% sure " is copied, then "%x%"
     * is resolved.
     */
    public String translatePlaceholders(final String input, final @Nullable String locale) {
        // Only an exact locale match is used; a null or unknown locale takes the default bundle,
        // and no same-language match is tried here, unlike in lookup.
        final MessageBundle lang = messagesByLocale.getOrDefault(locale != null ? locale.toLowerCase() : null, defaultMessages);
        final StringBuilder out = new StringBuilder();
        boolean hadContentBefore = false;
        int from = 0;

        for (int currentChar = 0; currentChar < input.length(); currentChar++) {
            if (input.charAt(currentChar) == '%') {
                if (!hadContentBefore) {
                    hadContentBefore = true;
                    out.append(input, from, currentChar);
                } else {
                    final String id = input.substring(from, currentChar).toLowerCase();

                    if (!MessageBundle.isValidKey(id))
                        out.append(input, from - 1, currentChar);
                    else {
                        hadContentBefore = false;

                        final String fallback = "%" + id + "%";

                        out.append(lookupWithFallbacks(lang, id, fallback));
                    }
                }

                from = currentChar + 1;
            }
        }

        // No '%' was seen, so the input comes back unchanged without copying.
        if (from == 0)
            return input;

        // An opening '%' with no partner was consumed when it was read; it is restored before the
        // trailing text.
        if (hadContentBefore)
            out.append('%');

        out.append(input.substring(from));

        return out.toString();
    }

    /**
     * An exact key is tried first; otherwise the language part before the first '_' is compared
     * with every stored key that contains '_'. With both "en_us" and "en_gb" stored, a request for
     * "en_au" gets whichever comes first in HashMap iteration order. A request without '_', such
     * as "en", only matches exactly.
     */
    private @Nullable MessageBundle findLocaleMessages(final String locale) {
        final String _locale = locale.toLowerCase();
        final MessageBundle exact = messagesByLocale.get(_locale);

        if (exact != null)
            return exact;

        final int lang = _locale.indexOf("_");

        if (lang != -1) {
            final String fLocale = _locale.substring(0, lang);

            for (final Map.Entry<String, MessageBundle> entry : messagesByLocale.entrySet()) {
                final int lang2 = entry.getKey().indexOf("_");

                if (lang2 != -1) {
                    if (fLocale.equals(entry.getKey().substring(0, lang2)))
                        return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * The live map is returned, so callers' changes alter the store directly.
     */
    public Map<String, MessageBundle> getLocaleMap(){
        return messagesByLocale;
    }

    public MessageBundle getDefaultMessages(){
        return defaultMessages;
    }

    public MessageBundle getFallbackMessages() {
        return fallbackMessages;
    }

    public void setFallbackMessages(MessageBundle snapshot) {
        this.fallbackMessages = snapshot;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

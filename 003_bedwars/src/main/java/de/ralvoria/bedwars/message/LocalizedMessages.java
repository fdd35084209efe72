/*
 * Keeps one message table per locale plus a default table, and resolves message ids and inline
 * %key% variables against them. Locale names and keys are lowercased, so matching ignores case.
 * lookup uses only the locale's own table when one exists, while translate falls back to the
 * default table for keys missing there.
 */
package de.ralvoria.bedwars.message;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.IdValidator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizedMessages {
	private final Map<String, LocaleMap> localeMaps = new HashMap<>();
	private LocaleMap defaultMap;

	public LocalizedMessages() {
		setDefault(new HashMap<>(0));
	}

	public void addLocale(Locale locale, Map<String, String> messages) {
		// Locale.toString() gives e.g. "de_DE", stored as "de_de"; adding the same locale again
		// replaces its table.
		localeMaps.put(locale.toString().toLowerCase(), new LocaleMap(messages));
	}

	public void setDefault(Map<String, String> messages) {
		this.defaultMap = new LocaleMap(messages);
	}

	/**
	 * The default table survives, so lookups still resolve after a clear.
	 */
	public void clear() {
		localeMaps.clear();
	}

	/**
	 * A missing key comes back as "%key%" in the caller's original case, which translate can
	 * resolve later.
	 */
	public String getMessage(String locale, String key) {
		return lookup(locale, key, "%" + key + "%");
	}

	@Nullable
	public String lookup(String locale, String key, @Nullable String fallback) {
		key = key.toLowerCase();
		LocaleMap lmap = locale != null ? localeMaps.get(locale.toLowerCase()) : null;
		String message = null;
		// If the locale has a table, a key missing from it yields the fallback; the default table
		// is not consulted.
		if (lmap != null) {
			message = lmap.entries.get(key);
		} else {
			message = defaultMap.entries.get(key);
		}
		return message != null ? message : fallback;
	}

	public String getLocalizedMessage(String locale, Message message) {
		return getMessage(locale, message.getId());
	}

	public String getLocalizedMessage(Locale locale, Message message) {
		return getMessage(locale.toString(), message.getId());
	}

	public String translate(String text, @Nullable String localeHint) {
		// A null or unknown hint selects the default table, so lmap == defaultMap marks the
		// no-locale case below.
		LocaleMap lmap = localeMaps.getOrDefault(localeHint != null ? localeHint.toLowerCase() : null, defaultMap);
		StringBuilder result = new StringBuilder();
		int last = 0;
		boolean outside = true;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '%') {
				// An opening '%' flushes the plain text before it; last keeps the position of the
				// opening '%'.
				if (outside) {
					outside = false;
					String sub = text.substring(last, i);
					last = i;
					result.append(sub);
				} else {
					String key = text.substring(last + 1, i).toLowerCase();
					// If the key is invalid, the text stays inside a variable and the current '%'
					// becomes the new opener.
					if (IdValidator.isValidKey(key)) {
						String msg = lmap.entries.get(key);
						if (msg == null && lmap != defaultMap) {
							msg = defaultMap.entries.get(key);
						}
						outside = true;
						if (msg != null) {
							result.append(msg);
						} else {
							// An unresolved key is written back lowercased, e.g. "%Foo%" becomes
							// "%foo%".
							result.append("%").append(key).append("%");
						}
					} else {
						// not a valid key: this '%' opens the next variable
						result.append(text.substring(last + 1, i));
					}
					last = i;
				}
			}
		}
		// last stays 0 when there is no '%', or only one at index 0, so the input is returned
		// unchanged.
		if (last == 0) {
			return text;
		}
		// Restores an unclosed variable, e.g. "a %b" yields "a " + "%" + "b".
		if (!outside) {
			result.append('%');
		}
		result.append(text.substring(last + 1));
		return result.toString();
	}

	private static class LocaleMap {
		public final IdValidator<String> entries = new IdValidator<>();

		public LocaleMap(Map<String, String> rawEntries) {
			this.entries.putAll(rawEntries);
		}
	}

}

/*
 * Stores a message as its raw text plus a parsed sequence of parts, and renders it by joining each
 * part's output: fixed text, a placeholder value, or another message looked up by key and rendered
 * with the same placeholders. Equality uses the raw text alone.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class MessageTemplate {

	@Getter private final String raw;

	private final Part[] parts;

	public String render(@Nullable MessageBuilder builder){
		return this.renderMap(builder != null ? builder.getPlaceholders() : Collections.emptyMap());
	}

	private String renderMap(Map<String, String> placeholders){
		// A single part is returned directly, with no StringBuilder.
		if(this.parts.length == 1)
			return this.parts[0].render(placeholders);

		final StringBuilder builder = new StringBuilder();

		for(Part part : this.parts)
			builder.append(part.render(placeholders));

		return builder.toString();
	}

	@Override
	public boolean equals(Object o){
		if(o == this)
			return true;

		if(!(o instanceof MessageTemplate))
			return false;

		final MessageTemplate m = (MessageTemplate) o;
		return this.raw.equals(m.raw);
	}

	interface Part {

		String render(Map<String, String> placeholders);
	}

	static class TextPart implements Part {

		final String text;

		public TextPart(String text){
			// Colour translation happens once, at parse time.
			this.text = LegacyColor.translate(text);
		}

		@Override
		public String render(Map<String, String> placeholders){
			return this.text;
		}
	}

	@RequiredArgsConstructor
	static class PlaceholderPart implements Part {

		final String key;

		@Override
		public String render(Map<String, String> placeholders){
			final String value = placeholders.get(this.key);
			// A missing value leaves the placeholder visible as {key}; present values are
			// colour-translated at each render.
			return value != null ? LegacyColor.translate(value) : "{" + this.key + "}";
		}
	}

	@RequiredArgsConstructor
	static class ReferencePart implements Part {

		final LocalizedMessageStore lookup;
		@Nullable final MessageStore messages;
		final String key;

		@Override
		public String render(Map<String, String> placeholders){
			final MessageTemplate template = this.lookup.lookupMessage(this.messages, this.key);
			// The referenced template receives the same placeholder map; an unresolved key renders
			// as %key%.
			return template != null ? template.renderMap(placeholders) : "%" + this.key + "%";
		}
	}
}

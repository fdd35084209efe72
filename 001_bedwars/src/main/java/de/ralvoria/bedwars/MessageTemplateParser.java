/*
 * Splits a template string into text, {placeholder} and %reference% parts. It repeatedly asks a
 * scanner for the next marker and keeps the text between markers as plain text.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

public class MessageTemplateParser {

	public static MessageTemplate parse(String str, LocalizedMessageStore lookup, @Nullable MessageStore messages){
		final List<MessageTemplate.Part> parts = new ArrayList<>();
		final TemplateScanner scanner = new TemplateScanner(str);

		// loop through
		int previous = 0;

		while(scanner.next()){
			final int start = scanner.start;
			final int end = scanner.end;
			// For Hi {name}, see %other% the first match spans 3 to 8, giving key name and text
			// "Hi "; the second spans 15 to 21, giving key other and text ", see "; previous then
			// equals the length 22, so no tail text is added.
			final String key = str.substring(start + 1, end);

			// text
			if(previous < start)
				parts.add(new MessageTemplate.TextPart(str.substring(previous, start)));

			// placeholder/reference
			if(scanner.braced)
				parts.add(new MessageTemplate.PlaceholderPart(key));
			else
				parts.add(new MessageTemplate.ReferencePart(lookup, messages, key));

			previous = end + 1;
		}

		// last text part
		if(previous < str.length())
			parts.add(new MessageTemplate.TextPart(str.substring(previous)));

		return new MessageTemplate(str, parts.toArray(new MessageTemplate.Part[0]));
	}

	@RequiredArgsConstructor
	static class TemplateScanner {

		final String template;

		boolean braced;
		int start;
		int end;

		// finds the next {placeholder} or %reference%, continuing after the last end position
		boolean next(){
			boolean recording = false;
			// On the first call start and end are both 0, so the scan begins at 0; after a match
			// end lies past start, so it resumes just after the closing marker.
			int i = this.end > this.start ? this.end + 1 : this.end;

			while(i < this.template.length()){
				final char c = this.template.charAt(i);

				switch(c){
					// An opening brace always restarts recording, even inside another candidate.
					case '{':
						recording = true;
						this.braced = true;
						this.start = i;
						break;
					case '}':
						if(recording && this.braced){
							this.end = i;
							return true;
						}

						break;
					case '%':
						if(recording && !this.braced){
							this.end = i;
							return true;
						}

						// A percent sign that does not close a reference opens a new one, so in
						// 100% done recording starts at the sign, stops at the space, and no match
						// is found.
						this.braced = false;
						recording = true;
						this.start = i;
						break;
					default:
						if(!recording)
							break;

						if(this.braced){
							if(!this.isIdentifierChar(c))
								recording = false;
						}else{
							if(!this.isPlaceholderChar(c))
								recording = false;
						}

						break;
				}

				i++;
			}

			return false;
		}

		private boolean isIdentifierChar(char c){
			return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '_' || c == '-');
		}

		private boolean isPlaceholderChar(char c){
			return this.isIdentifierChar(c);
		}
	}
}

/*
 * Mutable record of where a builder's text comes from: type selects whether text (STRING) or
 * messages (CONFIG) is read. A null type marks a freed builder.
 */
package de.ralvoria.bedwars.message;

import de.ralvoria.bedwars.Message;

public class MessageSource {

	// source
	private SourceType type;
	private Message messages;
	private String text;

	public SourceType getType() {
		return type;
	}

	public void setType(SourceType sourceType) {
		this.type = sourceType;
	}

	public Message getMessages() {
		return messages;
	}

	public void setMessages(Message messages) {
		this.messages = messages;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public static enum SourceType {
		STRING, CONFIG
	}
}

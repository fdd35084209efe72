package de.ralvoria.bedwars.message;

/**
 * Holds where a builder's text comes from: a STRING source uses text, a CONFIG source uses
 * messages.
 */
public class MessageSource {

	// source
	private SourceType type;
	private Messages messages;
	private String text;

	public SourceType getType() {
		return type;
	}

	public void setType(SourceType sourceType) {
		this.type = sourceType;
	}

	public Messages getMessages() {
		return messages;
	}

	public void setMessages(Messages messages) {
		this.messages = messages;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * A null type means the owning builder is freed.
	 */
	public static enum SourceType {
		STRING, CONFIG
	}
}

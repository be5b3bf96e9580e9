/*
 * Holds one chat line as a sender name and message text, each trimmed of surrounding whitespace,
 * with null kept as null.
 */
package ru.valsatro.achess.net;

public class ChatEvent {
	
	private String gamer;
	
	private String message;
	
	public ChatEvent(String gamer, String message) {
		this.gamer = gamer != null ? gamer.trim() : null;
		this.message = message != null ? message.trim() : null;
	}

	public String getGamer() {
		return gamer;
	}

	public String getMessage() {
		return message;
	}
}

// Stand-in for the WebSocket client library's exception, which no registry serves.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}

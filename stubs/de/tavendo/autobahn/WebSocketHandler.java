// Stand-in for the WebSocket client library's handler, which no registry serves: the callbacks
// that Comms overrides, called by WebSocketConnection.
package de.tavendo.autobahn;

public class WebSocketHandler {

	public void onOpen() { }

	public void onTextMessage(String payload) { }

	public void onClose(int code, String reason) { }
}

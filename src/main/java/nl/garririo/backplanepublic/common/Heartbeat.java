/*
 * Background thread that sends a JSON heartbeat over a WebSocket every 30 seconds until it is shut
 * down or the session closes.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.websocket.api.Session;

public class Heartbeat extends Thread {

	private volatile boolean running = true;
	private WebSocket webSocket;
	private Session session;

	public Heartbeat(WebSocket webSocket, Session session) {
		this.webSocket = webSocket;
		this.session = session;
	}

	@Override
	public void run() {
		setName("Heartbeat"); //$NON-NLS-1$
		while (running && session.isOpen()) {
			ObjectNode heartbeat = Response.createObject();
			heartbeat.put("hb", true); //$NON-NLS-1$
			webSocket.send(heartbeat);

			try {
				Thread.sleep(30 * 1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	public void shutdown() {
		this.running = false;
		// The interrupt cuts the 30-second sleep short, so the loop sees running as false at once
		// rather than after the wait.
		interrupt();
	}

}

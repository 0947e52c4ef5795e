package nl.garririo.backplanepublic.client;

import java.util.concurrent.CompletableFuture;

/**
 * The outcome of one connect attempt: finished by connected() or by exception(e).
 */
public class ConnectionFuture extends CompletableFuture<Void> {

	public void connected() {
		complete(null);
	}

	public void exception(Exception e) {
		completeExceptionally(e);
	}
}

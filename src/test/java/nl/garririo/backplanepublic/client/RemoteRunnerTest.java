/*
 * Checks that RemoteRunner logs in, runs the named task and logs its result to System.err.
 */
package nl.garririo.backplanepublic.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import nl.garririo.backplanepublic.stub.NodeServer;

import org.junit.jupiter.api.Test;

class RemoteRunnerTest {

	@Test
	void runsTheNamedTaskOnPort80AndLogsItsOutput() throws Exception {
		// The server takes port 80, because the runner is given only the host localhost.
		NodeServer server = new NodeServer(80, Paths.get("stubs/node-settings.json"));
		server.start();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			// System.err is swapped for a buffer; the finally restores it and stops the server.
			System.setErr(new PrintStream(log, true));
			RemoteRunner.main(new String[] {"localhost", "queue", "alice", "alice-password", "GetThisNodeInfo"});
		} finally {
			System.setErr(err);
			server.stop();
		}
		// The log line carries the logger name RemoteRunner and the node info that GetThisNodeInfo
		// returns.
		assertTrue(log.toString().contains("RemoteRunner - {\"nodeId\":\"stand-in-node\""), log.toString());
	}
}

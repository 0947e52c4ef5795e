/*
 * Drives UploadApi against one NodeServer, started once for all tests and logged in as an app from
 * the settings file. Models are uploaded from a stream, from a file and by a source key, and the
 * name-clash options and error mapping are checked. Each test picks random parent UUIDs, so
 * uploads to the shared server don't collide across tests.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.stub.NodeServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadApiTest {

	private static NodeServer server;
	private static BimWorksClient client;
	private static UploadApi uploadApi;

	@TempDir
	Path dir;

	@BeforeAll
	static void connect() throws Exception {
		// Port 0 lets the system pick a free port; getPort then reads the one actually bound.
		server = new NodeServer(0, Paths.get("stubs/node-settings.json"));
		server.start();
		client = new BimWorksClient("http://localhost:" + server.getPort());
		// The app name and password must match an app entry in the settings file this server
		// reads.
		client.loginApp("model-uploader", "uploader-password");
		uploadApi = new UploadApi(client);
	}

	@AfterAll
	static void disconnect() throws Exception {
		client.close();
		server.stop();
	}

	private static byte[] model(int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 'x');
		return bytes;
	}

	private static TreeNode upload(UUID parent, String name, byte[] bytes, UploadOption option) throws Exception {
		// The declared size is the array's length, so these uploads match what arrives.
		return uploadApi.uploadModel(parent, name, bytes.length, new ByteArrayInputStream(bytes), option).getTreeNode();
	}

	@Test
	void uploadFromAStream() throws Exception {
		byte[] bytes = model(40_000);
		UploadModelResponse response = uploadApi.uploadModel(UUID.randomUUID(), "tower.ifc", bytes.length, new ByteArrayInputStream(bytes));
		assertEquals("tower.ifc", response.getTreeNode().getName());
		assertNotNull(response.getTreeNode().getUuid());
		// A first upload under a parent is expected at version 1.
		assertEquals(1, response.getObjectOutput().get("node").get("version").asInt());
	}

	@Test
	void uploadFromAFile() throws Exception {
		Path file = Files.write(dir.resolve("house.ifc"), model(100));
		// The model's name is taken from the file name.
		TreeNode node = uploadApi.uploadModel(UUID.randomUUID(), file).getTreeNode();
		assertEquals("house.ifc", node.getName());
	}

	@Test
	void uploadFromASourceKey() throws Exception {
		Path file = Files.write(dir.resolve("source.ifc"), model(50_000));
		TreeNode node = uploadApi.uploadModel(UUID.randomUUID(), "bridge.ifc", "source-1", file.toUri().toString(), Files.size(file)).getTreeNode();
		assertEquals("bridge.ifc", node.getName());
	}

	@Test
	void theSameNameAgainNeedsAnOption() throws Exception {
		UUID parent = UUID.randomUUID();
		Path file = Files.write(dir.resolve("plan.ifc"), model(40_000));
		TreeNode first = uploadApi.uploadModel(parent, file).getTreeNode();

		// Once the model exists, uploading it again with no option is refused whichever way it is
		// given: file, stream or source key.
		NodeAlreadyExistsException exists = assertThrows(NodeAlreadyExistsException.class, () -> uploadApi.uploadModel(parent, file));
		assertEquals("A model named plan.ifc already exists here", exists.getMessage());
		assertThrows(NodeAlreadyExistsException.class, () -> upload(parent, "plan.ifc", model(10), UploadOption.NONE));
		assertThrows(NodeAlreadyExistsException.class, () -> uploadApi.uploadModel(parent, "plan.ifc", "source-1", file.toUri().toString(), Files.size(file)));

		// NEW_VERSION keeps the node's UUID and NEW_MODEL makes a new one. Under a fresh parent, a
		// null option is accepted.
		assertEquals(first.getUuid(), uploadApi.uploadModel(parent, file, UploadOption.NEW_VERSION).getTreeNode().getUuid());
		assertNotEquals(first.getUuid(), upload(parent, "plan.ifc", model(10), UploadOption.NEW_MODEL).getUuid());
		assertNotNull(upload(UUID.randomUUID(), "plan.ifc", model(10), null));
	}

	@Test
	void otherErrorsAreBimWorksExceptions() {
		byte[] bytes = model(10);
		BimWorksException wrongSize = assertThrows(BimWorksException.class,
				() -> uploadApi.uploadModel(UUID.randomUUID(), "short.ifc", 11, new ByteArrayInputStream(bytes)));
		assertSame(DefaultErrorCode.INVALID_FIELD_VALUE, ((ExecuteException) wrongSize.getCause()).getErrorCode());
	}
}

/*
 * Uploads a model to a tree node through the BimWorks client, with the data coming from an
 * InputStream, a file path or a source id and key. Each variant builds an UploadModelTree request
 * with filename, filesize, the fixed content type application/ifc and the node uuid. It attaches a
 * registered stream, executes the request as an async task and blocks for up to four hours. The
 * response output becomes an UploadModelResponse. An ExecuteException with FILE_ALREADY_EXISTS
 * becomes NodeAlreadyExistsException, and any other becomes BimWorksException. Only the stream and
 * path variants send options and a partial SHA-256 hash.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.utils.HashingUtils;

public class UploadApi {
	
	private final BimWorksClient bimWorksClient;
	
	public UploadApi(BimWorksClient bimWorksClient) {
		this.bimWorksClient = bimWorksClient;
	}
	
	public UploadModelResponse uploadModel(UUID nodeId, String modelName, long modelSize, InputStream inputStream) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
		// A null option means the options object is sent without a "force" key.
		return uploadModel(nodeId, modelName, modelSize, inputStream, null);
	}
	
	public UploadModelResponse uploadModel(UUID nodeId, String modelName, long modelSize, InputStream inputStream, UploadOption uploadOption) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
		Request request = bimWorksClient.createRequest();
		request.setTaskName("UploadModelToTree");
		request.put("filename", modelName);
		request.put("filesize", modelSize);
		String contentType = "application/ifc";
		request.put("contentType", contentType);
		request.put("node_uuid", nodeId.toString());
		ObjectNode options = Response.createObject();
		if (uploadOption != null) {
			// The option is sent by its enum name, for example "NEW_VERSION".
			options.put("force", uploadOption.name());
		}
		request.set("options", options);
		
//		fileHashData
		ObjectNode fileHashData = Response.createObject();
		request.set("hash", fileHashData);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		// Marks the start so the hashed prefix can be re-read. The hashing must read no more than
		// 32 KiB, or reset may throw IOException.
		bufferedInputStream.mark(1024 * 32);
		fileHashData.put("partial_sha256", HashingUtils.extractPartialSha256(bufferedInputStream));
		// Rewinds to the first byte so the registered stream uploads the full model, including the
		// bytes already read for the hash.
		bufferedInputStream.reset();
		
		
		
		request.setTimeOut(4, TimeUnit.HOURS);
		
		request.attachStream(bimWorksClient.registerStream(modelName, modelSize, contentType, bufferedInputStream));
		
		ClientTask clientTask = bimWorksClient.createAsyncTask(request);
		try {
			clientTask.exec();
			// Waits four hours, matching the request timeout. A missing response, an error
			// response or a timeout surfaces as an ExecuteException or a subclass of it.
			Response response = clientTask.await(4, TimeUnit.HOURS);
			return new UploadModelResponse(response.getObjectOutput());
		} catch (ExecuteException e) {
			// FILE_ALREADY_EXISTS of the DefaultErrorCode domain
			// surfaces as NodeAlreadyExistsException with the user-safe message; any other
			// error is wrapped in BimWorksException.
			if (e.getErrorCode() == DefaultErrorCode.FILE_ALREADY_EXISTS) {
				throw new NodeAlreadyExistsException(e.getUserSafeMessage());
			} else {
				throw new BimWorksException(e);
			}
		}
	}
	
	public UploadModelResponse uploadModel(UUID nodeId, Path path) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
		// Delegates with no option, the same way as the stream variant does.
		return uploadModel(nodeId, path, null);
	}
	
	public UploadModelResponse uploadModel(UUID nodeId, Path path, UploadOption uploadOption) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
		Request request = bimWorksClient.createRequest();
		request.setTaskName("UploadModelToTree");
		request.put("filename", path.getFileName().toString());
		request.put("filesize", Files.size(path));
		String contentType = "application/ifc";
		request.put("contentType", contentType);
		request.put("node_uuid", nodeId.toString());
		ObjectNode options = Response.createObject();
		if (uploadOption != null) {
			options.put("force", uploadOption.name());
		}
		request.set("options", options);
		
//		fileHashData
		ObjectNode fileHashData = Response.createObject();
		request.set("hash", fileHashData);
		// The hash is read from a separate stream that is closed right away, so the stream
		// registered from the path still starts at the beginning of the file.
		try (InputStream hashInputStream = Files.newInputStream(path)) {
			fileHashData.put("partial_sha256", HashingUtils.extractPartialSha256(hashInputStream));
		}
		request.setTimeOut(4, TimeUnit.HOURS);
		
		request.attachStream(bimWorksClient.registerStream(path));
		
		ClientTask clientTask = bimWorksClient.createAsyncTask(request);
		try {
			clientTask.exec();
			Response response = clientTask.await(4, TimeUnit.HOURS);
			return new UploadModelResponse(response.getObjectOutput());
		} catch (ExecuteException e) {
			if (e.getErrorCode() == DefaultErrorCode.FILE_ALREADY_EXISTS) {
				throw new NodeAlreadyExistsException(e.getUserSafeMessage());
			} else {
				throw new BimWorksException(e);
			}
		}
	}

	/**
	 * Sends neither options nor a hash, and registers the stream by source id and key instead of
	 * local data.
	 */
	public UploadModelResponse uploadModel(UUID nodeId, String sourceFilename, String sourceId, String sourceKey, long fileSize) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
		Request request = bimWorksClient.createRequest();
		request.setTaskName("UploadModelToTree");
		request.put("filename", sourceFilename);
		request.put("filesize", fileSize);
		String contentType = "application/ifc";
		request.put("contentType", contentType);
		request.put("node_uuid", nodeId.toString());

		request.setTimeOut(4, TimeUnit.HOURS);

		request.attachStream(bimWorksClient.registerStream(sourceFilename, sourceId, sourceKey, fileSize));
		
		ClientTask clientTask = bimWorksClient.createAsyncTask(request);
		try {
			clientTask.exec();
			Response response = clientTask.await(4, TimeUnit.HOURS);
			// A response without an output object is turned into NO_OUTPUT_IN_RESPONSE, which the
			// catch below wraps as BimWorksException because it is not FILE_ALREADY_EXISTS.
			if (response.getObjectOutput() == null) {
				throw new ExecuteException(CommonErrorCode.NO_OUTPUT_IN_RESPONSE);
			}
			return new UploadModelResponse(response.getObjectOutput());
		} catch (ExecuteException e) {
			if (e.getErrorCode() == DefaultErrorCode.FILE_ALREADY_EXISTS) {
				throw new NodeAlreadyExistsException(e.getUserSafeMessage());
			} else {
				throw new BimWorksException(e);
			}

		}
	}

}

/*
 * Command-line entry point that logs in to a node over HTTP on port 80, runs one named task and
 * logs the task's log lines and its output. The client is opened in try-with-resources, so it is
 * closed even when login or the task fails. Any exception is only logged.
 */
package nl.garririo.backplanepublic.client;

import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.LogListener;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteRunner {
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteRunner.class);

	public static void main(String[] args) {
		// args[0] is the host, args[1] the queue, args[2] the username, args[3] the password and
		// args[4] the task name.
		String taskName = args[4];
		try (NodeClient client = new NodeClient("http://" + args[0] + ":80", args[1] )) {
			client.login(args[2],args[3]);
			Request request = client.createRequest();
			request.setTaskName(taskName);
			ClientTask task = client.createAsyncTask(request );
			// The listener is added before exec, so log lines sent as soon as the task starts
			// still reach it.
			task.addLogListener(null, new LogListener() {

				@Override
				public void log(String category, String message) {
					LOGGER.info(category + " "+message);
				}
				
			});
			task.exec();
			// Waits up to one minute, then logs the output as JSON text.
			Response response = task.await(1, TimeUnit.MINUTES );
			LOGGER.info(response.getOutput().toString());
		} catch (Exception e) {
			LOGGER.error("",e);
		}
	}

}

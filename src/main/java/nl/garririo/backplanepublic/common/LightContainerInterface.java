/*
 * Contract for a container node: it creates client tasks from requests, looks up byte sources for
 * stream keys, and exposes its response router, stream manager and the executors used for
 * WebSocket work and CPU-bound work.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.ges.GroupExecutorService;
import nl.garririo.backplanepublic.common.library.ResponseRouterInterface;

public interface LightContainerInterface {

  ResponseRouterInterface getResponseRouter();

  ClientTask create(Request request) throws RoutingException;

  String getNodeId();

  ByteSource getSource(String key) throws StreamNotFoundException;
  
  /**
   * Bounded-wait lookup: may throw InterruptedException while waiting and StreamNotFoundException
   * when the key is not found.
   */
  ByteSource getSource(String key, long timeout, TimeUnit unit) throws StreamNotFoundException, InterruptedException;

  StreamManager getStreamManager();

  Executor getWebSocketExecutor();

  GroupExecutorService getCpuBoundPool();

}

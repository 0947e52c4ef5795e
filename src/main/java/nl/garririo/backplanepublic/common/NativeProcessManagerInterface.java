/*
 * Contract for running native processes: start launches one from a ProcessBuilder and options,
 * stop acts by numeric id, done reports a finished wrapper, and getFileFor gives a wrapper's file
 * path.
 */
package nl.garririo.backplanepublic.common;

import java.nio.file.Path;

import nl.garririo.backplanepublic.common.nativeprocess.BlockingProcessWrapper;
import nl.garririo.backplanepublic.common.nativeprocess.NativeProcessOptions;
import nl.garririo.backplanepublic.common.nativeprocess.ProcessWrapper;

public interface NativeProcessManagerInterface {

  void stop(long id);

  BlockingProcessWrapper start(ProcessBuilder processBuilder, NativeProcessOptions options)
      throws Exception;

  void done(ProcessWrapper pw);

  Path getFileFor(ProcessWrapper pw);

}

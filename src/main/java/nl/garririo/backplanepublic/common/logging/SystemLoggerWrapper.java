package nl.garririo.backplanepublic.common.logging;

import org.slf4j.Logger;

/**
 * 
 * Class that implements a log interface, forwarding each message to an optional
 * log before it is written to the system logger
 * 
 */
public class SystemLoggerWrapper
implements Log {

	/**
	 * Optional. When it is null, messages go only to the system logger.
	 */
	private Log log;
	/**
	 * Required. Every method calls it, so a null logger throws NullPointerException.
	 */
	private Logger logger;

	public SystemLoggerWrapper(Log log, Logger logger) {
		this.log = log;
		this.logger = logger;
	}

	@Override
	public void info(String message) {
		// The optional log gets the message first, then the system logger.
		if( log != null ) {
			log.info(message);
		}
		logger.info(message);
	}

	@Override
	public void error(String message) {
		if( log != null ) {
			log.error(message);
		}
		logger.error(message);
	}

	@Override
	public void error(Throwable throwable) {
		if( log != null ) {
			log.error(throwable);
		}
		logger.error("", throwable);
	}

	@Override
	public void warn(String message) {
		if( log != null ) {
			log.warn(message);
		}
		logger.warn(message);
	}
}

package nl.garririo.backplanepublic.common;

/**
 * Task lifecycle states; the flag marks the three terminal ones, FINISHED, INTERRUPTED and ERROR,
 * for which isEnded returns true.
 */
public enum TaskStatus {

	NEW(false), 
	PENDING(false), 
	STARTING(false),
	RUNNING(false), 
	FINISHED(true), 
	INTERRUPTED(true),
	ERROR(true);

	private boolean isEnded;
	
	private TaskStatus(boolean isEnded) {
		this.isEnded = isEnded;
	}
	
	public boolean isEnded() {
		return isEnded;
	}
}

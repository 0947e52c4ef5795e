/*
 * Listener that receives each TaskInfo update through info.
 */
package nl.garririo.backplanepublic.common;

public interface TaskInfoListener extends Listener {

	public void info(TaskInfo taskInfo);

}

package nl.garririo.backplanepublic.common;

/**
 * Account levels; the only one defined is the system administrator.
 */
public enum SystemAccountLevel {
	/**
	 * The role of the system administrator.
	 */
	SYSTEM_ADMINISTRATOR;
}

/*
 * Holds a single compile-time boolean constant named for SSL certificate trust, set to false.
 */
package nl.garririo.backplanepublic.common;

public class ClientDebug {
	public static final boolean TRUST_ALL_SSL_CERTS = false;
}

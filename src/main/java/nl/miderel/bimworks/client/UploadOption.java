/*
 * Choices that are sent by name as the upload's "force" option.
 */
package nl.miderel.bimworks.client;

public enum UploadOption {
	NONE,
	
	NEW_VERSION,

	NEW_MODEL;
}

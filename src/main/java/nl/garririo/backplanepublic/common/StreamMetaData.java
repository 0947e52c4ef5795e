/*
 * Holds a stream's content type and file name; either may be null, and the no-argument constructor
 * leaves both null.
 */
package nl.garririo.backplanepublic.common;

public class StreamMetaData {

	private String contentType;
	private String filename;
		
	public StreamMetaData() {
	}
	
	public StreamMetaData(String contentType, String filename) {
		this.contentType = contentType;
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}
	public String getContentType() {
		return contentType;
	}
}

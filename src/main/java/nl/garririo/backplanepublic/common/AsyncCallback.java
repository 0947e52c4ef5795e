package nl.garririo.backplanepublic.common;

public interface AsyncCallback {

	void newData(String type, ResponseType responseType, byte[] data);

}

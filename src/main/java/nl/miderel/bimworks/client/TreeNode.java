package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * A node of the model tree, as UploadModelToTree returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode {

	private UUID uuid;
	private String name;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

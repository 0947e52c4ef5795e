/*
 * Holds the output of an upload response and, on construction, uses Jackson to convert its "node"
 * field into a TreeNode.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

public class UploadModelResponse {
	private TreeNode treeNode;
	private ObjectNode output;
	
	public UploadModelResponse(ObjectNode o) {
		output = o;
		treeNode = Response.OBJECT_MAPPER.convertValue(o.get("node"), TreeNode.class);
	}
	public TreeNode getTreeNode() {
		return treeNode;
	}
	public ObjectNode getObjectOutput() {
		return output;
	}
}

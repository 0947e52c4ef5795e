import java.nio.file.Paths;
import java.util.UUID;

import nl.miderel.bimworks.client.BimWorksClient;
import nl.miderel.bimworks.client.TreeNode;
import nl.miderel.bimworks.client.UploadApi;

/**
 * The library's example: logs in to a node as an app, uploads one model file under a node of the
 * model tree and prints the new tree node's uuid and name.
 * <p>
 * Usage: UploadModel &lt;node url&gt; &lt;app id&gt; &lt;password&gt; &lt;parent node uuid&gt; &lt;file&gt;
 */
public class UploadModel {

	public static void main(String[] args) throws Exception {
		try (BimWorksClient client = new BimWorksClient(args[0])) {
			client.loginApp(args[1], args[2]);
			TreeNode node = new UploadApi(client).uploadModel(UUID.fromString(args[3]), Paths.get(args[4])).getTreeNode();
			System.out.println(node.getUuid() + " " + node.getName());
		}
	}
}

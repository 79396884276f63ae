package oracle.spatial.network.apps.multimodal;

import java.sql.Connection;

/**
 * This interface declares the transfer links generation method for multi-modal network
 */
public interface TransferLinksGenerator {

	/**
	 *	Generates the Transfer-link information for a multi-modal Network.
	 *  Implementations populate the user transfer-link table (name of which is defined as input)
	 *  with transfer-link nodes and transfer-link edges.
	 *
	 * @param srcCon the database Connection
	 * @param netName the network name
	 * @param DefTABle the table populated with the transfer node information
	 * @param coreLinkCostCol the link cost column name used for the service link layer
	 * @param userTransferLinkTableName The name of the user defined table for uploading transfer-link nodes and edges.
	 */
	public void createTransferLinks(Connection srcCon, String netName, String DefTABle, String coreLinkCostCol, String userTransferLinkTableName);

}

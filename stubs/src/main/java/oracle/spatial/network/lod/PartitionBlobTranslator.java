/*
 * Stand-in for the network engine's partition BLOB translator: turns a stored partition BLOB into
 * a LogicalPartition and back.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.OutputStream;

public interface PartitionBlobTranslator {
    LogicalPartition blobToPartition(String networkName, int partitionId, int level, InputStream is,
                                     boolean userDataEnable) throws LODNetworkException;

    boolean partitionToBlob(LogicalPartition partition, OutputStream os, boolean userDataEnable)
        throws LODNetworkException;
}

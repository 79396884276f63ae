/*
 * Stand-in for the network engine's network metadata type. The apps only pass null for it; the
 * stand-in reads the metadata from USER_SDO_NETWORK_METADATA itself.
 */
package oracle.spatial.network.lod;

public class NetworkMetadata {
}

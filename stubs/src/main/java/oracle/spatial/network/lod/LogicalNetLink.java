/*
 * Stand-in for the network engine's link of a loaded partition.
 */
package oracle.spatial.network.lod;

public interface LogicalNetLink extends LogicalLink {
}

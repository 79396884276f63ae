/*
 * Stand-in for the network engine's node as analyses see it.
 */
package oracle.spatial.network.lod;

public interface LogicalNode {
    long getId();

    CategorizedUserData getCategorizedUserData();
}

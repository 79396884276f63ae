/*
 * Stand-in for the network engine's directed link (start node to end node) as analyses see it.
 */
package oracle.spatial.network.lod;

public interface LogicalLink {
    long getId();

    double getCost();

    long getStartNodeId();

    long getEndNodeId();

    CategorizedUserData getCategorizedUserData();

    void setCategorizedUserData(CategorizedUserData data);

    UserData getUserData(int category);
}

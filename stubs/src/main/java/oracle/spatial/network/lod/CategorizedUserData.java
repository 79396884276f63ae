/*
 * Stand-in for the network engine's per-element user data container, one slot per category.
 */
package oracle.spatial.network.lod;

public interface CategorizedUserData {
    UserData getUserData(int category);

    void setUserData(int category, UserData data);

    int getNumberOfCategories();
}

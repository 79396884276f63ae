/*
 * Stand-in for the network engine's user data record: the values a plug-in attaches to a node or
 * link, addressed by index.
 */
package oracle.spatial.network.lod;

import java.io.Serializable;

public interface UserData extends Cloneable, Serializable {
    Object get(int index);

    void set(int index, Object value);

    int getNumberOfUserData();

    Object clone();
}

/*
 * Stand-in for the network engine's user data container. setUserData beyond the array grows it;
 * getUserData beyond it returns null.
 */
package oracle.spatial.network.lod;

import java.util.Arrays;

public class CategorizedUserDataImpl implements CategorizedUserData {
    private UserData[] data;

    public CategorizedUserDataImpl(int numberOfCategories) {
        data = new UserData[numberOfCategories];
    }

    public CategorizedUserDataImpl(UserData[] data) {
        this.data = data == null ? new UserData[0] : data;
    }

    public UserData getUserData(int category) {
        return category >= 0 && category < data.length ? data[category] : null;
    }

    public void setUserData(int category, UserData userData) {
        if (category >= data.length)
            data = Arrays.copyOf(data, category + 1);
        data[category] = userData;
    }

    public int getNumberOfCategories() {
        return data.length;
    }
}

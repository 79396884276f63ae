/*
 * Stores three values per link behind the positional get and set of the UserData interface:
 * position 0 is the type, 1 the cost and 2 the route id.
 */
package oracle.spatial.network.apps.multimodal;

import oracle.spatial.network.lod.UserData;

class MultimodalLinkUserData implements UserData {
    private static final long serialVersionUID = -5766175280823134156L;

    private int linkType;
    private double linkCost;
    private int routeId;

    protected MultimodalLinkUserData(int linkType,double linkCost, int routeId) {
        this.linkType = linkType;
        this.linkCost = linkCost;
        this.routeId = routeId;
    }

    /**
     * Values come back boxed as Integer, Double and Integer. Any other position returns null.
     */
    public Object get(int pos) {
        Object data = null;

        switch (pos) {
        case 0:
            data = linkType;
            break;
        case 1:
            data = linkCost;
            break;
        case 2:
            data = routeId;
            break;
        }
        return data;
    }

    /**
     * A value of the wrong boxed type throws ClassCastException, and null throws
     * NullPointerException. Other positions are ignored.
     */
    public void set(int pos, Object val) {
        switch (pos) {
        case 0:
            linkType = ((Integer) val).intValue();
            break;
        case 1:
            linkCost = ((Double) val).doubleValue();
            break;
        case 2:
        	routeId = ((Integer) val).intValue();
            break;
        default:
            break;
        }
    }

    public int getNumberOfUserData() {
        return 3;
    }

    public Object clone() {
    	MultimodalLinkUserData ud = new MultimodalLinkUserData(linkType, linkCost, routeId);
        return ud;
    }
}

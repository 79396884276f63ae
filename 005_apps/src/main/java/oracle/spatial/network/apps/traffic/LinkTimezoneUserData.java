package oracle.spatial.network.apps.traffic;

import oracle.spatial.network.lod.UserData;

// contains the time zone offset (in hours) of a link, as TrafficTimezoneUserDataIO loads it
class LinkTimezoneUserData implements UserData {
  private short tzId;

  public LinkTimezoneUserData(short tzId) {
    this.tzId = tzId;
  }

  public Object get(int i) {
    // Index 0 is the only slot. Other indexes read null, and set() ignores them.
    return i == 0 ? Integer.valueOf(tzId) : null;
  }

  public void set(int i, Object value) {
    // The value is narrowed to short, so numbers outside -32768..32767 wrap.
    if (i == 0)
      tzId = ((Number)value).shortValue();
  }

  public int getNumberOfUserData() {
    return 1;
  }

  public Object clone() {
    return new LinkTimezoneUserData(tzId);
  }
}

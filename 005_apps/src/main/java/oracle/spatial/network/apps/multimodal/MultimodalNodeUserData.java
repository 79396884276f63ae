/*
 * Wraps one node's schedule map as its user data, a single value at index 0; get and set ignore
 * the index and always use that map.
 */
package oracle.spatial.network.apps.multimodal;

import java.util.Date;
import java.util.Map;

import oracle.spatial.network.lod.UserData;

class MultimodalNodeUserData implements UserData
{
	  private static final long serialVersionUID = -282877764203783830L;
	  private Map<Integer, Date[]> nodeScheduleMap;
	  private Map<Short, Map> nodeScheduleWithDay;

	  protected MultimodalNodeUserData(Map<Short, Map> nodeScheduleWithDay)
	  {
			this.nodeScheduleWithDay = nodeScheduleWithDay;
	  }

	  public Object get(int index)
	  {
			switch(index)
			{
			case 0:
			default:
				  return nodeScheduleWithDay;
			}
	  }

	  public void set(int index, Object value)
	  {
			switch(index)
			{
			case 0:
			default:
				  nodeScheduleWithDay = (Map) value;
				  break;
			}
	  }

	  public int getNumberOfUserData()
	  {
			return 1;
	  }

	  /**
	   * The copy wraps the same map object, so schedule changes show through both.
	   */
	  @Override
	public Object clone(){
	  	return new MultimodalNodeUserData(nodeScheduleWithDay);
	  }
}

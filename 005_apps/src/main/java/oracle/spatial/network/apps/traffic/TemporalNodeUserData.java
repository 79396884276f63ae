package oracle.spatial.network.apps.traffic;

import oracle.spatial.network.lod.UserData;

/***************************************************************************
 * User Data for TemporalNode
 ****************************************************************************/
class TemporalNodeUserData implements UserData

{
	/**
	 * User data index for x
	 */
	public final static int USER_DATA_INDEX_X = 0;

	/**
	 * User data index for y
	 */
	public final static int USER_DATA_INDEX_Y = 1;

	/**
	 * x
	 */
	private double x;

	/**
	 * y
	 */
	private double y;


	/**
	 * Constructs node user data with the specified coordinates.
	 * 
	 * @param x
	 * @param y
	 */
	protected TemporalNodeUserData(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns the coordinate boxed as a Double, or null for any other index.
	 */
	public Object get(int p_userDataIndex)
	{
		switch (p_userDataIndex)
		{
		case USER_DATA_INDEX_X:
			return this.x;
		case USER_DATA_INDEX_Y:
			return this.y;
		}
		return null;
	}

	/**
	 * The value must be a Double: a null causes NullPointerException on unboxing and other types a
	 * ClassCastException. Any other index is ignored.
	 */
	public void set(int p_userDataIndex, Object p_newValue)
	{
		switch (p_userDataIndex)
		{
		case USER_DATA_INDEX_X:
			this.x = (Double) p_newValue;
			break;
		case USER_DATA_INDEX_Y:
			this.y = (Double) p_newValue;
		}
	}

	public int getNumberOfUserData()
	{
		return 2;
	} // getNumberOfUserData

	/**
	 * Coordinates are primitives, so the clone is fully independent.
	 */
	public Object clone()
	{
		TemporalNodeUserData ud = 
				new TemporalNodeUserData(this.x, this.y);

		return ud;
	}

	
}

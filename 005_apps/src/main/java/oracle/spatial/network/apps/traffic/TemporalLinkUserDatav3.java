/*
 * Holds five primitive arrays for one link as a single user data entry. get returns the object
 * itself for any index, and callers reach the arrays through the getters. set ignores its
 * arguments, so the array references never change after construction.
 */
package oracle.spatial.network.apps.traffic;

import oracle.spatial.network.lod.UserData;

/***************************************************************************
 * User Data for TemporalLink, kept as arrays
 ****************************************************************************/
public class TemporalLinkUserDatav3 implements UserData

{
	private byte[] patternIndexArray;

	private short[] maxSpeedArray;

	private short[] lengthArray;
	
	private short[] indexArray;
	
	private byte[] offsetArray;
	
	/**
	 * Stores the caller's arrays without copying them, so later element changes by the caller show
	 * through the getters.
	 */
	public TemporalLinkUserDatav3(byte[] patternIndexArray1, short[] maxSpeedArray1, short[] lengthArray1, short[] indexArray1, byte[] offsetArray1)
	{
		this.patternIndexArray = patternIndexArray1;
		this.maxSpeedArray = maxSpeedArray1;
		this.lengthArray = lengthArray1;
		this.indexArray = indexArray1;
		this.offsetArray = offsetArray1;
	}
	

	// every index yields this object; the arrays are read through the getters
	public Object get(int p_userDataIndex)
	{
		switch (p_userDataIndex)
		{
		
			default:
				return this;
		}
	}

	/**
	 * Writes through the UserData interface have no effect on this object.
	 */
	public void set(int p_userDataIndex, Object p_newValue)
	{
	}

	/**
	 * Reports a single entry, which agrees with get returning the same object for every index.
	 */
	public int getNumberOfUserData()
	{
		return 1;
	} // getNumberOfUserData
	
	//getters
	public byte[] getPatternIndexArray() {
		return this.patternIndexArray;
	}

	public short[] getMaxSpeedArray() {
		return this.maxSpeedArray;
	}

	public short[] getLengthArray() {
		return this.lengthArray;
	}
	
	public short[] getIndexArray() {
		return this.indexArray;
	}
	
	public byte[] getOffsetArray() {
		return this.offsetArray;
	}

	/**
	 * The new object refers to the same five arrays, so an element change made through either
	 * object is seen by both.
	 */
	public Object clone()
	{
		TemporalLinkUserDatav3 ud = 
				new TemporalLinkUserDatav3(this.patternIndexArray,this.maxSpeedArray,
						this.lengthArray,this.indexArray, this.offsetArray);

		return ud;
	}
}

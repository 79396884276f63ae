/*
 * Plain holder for one ground control point. The type and the cell and model dimensions are fixed
 * at construction; every other value is set and read through paired accessors that neither check
 * nor derive anything.
 */
package oracle.spatial.georaster;

/**
 * A ground control point: its cell coordinate (row, column, vertical), its model coordinate (x, y, z),
 * their residuals and its status.
 */
public class GCPPoint
{
	/**
	 * Set only by the constructor; with no setters, they keep the values passed in.
	 */
	private Integer m_type;
	private Integer m_cellDimension;
	private Integer m_modelDimension;
	private String m_ID;
	private String m_description;
	/**
	 * Row, column, x and y are primitive doubles that read as 0 until set. Vertical, z, the three
	 * RMS values and status are boxed and read as null until set.
	 */
	private double m_row;
	private double m_column;
	private Integer m_vertical;
	private double m_x;
	private double m_y;
	private Double m_z;
	private Double m_xRMS;
	private Double m_yRMS;
	private Double m_zRMS;
	private Integer m_status;

	public GCPPoint(Integer type, Integer cellDimension, Integer modelDimension)
	{
		m_type = type;
		m_cellDimension = cellDimension;
		m_modelDimension = modelDimension;
	}

	public Integer getGCPPointType()
	{
		return m_type;
	}

	public Integer getcellDimension()
	{
		return m_cellDimension;
	}

	public Integer getModelDimension()
	{
		return m_modelDimension;
	}

	public String getID()
	{
		return m_ID;
	}

	public void setID(String value)
	{
		m_ID = value;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String value)
	{
		m_description = value;
	}

	public double getRow()
	{
		return m_row;
	}

	public void setRow(double value)
	{
		m_row = value;
	}

	public double getColumn()
	{
		return m_column;
	}

	public void setColumn(double value)
	{
		m_column = value;
	}

	public Integer getVertical()
	{
		return m_vertical;
	}

	public void setVertical(Integer value)
	{
		m_vertical = value;
	}

	public double getX()
	{
		return m_x;
	}

	public void setX(double value)
	{
		m_x = value;
	}

	public double getY()
	{
		return m_y;
	}

	public void setY(double value)
	{
		m_y = value;
	}

	public Double getZ()
	{
		return m_z;
	}

	public void setZ(Double value)
	{
		m_z = value;
	}

	public Double getXRMS()
	{
		return m_xRMS;
	}

	public void setXRMS(Double value)
	{
		m_xRMS = value;
	}

	public Double getYRMS()
	{
		return m_yRMS;
	}

	public void setYRMS(Double value)
	{
		m_yRMS = value;
	}

	public Double getZRMS()
	{
		return m_zRMS;
	}

	public void setZRMS(Double value)
	{
		m_zRMS = value;
	}

	public Integer getStatus()
	{
		return m_status;
	}

	public void setStatus(Integer value)
	{
		m_status = value;
	}
}

package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The metadata of a raster: its raster info and spatial reference info, read from the metadata document.
 */
public class JGeoRasterMeta
{
	JGeoRaster m_jGeoRaster;
	private RasterInfo m_rasterInfo;
	private SpatialReferenceInfo m_spatialReferenceInfo;

	/** Reads the root's rasterInfo and spatialReferenceInfo children; a missing one keeps its defaults. */
	JGeoRasterMeta(JGeoRaster jGeoRaster, Element root)
	{
		// The defaults are built first, so a document without one of the sections still gives
		// non-null getters.
		m_jGeoRaster = jGeoRaster;
		m_rasterInfo = new RasterInfo(this);
		m_spatialReferenceInfo = new SpatialReferenceInfo(this);
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Text, whitespace and comment nodes between the sections are skipped.
			if (!(child instanceof Element))
				continue;
			// Names match regardless of case. A repeated section is read again into the same
			// object.
			if (child.getNodeName().equalsIgnoreCase("rasterInfo"))
				m_rasterInfo.populateMetadata(child);
			else if (child.getNodeName().equalsIgnoreCase("spatialReferenceInfo"))
				m_spatialReferenceInfo.populateMetadata(child);
		}
	}

	public RasterInfo getRasterInfo()
	{
		return m_rasterInfo;
	}

	public SpatialReferenceInfo getSpatialReferenceInfo()
	{
		return m_spatialReferenceInfo;
	}
}

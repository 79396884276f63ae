package oracle.spatial.wcs.beans.coverage;

/**
 * Contains the needed information to keep describeCoverage's elements and attributes needed by WCS SWE 2.0 compliance
 * 
 */
public class LayerInfo {
	
	/** layer's identification, by default in the order in which they are stored */
	private final long   layerNumber;
	
    /** Layer name */
	private final String   name;
 
    /** layer description */
	private final String   description;

	/** Field Encoding Definition: as a URN, URI, or UUID value */
	private final String   definition;
	
    /** Field Encoding UoM (Unit of Measurement) */
	private final String   uomCode;

	/**
	 * All fields are final; layerNumber is the position of the layer, counted from 0 by
	 * DescribeCoverage.
	 */
	public LayerInfo(long layerNumber, String name, String description, String definition, String uomCode) {
		this.layerNumber  = layerNumber;
		this.name         = name;
		this.description  = description;
		this.definition   = definition;
		this.uomCode      = uomCode;
	}

    public long   getLayerNumber(){
    	return layerNumber;
    }

    public String getName(){
    	return name;
    }

    public String getDescription(){
    	return description;
    }

    public String getDefinition(){
    	return definition;
    }

    public String getUomCode(){
    	return uomCode;
    }

 }

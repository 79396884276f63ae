package oracle.spatial.wcs.protocol;

/**
 * Holds the possible Protocols to process requests
 */
public enum Protocol {
	/** KVP Protocol */
	KVP,
	/** XML Protocol */
	XML,
	/** SOAP Protocol */
	SOAP
}

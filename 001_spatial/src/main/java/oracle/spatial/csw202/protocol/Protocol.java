package oracle.spatial.csw202.protocol;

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

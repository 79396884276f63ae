package oracle.spatial.wcs.beans;

import oracle.spatial.wcs.process.Processor;

/**
 * Service request data needed to generate a Service Response
 * 
 */
public interface WCSRequest {

	/** enum with implemented operations */
	enum Operation {GetCapabilities, DescribeCoverage, GetCoverage};
	
	/** 
	 * Provides the request processor instance.<br/>
	 * 
	 * @return Processor process logic class
	 */
	Processor getRequestProcessor();
	
}

/*
 * Each request supplies the Processor that handles it; Operation enumerates CSW operation names.
 */
package oracle.spatial.csw202.beans;

import oracle.spatial.csw202.process.Processor;

public interface CSWRequest {

	Processor getRequestProcessor();

	public enum Operation {
		GetCapabilities, DescribeRecord, GetDomain, GetRecordById, GetRecords, Harvest, Transaction;
	}

}

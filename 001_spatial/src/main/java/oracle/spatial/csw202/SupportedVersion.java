/*
 * Maps one service version string to per-protocol extensions, each holding the parser classes for
 * four CSW operations. On the first request for an operation, an extension creates one parser
 * instance for it and reuses that instance afterwards. A caller looks up the extension for a
 * Protocol, then asks it for the OperationParser of a CSWRequest.Operation. Any failure in that
 * lookup surfaces as an OWSException with the NoApplicableCode code.
 */
package oracle.spatial.csw202;

import java.util.Map;
import java.util.logging.Logger;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.csw202.protocol.Protocol;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

public class SupportedVersion {
	private static Logger logger = Logger.getLogger(SupportedVersion.class.getName());
	private final String version;
	private final Map<Protocol, ProtocolExtension> protocolExtensions;
	
	static class ProtocolExtension{
		private final Protocol protocol;
		private final Class<?> getCapabilities;
		private final Class<?> describeRecord;
		private final Class<?> getRecordById;
		private final Class<?> getRecords;
		
		/**
		 * Lazily created, cached parser instances; each stays null until getRequestParser first
		 * asks for that operation.
		 */
		private OperationParser getCapabilitiesInstance;
		private OperationParser describeRecordInstance;
		private OperationParser getRecordByIdInstance;
		private OperationParser getRecordsInstance;
		
		
		public ProtocolExtension(Protocol protocol, Class<?> getCapabilities, 
				Class<?> describeRecord, Class<?> getRecordById, Class<?> getRecords) {
			this.protocol=protocol;
			this.getCapabilities=getCapabilities;
			this.describeRecord=describeRecord;
			this.getRecordById=getRecordById;
			this.getRecords=getRecords;
		}
		
		/**
		 * Instantiates the configured class through its no-argument constructor and casts it to
		 * OperationParser. A null class, a failing constructor or a class that is not an
		 * OperationParser all end in the OWSException below.
		 */
		public OperationParser getRequestParser(CSWRequest.Operation operation) throws OWSException {
			try {
				OperationParser ans;
				switch(operation){
				case GetCapabilities:
					if(this.getCapabilitiesInstance==null)
						this.getCapabilitiesInstance = (OperationParser) getCapabilities.newInstance();
					ans=this.getCapabilitiesInstance;
					break;
				case DescribeRecord:
					if(this.describeRecordInstance==null)
						this.describeRecordInstance = (OperationParser) describeRecord.newInstance();
					ans=this.describeRecordInstance;
					break;
				case GetRecordById:
					if(this.getRecordByIdInstance==null)
						this.getRecordByIdInstance = (OperationParser) getRecordById.newInstance();
					ans=this.getRecordByIdInstance;
					break;
				case GetRecords:
					if(this.getRecordsInstance==null)
						this.getRecordsInstance = (OperationParser) getRecords.newInstance();
					ans=this.getRecordsInstance;
					break;
				// GetDomain, Harvest and Transaction land here; the exception is caught below and
				// rethrown as an operation-not-supported OWSException.
				default:
					throw new NullPointerException();
				}
				return ans;
			} catch (Exception e) {
				throw new OWSException(operation.name()+" operation not supported on protocol "+this.protocol.name(),
						ExceptionHandler.Exception.NoApplicableCode.getExceptionCode(), 
						null, String.valueOf(ExceptionHandler.Exception.NoApplicableCode.getCode()), null);
			}
			
		}
	}
	
	public SupportedVersion(String version, Map<Protocol, ProtocolExtension> protocolExtensions) {
		// The version must be non-empty; the extension map is stored as given, without any check.
		if(Util.isEmpty(version)){
			throw new IllegalArgumentException();
		}
		this.version = version;
		this.protocolExtensions = protocolExtensions;
	}

	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns null when no extension was registered for the protocol.
	 */
	public ProtocolExtension getProtocolExtension(Protocol protocol){
		return this.protocolExtensions.get(protocol);
	}
	
	
}

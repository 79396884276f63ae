/*
 * Maps the GetRecords key-value parameters onto the request bean, then builds its Query from the
 * same map. The constraint text becomes a DOM filter node only when the constraint language is
 * FILTER or absent. Each SORTBY item "name", "name:A" or "name:D" becomes one sort property.
 * Numeric parameters fall back to their defaults when absent and give InvalidParameterValue when
 * they are not numbers.
 */
package oracle.spatial.csw202.protocol.kvp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getRecords.Constraint;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.SortBy;
import oracle.spatial.csw202.protocol.OperationParser;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Node;

/**
 * Understands GetRecords KVP Requests and returns a
 * {@link oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202} object whose Query holds
 * the type names, element set name, element names, constraint and sort order.
 */
public class KVPGetRecordsV202 implements OperationParser {

	@Override
	public CSWRequest getRequest(Object o) throws OWSException {
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException();
		}
		Map<String, String[]> p = (Map<String, String[]>) o;
		// TYPENAMES is read twice: raw here for the Query, and split into a list for the request
		// bean.
		String typeNames = Util.getValue(p, "TYPENAMES");
		String[] elementNames = oracle.spatial.ws.common.Util.getCommaPatternParameter(p, "ELEMENTNAME");
		String constraintText = Util.getValue(p, "CONSTRAINT");
		String language = Util.getValue(p, "CONSTRAINTLANGUAGE");
		String languageVersion = Util.getValue(p, "CONSTRAINT_LANGUAGE_VERSION");
		// An absent SORTBY gives an empty array, which the loop below relies on.
		String[] sortItems = oracle.spatial.ws.common.Util.getCommaPatternParameter(p, "SORTBY");

		// Defaults: start position 1, maximum Constants.MAXRECORDS, hop count 2; parseBoolean
		// makes DISTRIBUTEDSEARCH true only for "true" in any case, so an absent value is false.
		GetRecordsRequestV202 request = new GetRecordsRequestV202(
				oracle.spatial.ws.common.Util.getCommaPatternParameter(p, "TYPENAMES"),
				oracle.spatial.ws.common.Util.getCommaPatternParameter(p, "NAMESPACE"),
				Util.getValue(p, "RESULTTYPE"), Util.getValue(p, "REQUESTID"),
				Util.getValue(p, "OUTPUTFORMAT"), Util.getValue(p, "OUTPUTSCHEMA"),
				getInt(p, "STARTPOSITION", 1), getInt(p, "MAXRECORDS", Constants.MAXRECORDS),
				constraintText, elementNames, language, languageVersion, null, sortItems,
				Boolean.parseBoolean(Util.getValue(p, "DISTRIBUTEDSEARCH")), getInt(p, "HOPCOUNT", 2),
				Util.getValue(p, "RESPONSEHANDLER"));

		Constraint constraint = null;
		if (!Util.isEmpty(constraintText)) {
			// An absent language is taken as FILTER; CQL_TEXT is named in its own message, any
			// other language gets a generic one.
			if (language != null && !Constants.CONSTRAINTLANGUAGE_FILTER.equalsIgnoreCase(language)) {
				throw ExceptionHandler.getOWSException(Constants.CONSTRAINTLANGUAGE_CQL_TEXT.equalsIgnoreCase(language)
						? "Unsupported CQLTEXT Constraint" : "Unsupported constraint language",
						ExceptionHandler.Exception.InvalidParameterValue, "constraintLanguage");
			}
			Node filter;
			// A parse failure and a null result both end in the same InvalidParameterValue with
			// "constraint" as locator.
			try {
				filter = Util.convStringToNode(constraintText);
			} catch (Exception e) {
				filter = null;
			}
			if (filter == null) {
				throw ExceptionHandler.getOWSException("The constraint is not an ogc:Filter",
						ExceptionHandler.Exception.InvalidParameterValue, "constraint");
			}
			// The filter is wrapped in a mutable ArrayList, not the fixed singleton list.
			constraint = new Constraint(new ArrayList<Object>(Collections.singletonList(filter)));
			constraint.setVersion(languageVersion);
		}

		SortBy sortBy = null;
		for (String item : sortItems) {
			int colon = item.lastIndexOf(':');
			// The order is taken after the last ':': "dc:title:D" gives "D", and "dc:title" gives
			// "title", which is not an order.
			String order = colon < 0 ? "" : item.substring(colon + 1);
			boolean hasOrder = "A".equals(order) || "D".equals(order);
			if (sortBy == null) {
				sortBy = new SortBy();
			}
			// With an order the name is cut before that colon, so "dc:title:D" gives "dc:title"
			// DESC; otherwise the item is kept whole, so "dc:title" and "title:d" both sort ASC.
			sortBy.addSortProperty(new SortBy.SortProperty(hasOrder ? item.substring(0, colon) : item,
					"D".equals(order) ? "DESC" : "ASC"));
		}
		// ELEMENTSETNAME is passed raw; the processor trims and validates it.
		request.setQuery(new GetRecordsRequestV202.Query(typeNames, Util.getValue(p, "ELEMENTSETNAME"), elementNames,
				constraint, sortBy));
		return request;
	}

	/**
	 * The parameter as a number, the default when absent; a value that is no number gives
	 * InvalidParameterValue with the parameter as locator.
	 */
	private static int getInt(Map<String, String[]> p, String name, int defaultValue) throws OWSException {
		String value = Util.getValue(p, name);
		// An absent or empty value gives the default, never zero.
		if (Util.isEmpty(value)) {
			return defaultValue;
		}
		try {
			// " 10 " gives 10, but "1.5" or a value beyond int range throws.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw ExceptionHandler.getOWSException(value + " is not a number", ExceptionHandler.Exception.InvalidParameterValue, name);
		}
	}
}

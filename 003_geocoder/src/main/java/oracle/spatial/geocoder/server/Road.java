package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * <b>Description:</b> The implementation of class <code>Road</code> is for
 * resolving road. Resolving road is finding a road candidate match to methods
 * prefect match and probable match of the address based on address attribute
 * <code>base name</code>, <code>house number</code> and <code>postal code</code>.
 */
public class Road {

	/**
	 * The logger of this class.
	 */
	private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.Road");

	/**
	 * Object of <code>CountryProfile</code> including when the class was
	 * instantiated.
	 */
	CountryProfile countryProfile = null;

	// Ignore following address attributes in creating SQL queries
	// = true: do not use following address attributes in creating SQL queries
	// = false: use following address attributes in creating SQL queries
	/**
	 * The system default setting to ignore the street type in creating SQL
	 * queries.
	 */
	final static boolean IGNORE_STYPE = true;
	/**
	 * The system default setting to ignore the prefix and suffix in creating SQL
	 * queries.
	 */
	final static boolean IGNORE_PRE_SUF = true;
	/**
	 * The system default setting to ignore the city name in creating SQL
	 * queries.
	 */
	final static boolean IGNORE_CITY = true;
	/**
	 * The system default setting to ignore the baseName in creating SQL queries.
	 */
	final static boolean IGNORE_BASE = true;
	/**
	 * The system default setting to ignore house number in creating SQL queries.
	 */
	final static boolean IGNORE_HN = true;
	/**
	 * The system default setting to ignore the postal code in creating SQL
	 * queries.
	 */
	final static boolean IGNORE_POSTCODE = true;

	/**
	 * Default minimum map edit distance value
	 */
	final static int EXACT_MATCH_SCORE = 13;

	/**
	 * Indicator if address point table does exist in current schema
	 */
	boolean addressPointTable = false;

    /**
     * Indicator if road point table does exist in current schema
     */
    boolean roadSegmentTable = false;

    /**
     * Identifier of the roadSegment where the road method locates.
     */
    long segmentId = -1;

    /**
     * The road id of the road.
     */
    long roadId = -1;

    /**
     * The string code of transliteration type.
     */
    String transliterationType = null;

	/**
	 * The string code for language of the road name.
	 */
	String languageCode = null;

	/**
	 * BaseName = base street name + street type, if stype != null.
	 */
	String baseName = null;

	/**
	 * Alternative base name, tried in the second search stage when it is set and differs from
	 * baseName.
	 */
	String origBaseName = null;

	/**
	 * Street name of the road method.
	 */
	String streetName = null;

	/**
	 * The street type at the beginning of a baseName.
	 */
	String streetTypeBefore = null;

	/**
	 * The street type at the end of a baseName.
	 */
	String streetTypeAfter = null;

	/**
	 * The full street type at the beginning of a baseName.
	 */
	String streetTypeBeforeFull = null;

	/**
	 * The full street type at the end of a baseName.
	 */
	String streetTypeAfterFull = null;

	/**
	 * The street suffix at the end of a baseName.
	 */
	String streetSuffix = null;

	/**
	 * <code>prefix</code> is the prefix of a baseName.
	 */
	String streetPrefix = null;

	/**
	 * non-abbreviated street prefix
	 */
	String streetFullPrefix = null;

	/**
	 * non-abbreviated street suffix
	 */
	String streetFullSuffix = null;

    /**
     * Left address format indicator. It is set only when roadSegmentTable is true;
     * This data is passed to Address during address resolving.
     */
    String leftAddressFormat = null;
    /**
     * Right address format indicator. It is set only when roadSegmentTable is true.
     * This data is passed to Address during address resolving.
     */
    String rightAddressFormat = null;
    /**
     * Left address scheme indicator. It is set only when roadSegmentTable is true.
     * This data is passed to Address during address resolving.
     */
    String leftAddressScheme = null;
    /**
     * Right address scheme indicator. It is set only when roadSegmentTable is true.
     * This data is passed to Address during address resolving.
     */
    String rightAddressScheme = null;


    /**
     * Indicator if streetType is attached
     */
    String streetTypeAttached = "N";

    /**
     * Candidate street type
     */
    String candidateStreetType = null;

	/**
	 * Together with candidateStreetType, this lets the search use part 2 of the house number as
	 * the base name.
	 */
	boolean baseNameIsStreetType = false;

	/**
	 * When set, streetName is tried as the base name in the fourth search stage.
	 */
	boolean useStreetAsBaseName = false;

	boolean useAltCoordinates = false;

	/**
	 * The id of the Settlement where the road method locates.
	 */
	long settlementId = -1;

	/**
	 * The id of the municipality where the road method locates.
	 */
	long municipalityId = -1;

	/**
	 * The id of the parent area where the road method locates.
	 */
	long parentAreaId = -1;

	/**
	 * The regionID field.
	 */
	long regionId = -1;

    int startHouseNumber = -1;

    int centerHouseNumber = -1;

    int endHouseNumber = -1;


	/**
	 * The left start house number of the road segment.
	 */
	int leftStartHouseNumber = -1;

	/**
	 * The left end house number of the road segment.
	 */
	int leftEndHouseNumber = -1;

	/**
	 * The right start house number of the road segment.
	 */
	int rightStartHouseNumber = -1;

	/**
	 * The right end house number of the road segment.
	 */
	int rightEndHouseNumber = -1;

    /**
     * The left start house number part 2 of the road segment.
     */
    String leftStartHouseNumber2 = null;

    /**
     * The left end house number part 2 of the road segment.
     */
    String leftEndHouseNumber2 = null;

    /**
     * The right start house number part 2 of the road segment.
     */
    String rightStartHouseNumber2 = null;

    /**
     * The right end house number part 2 of the road segment.
     */
    String rightEndHouseNumber2 = null;

	/**
	 * Postal code of the road method, which also is the key property for finding
	 * roads candidates.
	 */
	String postalCode = null;

	/**
	 * The code of country where the road method locates.
	 */
	String countryCode = null;

	/**
	 * The ordinates of the road geometry.
	 */
	double[] ordinates = null;

	/**
	 * The DCA value.
	 */
	int dca = -1;

    /**
     * House number which is the part1 house number like 343 for the house number 343A
     */
    int houseNumber = -1;

    /**
     * House number which is the part2 house number like A for the house
     * number 343A
     */
    String houseNumber2 = null;
	
	/** indicate if the house number is numeric */
	boolean effectiveHNisNumeric = false;

	/**
	 * The ratio of matched house number percent. Value of percent is between 0
	 * and 1.
	 */
	double percent = -1;

	/**
	 * The side of the road on which the found house method locates.
	 */
	char side = ' ';

	/**
	 * The longitude of location of interpolated house number along given segment
	 * line.
	 */
	double locLongitude = 1000.0;

	/**
	 * The latitude of location of interpolated house number along given segment
	 * line.
	 */
	double locLatitude = 1000.0;

	/**
	 * The AdminArea that the class follows.
	 */
	AdminArea area = null;

	/**
	 * The match vector of the road.
	 */
	String matchVector = null;

	/**
	 * result match code for the returned Address object.
	 */
	int matchCode = -1;

	int matchSequence = 0;
	
	/**
	 * final string score for the baseName of current address and the baseName of
	 * this method.
	 */
	int stringScore;

	/**
	 * Oracle Text <code>score(1)</code> of baseName match of current address
	 * and the baseName of this method.
	 */
	int baseNameTextScore = 0;
	
	/**
	 * the postal code score
	 */
	int postalScore;

	/**
	 * Sum of weights from setMatchScore. It ranks roads in sortResult and getGoodMatch.
	 */
	int matchScore = 0;

	/**
	 * The original input of an Address.
	 */
	GeocoderAddress address = null;

	/**
     * The AddressFormat that the class follows.
     */
	AddressFormat addressFormat = null;

	private static final int STRG_MAX = 100;

	private static final int W_INS = 1;

	private static final int W_DEL = 1;

	private static final int W_SUB = 1;


	/**
	 * Constructor to initialize a new Road instance when it is retrieved from
	 * database.
	 * 
	 * @param countryProfile Object of <code>CountryProfile</code> including
     *                       when the class was instantiated.
	 * @param addressFormat AddressFormat defines address child elements
	 */
	public Road(final CountryProfile countryProfile, final AddressFormat addressFormat)
	{
		super();
		this.countryProfile = countryProfile;
		this.addressFormat = addressFormat;
	}
	
	/**
	 * Constructor to initialize a new Road instance when it is retrieved from database.
	 * 
	 * @param countryProfile Object of <code>CountryProfile</code> including when the instance was created.
	 * @param addressFormat AddressFormat defines address child elements
	 * @param setTables Boolean value determine whether to set road and address point tables information
	 */
	public Road(final CountryProfile countryProfile, final AddressFormat addressFormat, Boolean setTables)
	{
		super();
		this.countryProfile = countryProfile;
		this.addressFormat = addressFormat;
		// A null setTables fails on unboxing.
		if(setTables){
			setRoadTables(this.countryProfile);
		}
	}

	/**
	 * Constructor to initialize an Road instance when a GeocoderAddress object is
	 * given.
	 * 
     * @param profile Object of <code>Profile</code> for the country
	 * @param address The input GeocoderAddress object.
	 */
	public Road(final CountryProfile profile, final GeocoderAddress address)
	{
		super();
        // set an srid
        address.setSrid(profile.getSrid());
        this.address = address;
		this.addressFormat = address.addressFormat;
		
        if (address.useStreetAsBaseName)
        {
            useStreetAsBaseName = address.useStreetAsBaseName;
        }

        if (address.useAltCoordinates)
        {
            useAltCoordinates = address.useAltCoordinates;
        }

		// The address's streetTypeBefore flag decides whether its street type fills the before
		// slot or the after slot.
		if (address.streetTypeBefore)
		{
			this.init(profile, address.street, address.baseName, address.origBaseName, address.streetType,
                    null , address.fullStreetType, null, address.streetTypeAttached,
                    address.streetPrefix, address.fullStreetPrefix, address.streetSuffix,
                    address.fullStreetSuffix, address.postalCode, address.baseNameIsStreetType,
                    address.candidateStreetType);
		}
		else
		{
			this.init(profile, address.street, address.baseName, address.origBaseName, null,
                    address.streetType, null, address.fullStreetType, address.streetTypeAttached,                    
                    address.streetPrefix, address.fullStreetPrefix, address.streetSuffix,
                    address.fullStreetSuffix, address.postalCode, address.baseNameIsStreetType,
                    address.candidateStreetType);
		}
	}

	/**
     * Method that is the redundant constructor of the Road class.
     *
     * @param countryProfile Object of <code>CountryProfile</code> including
     *                       when the class was instantiated.
	 * @param streetName Street name without street type.
	 * @param baseName Street name + street type
     * @param origBaseName original base name
	 * @param streetTypeBefore Street type at the beginning of the street name.
	 * @param streetTypeAfter Street type at the end of the street name.
     * @param streetTypeBeforeFull Full street type at beginning of street name
     * @param streetTypeAfterFull Full street type at end of street name.
	 * @param streetTypeAttachedFlag Flag to indicate street type is or not attached
	 * @param streetPrefix Street Prefix of the street name
	 * @param streetFullPrefix Non-abbreviated street prefix
	 * @param streetSuffix Street suffix of the street name
	 * @param streetFullSuffix Non-abbreviated street suffix
	 * @param postalCode Postal code.
	 * @param baseNameIsStreetType flag to indicate base name is stype
	 * @param candidateStreetType candidate stype
	 */
	public void init(final CountryProfile countryProfile, final String streetName,
			final String baseName, final String origBaseName, final String streetTypeBefore,
            final String streetTypeAfter, final String streetTypeBeforeFull,
            final String streetTypeAfterFull, final boolean streetTypeAttachedFlag,
            final String streetPrefix, final String streetFullPrefix, final String streetSuffix,
            final String streetFullSuffix, final String postalCode,
            final boolean baseNameIsStreetType, final String candidateStreetType)
	{
		this.countryProfile = countryProfile;
        this.streetName = streetName;

        // Stored as "Y" or "N", because other code tests "Y".equals and charAt(0) on this value.
        if (streetTypeAttachedFlag)
        {
            this.streetTypeAttached = "Y";
        }
        else
        {
            this.streetTypeAttached = "N";
        }

		// Blank arguments leave the current field value in place rather than clearing it. This
		// matters because resolve calls init again on the same road for alternative names.
		if (streetPrefix != null && streetPrefix.trim().length() > 0)
        {
            this.streetPrefix = streetPrefix;
        }

		if (streetFullPrefix != null && streetFullPrefix.trim().length() > 0)
        {
            this.streetFullPrefix = streetFullPrefix;
        }

		if (streetTypeBefore != null && streetTypeBefore.trim().length() > 0)
        {
            this.streetTypeBefore = streetTypeBefore;
        }

		if (streetSuffix != null && streetSuffix.trim().length() > 0)
        {
            this.streetSuffix = streetSuffix;
        }

		if (streetFullSuffix != null && streetFullSuffix.trim().length() > 0)
        {
            this.streetFullSuffix = streetFullSuffix;
        }

       if (streetTypeAfter != null && streetTypeAfter.trim().length() > 0)
       {
           this.streetTypeAfter = streetTypeAfter;
       }

       // A full type is kept only when it is non-blank and differs from the abbreviation, ignoring
       // case: "ST" with "STREET" is kept, "Street" with "STREET" is not.
       if (!stringsAreEqual(streetTypeBefore, streetTypeBeforeFull) &&
           !stringsAreEqual(null, streetTypeBeforeFull))
       {
           this.streetTypeBeforeFull = streetTypeBeforeFull;
       }

       if (!stringsAreEqual(streetTypeAfter, streetTypeAfterFull) &&
           !stringsAreEqual(null, streetTypeAfterFull))
       {
           this.streetTypeAfterFull = streetTypeAfterFull;
       }
       // After init, baseName is never null.
       if (baseName == null)
       {
			this.baseName = "";
       }
		else
       {
            this.baseName = baseName;
       }

        this.origBaseName = origBaseName;

        this.postalCode = postalCode;

        this.baseNameIsStreetType = baseNameIsStreetType;

        if (candidateStreetType != null && candidateStreetType.trim().length() > 0)
        {
            this.candidateStreetType = candidateStreetType;
        }

        // set the 'road segment table' and 'address point table' flags
		setRoadTables(this.countryProfile);
   }

		/**
		 * Set values on roadSegmentTable and addressPointTable depending on country
		 * profile.
		 * 
		 * @param profile Object of <code>Profile</code> for the country.
		 */
		private void setRoadTables(CountryProfile profile) {

			addressPointTable = false;
			roadSegmentTable = false;

			// Without a GC username, the DB user names the schema in the key.
			if ((profile.getGCUsername() == null || profile.getGCUsername().trim()
					.length() == 0)) {
				String dbHost = "";
				String dbSid = "";
				String hashKey = "";
				
				if (profile.getDBHost() != null){
					dbHost = profile.getDBHost();
				}
				
				if (profile.getDBSid() != null){
					dbSid = profile.getDBSid();
				}					
				
				// The key has the form "HOST:SID:USER:SUFFIX", upper-cased, with a null host or
				// sid left empty (for example "::USER:SUFFIX"). It must be built the same way the
				// CountryProfileList tables were filled.
				hashKey = ""
						+ dbHost.trim() + ":" 
						+ dbSid.trim() + ":"
						+ profile.getDBUser().trim() + ":"
						+ profile.getTableSuffix().trim();
				hashKey = hashKey.toUpperCase().trim();
				
				// Only the presence of the key is checked; the stored value is not used here.
				if (CountryProfileList.addressTableHash.get(hashKey) != null) {
					addressPointTable = true;
				}
				
				if (CountryProfileList.roadSegmentTableHash.get(hashKey) != null) {
					roadSegmentTable = true;
				}				

			} else {
				String dbHost = "";
				String dbSid = "";
				String hashKey = "";				
				if (profile.getDBHost() != null) {
					dbHost = profile.getDBHost();
				}
				if (profile.getDBSid() != null) {
					dbSid = profile.getDBSid();
				}
				
				// The GC username is expected to contain a dot. The text before its last dot is
				// used as the schema part of the key.
				hashKey = ""
						+ dbHost.trim() + ":"
						+ dbSid.trim() + ":"
						+ profile.getGCUsername().trim().toUpperCase().substring(0, profile.getGCUsername().lastIndexOf("."))+ ":"
						+ profile.getTableSuffix().trim();				
				hashKey = hashKey.toUpperCase().trim();
				
				if (CountryProfileList.addressTableHash.get(hashKey) != null) {
					addressPointTable = true;
				}
				
				if (CountryProfileList.roadSegmentTableHash.get(hashKey) != null) {
					roadSegmentTable = true;
				}				
			}
		}

  	/**
  	 * Derive housenumber including any secondary information like A or B from
  	 * current matched house number (houseNumber) and part two of the house number
  	 * (houseNumber2).
  	 * 
  	 * @return String houseNumber including any secondary information
  	 */
  	private String getMatchedHouseNumber() {
  		
  		String houseNumberExt = "";
  		
        // This sets houseNumber2 to "" when it was null, and the change stays on the road
        // afterwards.
        if (houseNumber2 == null){
  			houseNumber2 = "";
  		}
  		
  		// 343 with "A" gives "343A", -1 with "A" gives "A", and -1 with no part 2 gives null.
  		if (houseNumber <= 0){
  			houseNumberExt = houseNumber2;
  		} else {
  			houseNumberExt = houseNumber + houseNumber2;
  		}
  		if (houseNumberExt != null && houseNumberExt.trim().length() == 0) {
  			houseNumberExt = null;
  		}  		
  		return houseNumberExt;
  	}

	/**
	 * Method to create and return a new GeocoderAddress object based on the
	 * calling Road object.
	 * 
	 * @param profile Object of <code>Profile</code> for the country.
	 * @param address Sub-address object without Region and Settlement info
	 * @return An Address object.
	 */
	public GeocoderAddress toAddress(final CountryProfile profile, final GeocoderAddress address)
	{
		// create a new address corresponding to this method
		GeocoderAddress address1 = new GeocoderAddress();

        // set the id of the match to the same id as the original address in order
        // to make sure that the matching matches the original input
        address1.id = address.id;

		// The country comes from this road here, but from the input address in the overload below.
		address1.country = this.countryCode;

		address1.street = this.streetName;

		address1.baseName = this.baseName;

		address1.streetPrefix = this.streetPrefix;

		address1.streetSuffix = this.streetSuffix;

		if (streetTypeBefore != null)
		{
			address1.streetType = this.streetTypeBefore;
			address1.streetTypeBefore = true;
		}
		else
		{
			address1.streetType = this.streetTypeAfter;
			address1.streetTypeBefore = false;
		}

		if ("Y".equals(this.streetTypeAttached))
        {
            address1.streetTypeAttached = true;
        }
        else
        {
            address1.streetTypeAttached = false;
        }


		address1.houseNumber = this.getMatchedHouseNumber();

		address1.edgeId = this.segmentId;

		address1.side = this.side;

        // guard for percent
        if (this.percent < 0.0)
        {
            address1.percent = 0.0;
        }
        else
        {
			address1.percent = this.percent;
        }

		double[] ds = new double[2];
		ds[0] = this.locLongitude;
		ds[1] = this.locLatitude;
		address1.coordinates = ds;

		// matchCode and matchVector come from setMatchCode, which must have run first, because the
		// vector is passed to a StringBuffer constructor below.
		address1.matchCode = this.matchCode;

		address1.matchMode = address.matchMode;

        // put together the potential errorMessage based on the match vector
		address1.errorMessage = new StringBuffer(this.matchVector);

        // assign postal code
        address1.postalCode = this.postalCode;

        // assign the dca
        address1.dca = this.dca;

        // if the postal codes are the same, assign the
        // attributes corresponding to the postal code.
        if (stringsAreEqual(address.postalCode, address1.postalCode))
        {
            // The add-on and full postal code of the input are kept only when the matched postal
            // code is the same. Otherwise the full code is just the matched one.
            address1.postalAddonCode = address.postalAddonCode;
            address1.fullPostalCode = address.fullPostalCode;
        }
        else
        {
            address1.fullPostalCode = address1.postalCode;
        }

		// area must be set on this road; fetched roads always get one.
		if (this.area.isSettlement() == true)
		{
			Settlement area = (Settlement) this.area;

			if (countryProfile.treatSettlementAsCity() && !stringsAreEqual(area.municipalityName, null))
			{
				address1.subArea = area.realName;
				address1.builtUpArea = area.municipalityName;
			}
			else
			{
				address1.builtUpArea = area.realName;
			}

			address1.settlement = area.realName;

			/*
			 * The municipality is only filled in when municipalities are allowed
			 * and the country profile treats the settlement as a city.
			 */
			if (countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity()) {
				address1.municipality = area.municipalityName;
			}


            /*
             *  fill in the 'order 1' (e.g., region for NA and CAN) information
             *  This is to make sure that the region printed out is the region
             *  corresponding to the settlement in the output, even if there
             *  is more than one candidate region to choose from
             */
            address1.order1 = area.regionName;

		}
		else if (this.area.isMunicipality() == true)
		{
			Municipality area = (Municipality) this.area;

			/*
			 * If road is matched to a Municipality then it is chosen as
			 * builtUpArea.
			 */
			address1.builtUpArea = area.realName;

			// set the order 1 information (e.g., region for NA and CAN)
			address1.order1 = area.regionName;

			// a municipality with a settlement of the same name is also the settlement
			if (area.sameNameSettlement != null){
				address1.settlement = area.realName;
			} 

			address1.municipality = area.realName;
		}

        // set an input vector to the new address,
        // so the same input vector can be output in the end
        address1.setInputVector(address.getInputVector());

        // The SRID comes from the profile here, but is copied from the input address in the
        // overload below.
        address1.srid = profile.getSridInt();

		return address1;
  	}

	/**
	 * Method to create and return a new Address object based on the calling
	 * Road object.
	 * 
	 * @param address Sub-address object without Region and Settlement info
	 * @return An Address object.
	 */
	public GeocoderAddress toAddress(final GeocoderAddress address)
	{
		// create a new address corresponding to this method
		GeocoderAddress address1 = new GeocoderAddress();

        // set the id of the match to the same id as the original
        // address in order to make sure that the matching
        // matches the original input
        address1.id = address.id;

		address1.country = address.country;

		address1.street = this.streetName;

		address1.baseName = this.baseName;

		address1.streetPrefix = this.streetPrefix;

		address1.streetSuffix = this.streetSuffix;

		if (streetTypeBefore != null)
		{
			address1.streetType = this.streetTypeBefore;
			address1.streetTypeBefore = true;
		}
		else
		{
			address1.streetType = this.streetTypeAfter;
			address1.streetTypeBefore = false;
		}

		if ("Y".equals(this.streetTypeAttached))
        {
            address1.streetTypeAttached = true;
        }
        else
        {
            address1.streetTypeAttached = false;
        }

		address1.houseNumber = getMatchedHouseNumber();

		address1.edgeId = this.segmentId;

		address1.side = this.side;

        // guard for percent
        if (this.percent < 0.0)
        {
            address1.percent = 0.0;
        }
        else
        {
			address1.percent = this.percent;
        }

		double[] ds = new double[2];
		ds[0] = this.locLongitude;
		ds[1] = this.locLatitude;
		address1.coordinates = ds;

		address1.matchCode = this.matchCode;

		address1.matchMode = address.matchMode;

		// the error message is built from the match vector
		address1.errorMessage = new StringBuffer(this.matchVector);

        // assign postal code
        address1.postalCode = this.postalCode;

        // assign the dca
        address1.dca = this.dca;

        // if the postal codes are the same, assign the
        // attributes corresponding to the postal code.
        if (stringsAreEqual(address.postalCode, address1.postalCode))
        {
            address1.postalAddonCode = address.postalAddonCode;
            address1.fullPostalCode = address.fullPostalCode;
        }
        else
        {
            address1.fullPostalCode = address1.postalCode;
        }

		if (this.area.isSettlement())
		{
			Settlement area = (Settlement) this.area;

			/*
			 * If the settlement is treated as a city and sub areas are allowed
			 * by the address format, the settlement becomes the sub area and
			 * the municipality the built up area.
			 */
			if (countryProfile.treatSettlementAsCity() && !stringsAreEqual(area.municipalityName, null)
					&& address.addressFormat.subAreaIsAllowed())
			{
				address1.subArea = area.realName;
				address1.builtUpArea = area.municipalityName;
			}
			else
			{
				address1.builtUpArea = area.realName;
			}

            /*
             *  fill in the 'order 1' (e.g., region for NA and CAN) information
             *  This is to make sure that the region printed out is the region
             *  corresponding to the settlement in the output, even if there
             *  is more than one candidate region to choose from
             */
            address1.order1 = area.regionName;
            address1.settlement = area.realName;

			/*
			 * The municipality is only filled in when municipalities are allowed
			 * and the country profile treats the settlement as a city.
			 */
			if (countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity()) {
				address1.municipality = area.municipalityName;
			}

		}
		else if (this.area.isMunicipality())
		{
			Municipality area = (Municipality) this.area;

			/*
			 * If road is matched to a Municipality then it is chosen as
			 * builtUpArea.
			 */
			address1.builtUpArea = area.realName;

            // set the order 1 information (e.g., region for NA and CAN)
            address1.order1 = area.regionName;

			// a municipality with a settlement of the same name is also the settlement
			if (area.sameNameSettlement != null) {
				address1.settlement = area.realName;
			}

			address1.municipality = area.realName;
		}

        // set an input vector to the address,
        // so that this same information can be output for the address in the end
        address1.setInputVector(address.getInputVector());

        address1.srid = address.srid;

		return address1;
  	}

	/**
	 * Resolves the roads of the address in the given areas. Alternative base
	 * names and a house number contained in the base name are tried when no
	 * exact match is found, and address points are used when available.
	 *
     * @param config geocoding config
	 * @param allSettlements settlement list
	 * @return Road list resolved
     * @throws GeocoderException when existing problems.
	 */
  	public ArrayList resolve(GeocoderConfig config, final ArrayList allSettlements) throws GeocoderException {

        // start off with a fake value for the HN number
  		int hNumber = -1;
  		ArrayList result = null;


  		// get number value
		  try
        {
          // A parse failure leaves -1, and effectiveHNisNumeric is only ever set to true. Once any
          // pass parsed a number, the flag stays set for later passes.
          hNumber = Integer.parseInt(address.houseNumber);
			effectiveHNisNumeric = true;
        }
        catch (Exception ignore) {;}

		// determine routes with exact match and probable match
		result = resolve(
			config,
			allSettlements,
      	      hNumber,
         	   address.fullHouseNumber,
         	   address.matchMode,
				address.nMultiMatch);

        // Full name matches count as exact here. This list is not recomputed after the alternative
        // pass, so the space split pass below also runs whenever the first pass had no exact
        // match.
        ArrayList exactMatch = this.getExactMatch(result, true);

  		// find alternative (cut-off, corrected etc.) roadmethods
  		if ((exactMatch == null || exactMatch.size() == 0) && address.altBaseName != null)
  		{
                ArrayList result2 = result;
                try {
                    hNumber = Integer.parseInt(address.altHouseNumber);
				  effectiveHNisNumeric = true;
                } catch (Exception ignore){
                	;
                }
  			// init overwrites the name fields of this road, so later passes and setMatchCode on
  			// the candidates compare against the alternative name.
  			if (address.altStreetTypeBefore)
  			{
                    this.init(countryProfile, address.street, address.altBaseName,
                            address.altOrigBaseName, address.altStreetType, null,
                            null, null, address.altStreetTypeAttached, address.altStreetPrefix,
                            address.altFullStreetPrefix, address.altStreetSuffix,
                            address.altFullStreetSuffix, address.postalCode,
                            address.baseNameIsStreetType, address.candidateStreetType);
  			}
  			else
  			{
                    this.init(countryProfile, address.street, address.altBaseName,
                            address.altOrigBaseName, null, address.altStreetType,
                            null, null, address.altStreetTypeAttached, 
                            address.altStreetPrefix, address.altFullStreetPrefix,
                            address.altStreetSuffix, address.altFullStreetSuffix,
                            address.postalCode, address.baseNameIsStreetType, 
                            address.candidateStreetType);
  			}

  			result = resolve(config, allSettlements, hNumber,
                    address.altFullHouseNumber, address.matchMode, address.nMultiMatch);
  			// Alternative results come first, then the earlier ones. When filtering finds nothing
  			// good, the unfiltered union is kept.
  			result.addAll(result2);
                ArrayList filtered = filterResult(result, address.matchMode);
                if (filtered != null && filtered.size() > 0){
                	result = filtered;
                }
  		}

        // check for roads which might have a wrong HN element in the baseName,
        // if there has not been an exact match yet
        if ((exactMatch == null || exactMatch.size() == 0) &&
            address.fullHouseNumber != null &&
            address.fullHouseNumber.indexOf(" ") > 0)
        {
            // A house number with a space may hold part of the name: "12 B" with base name "MAIN"
            // searches number 12 on "B MAIN". This writes altBaseName and altFullHouseNumber back
            // into the caller's address.
            ArrayList result2 = result;
            int spaceHNumber = -1;

            if (address.baseName == null)
            {
                // Without any base name, the whole house number text becomes the base name and no
                // number is searched.
                address.altBaseName = address.fullHouseNumber;
                address.altFullHouseNumber = null;
            }
            else
            {
                int spaceIndex = address.fullHouseNumber.indexOf(" ");

                // initialize the HN
                try
                {
                    spaceHNumber = Integer.parseInt(address.fullHouseNumber.substring(0, spaceIndex));
				  effectiveHNisNumeric = true;
                }
                catch (Exception e){;}

                address.altBaseName = address.fullHouseNumber.substring(spaceIndex, address.fullHouseNumber.length()).trim() + " " + address.baseName;
            }

            // initialize this road
            if (address.streetTypeBefore)
            {
                this.init(countryProfile, address.street, address.altBaseName,
                        address.altOrigBaseName, address.streetType, null,
                        address.fullStreetType, null, address.streetTypeAttached, 
                        address.streetPrefix, address.fullStreetPrefix,
                        address.streetSuffix, address.fullStreetSuffix, address.postalCode,
                        address.baseNameIsStreetType, address.candidateStreetType);
            }
            else
            {
                this.init(countryProfile, address.street, address.altBaseName,
                        address.altOrigBaseName, null, address.streetType,
                        null, address.fullStreetType, address.streetTypeAttached, 
                        address.streetPrefix, address.fullStreetPrefix,
                        address.streetSuffix, address.fullStreetSuffix, address.postalCode,
                        address.baseNameIsStreetType, address.candidateStreetType);
            }

            result = resolve(config, allSettlements, spaceHNumber,
                    address.altFullHouseNumber, address.matchMode, address.nMultiMatch);
            result.addAll(result2);
            ArrayList filtered = filterResult(result, address.matchMode);
            if (filtered != null && filtered.size() > 0)
            {
                result = filtered;
            }

        }

        // check if there is an address point table that can be used
        if (this.roadSegmentTable && this.addressPointTable) {
        	// Address points are consulted only when both the road segment and the address point
        	// tables are registered for this profile.
        	result = resolveAddressPoint(config, result, address.fullHouseNumber, address.useAltCoordinates);
        }

  		return result;
  	}

  	/**
     * Resolves the roads in the given areas, first with house number
     * matching and then by name only.
     *
     * @param config geocoding config
     * @param allSettlements the all settlements
     * @param hNumber the house number
     * @param fullHouseNumber the fullHouseNumber
     * @param mode Match mode for current address
     * @param maxMatches the max matches
     * @return A list of resolved <code>road</code>
     * @throws GeocoderException when existing problems.
  	 */
    private ArrayList resolve(GeocoderConfig config, final ArrayList allSettlements,
			final int hNumber, final String fullHouseNumber, final MatchMode mode,
			final int maxMatches) throws GeocoderException {

		// input check
		if (allSettlements == null || allSettlements.size() == 0) {
			log.warn("There is no candidate in area list to resolve.");
			return null;
		}

		// initialize pre-fetch result
		ArrayList result = new ArrayList(4);

		// save input roadmethod properties
		String baseName = this.baseName;
		// The originals are saved because adjustStreetName and the stages rewrite baseName, the
		// prefix, the suffix and the street types on this object in place. Types, prefix and
		// suffix are restored at the start of every outer stage.
		String streetPrefix = this.streetPrefix;
		String streetFullPrefix = this.streetFullPrefix;		
		String streetSuffix = this.streetSuffix;
		String streetFullSuffix = this.streetFullSuffix;		
		final String streetTypeBefore = this.streetTypeBefore;
		final String streetTypeAfter = this.streetTypeAfter;
		final String separator = ("Y".equals(this.streetTypeAttached)) ? "" : " ";

		// set last attributes of current roadmethod(except streetTypes)
		this.houseNumber = hNumber;
		this.houseNumber2 = this.getHouseNumberPart2(fullHouseNumber);
		
		// keep the house number parts for the search without house number matching
		int verifyHouseNumber = hNumber;
		// Stage 2 clears houseNumber2, so part 2 is kept here and restored before the name-only
		// search.
		String verifyFullHouseNumber = this.houseNumber2;
		// A house number search runs for a positive number or any given house number text, even a
		// non-numeric one such as "A".
		boolean searchHn = hNumber>0 || fullHouseNumber != null;

		boolean useSoundex = false;

		boolean useContextRoad = this.countryProfile.useContextRoad();

		int stringScore = -1;

		/*
		 * If the house number was given, try it with house number matching first.
		 * If an exact or highly confident match is found, return it,
		 * otherwise collect the fetched roads.
		 */
		if (searchHn) {

			// The outer stages try different base names: 0 as given, 1 origBaseName when it
			// differs, 2 house number part 2 as base name, 3 streetName when useStreetAsBaseName
			// is set, 4 soundex when the profile allows it and base names need not match exactly.
			// A stage that does not apply is skipped by continue.
			for(int stageTwo = 0; stageTwo < 5; ++stageTwo)
            {
                this.streetTypeAfter = streetTypeAfter;
                this.streetTypeBefore = streetTypeBefore;
                this.streetPrefix = streetPrefix;
                this.streetSuffix = streetSuffix;
                int textScore = -1;
                boolean useAltBaseName = false;

                if (stageTwo == 1)
                {
                    if (origBaseName == null ||
                            baseName.equals(origBaseName))
                    {
                        continue; // for-loop
                    }
                    this.baseName = origBaseName;
                }
                else if (stageTwo == 2)
                {
                    // When the base name was itself recognised as a street type, part 2 of the
                    // house number becomes the base name and the candidate type the type after.
                    // For "12 PARK" parsed as number 12, part "PARK" and base name "AVE", the name
                    // searched is "PARK" with type "AVE". Without such a type, part 2 is used only
                    // when no base name exists.
                    if ((this.streetTypeAfter == null &&
                            this.streetTypeBefore == null &&
                            baseNameIsStreetType &&
                            candidateStreetType != null &&
                            this.houseNumber2 != null))
                    {
                        this.streetTypeAfter = candidateStreetType;
                        this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                        this.houseNumber2 = null;
                    }
                    else if(this.houseNumber2 != null &&
                            stringsAreEqual(null, baseName))
                    {
                        this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                        this.houseNumber2 = null;
                    }
                    else
                    {
                        continue;
                    }
                }
                else if (stageTwo == 3)
                {
                    if (!useStreetAsBaseName)
                    {
                        continue;
                    }
                    this.baseName = streetName;
                    this.streetTypeAfter = null;
                    this.streetTypeBefore = null;
                    this.streetPrefix = null;
                    this.streetSuffix = null;
                }
                else if (stageTwo == 4)
                {
                    // soundex search as last stage
                    if (mode.matchBaseName || !this.countryProfile.useSoundex()){
                        continue;
                    }
                    this.baseName = baseName;
                    useSoundex = true;
                }

                // The inner stages choose how prefix and street type are joined into the name (see
                // adjustStreetName). The house number search tries three variants; the name-only
                // search below tries two.
                for(int stageOne = 0; stageOne < 3; ++stageOne)
                {
                    // do not use different degrees of string matching
                    // if the Road is being built up in the optimized fashion
                    if (!useContextRoad || stageTwo != 0 || mode.matchBaseName)
                    {
                        // The context road text search applies only to the first outer stage and
                        // only when base names need not match exactly.
                        stringScore = adjustStreetName(stageOne, separator,
                            baseName, streetPrefix, streetSuffix, streetTypeBefore, streetTypeAfter);
                    }
                    else
                    {
                        // if the stageOne is == 1 and the text score is smaller
                        // than a given thresold, then try again with a text search
                        if (stageOne == 1 && textScore < 0 &&
                                this.baseName != null &&
                                this.baseName.trim().length() > 8)
                        {
                            // For names longer than 8 characters, an Oracle Text search is
                            // inserted between inner stages 0 and 1. stageOne is stepped back,
                            // this pass runs with textScore set, and the next pass clears
                            // textScore and runs stage 1 normally.
                            textScore = config.fuzzyStrDist;

                            // reset the stageOne so that another attempt can be made
                            --stageOne;

                            useAltBaseName = false;
                        }
                        else
                        {
                            stringScore = adjustStreetName(stageOne, separator,
                                baseName, streetPrefix, streetSuffix, streetTypeBefore, streetTypeAfter);

                            textScore = -1;

                            // set the alt base name flag
                            if (stageOne == 0 && this.baseName != null &&
                                this.baseName.trim().length() > 8)
                            {
                                useAltBaseName = true;
                            }
                            else
                            {
                                useAltBaseName = false;
                            }
                        }
                    }

                    // adjustStreetName returns -1 for a stage that does not apply, and a blank
                    // name cannot be searched.
                    if (stringScore < 0 || stringsAreEqual(this.baseName, null))
                    {
                        continue; // for-loop
                    }

                    this.baseName = this.baseName.trim();

                    ArrayList fetchResult = fetchRoadsWithMatchedHN(
                        allSettlements, hNumber, this.houseNumber2, mode, config, stringScore,
                        useSoundex, textScore);

                    ArrayList filteredResult = null;

                    // Get the exact and highly confident matches
                    filteredResult = filterResult(fetchResult, mode);

                    // The first exact or good match list ends the whole search. Weaker rows are
                    // only collected.
                    if (filteredResult != null && filteredResult.size() > 0)
                    {
                        return filteredResult;
                    }

                    // if there has not been a good match yet,
                    // add the hard matched result to the pre-fetch result
                    if (fetchResult != null && fetchResult.size() > 0)
                    {
                        result.addAll(fetchResult);
                    }

                    // do not loop again if the baseName is not abbreviated
                    if (!useAltBaseName &&
                            stringsAreEqual(this.streetFullPrefix, null) &&
                            stringsAreEqual(this.streetTypeBefore, null) &&
                            (this.baseName.length() >= config.fuzzyLeadingCharMatch ||
                                stringsAreEqual(this.streetTypeAfter, null)))
                    {
                        // Later inner stages are tried only when something can still be joined to
                        // the name: an alternative name, a full prefix, a type before, or a short
                        // name with a type after.
                        break;
                    }
                }
            }
		}

        /*
         * If no good matches have been found with the house number and
         * the matchMode requires the house number to match,
         * then the collected results are returned
         */
        if (mode.matchHouseNumber && hNumber > 0)
        {
            // When the match mode requires the house number and a positive one was given, the
            // name-only search is skipped. The collected rows are returned unsorted and may be
            // empty.
            return result;
        }
        
        /*
         * Otherwise, still try to search for roads in the normal
         * fashion
         */
        this.baseName = baseName;
        // The name-only search starts again from the saved originals, because the stages above
        // left their last variant on this object.
        this.streetPrefix = streetPrefix;
        this.streetSuffix = streetSuffix;
        this.streetTypeBefore = streetTypeBefore;
        this.streetTypeAfter = streetTypeAfter;

        this.houseNumber2 = verifyFullHouseNumber;

        useSoundex = false;
        stringScore = -1;

        // try to fetch any roads without doing the check
        // on the house number
        for(int stageTwo = 0; stageTwo < 5; ++stageTwo)
        {
            this.streetTypeAfter = streetTypeAfter;
            this.streetTypeBefore = streetTypeBefore;
            this.streetPrefix = streetPrefix;
            this.streetSuffix = streetSuffix;
            int textScore = -1;
            boolean useAltBaseName = false;
	
            if (stageTwo == 1)
            {
                if (origBaseName == null ||
                        baseName.equals(origBaseName))
                {
                    continue; // for-loop
                }
                this.baseName = origBaseName;
            }
            else if (stageTwo == 2)
            {
                if ((this.streetTypeAfter == null &&
                        this.streetTypeBefore == null &&
                        baseNameIsStreetType &&
                        candidateStreetType != null &&
                        this.houseNumber2 != null))
                {
                    this.streetTypeAfter = candidateStreetType;
                    this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                    this.houseNumber2 = null;
                }
                else if(this.houseNumber2 != null &&
                        stringsAreEqual(null, baseName))
                {
                    this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
                    this.houseNumber2 = null;
                }
                else
                {
                    continue;
                }
            }
            else if (stageTwo == 3)
            {
                if (!useStreetAsBaseName)
                {
                    continue;
                }
                this.baseName = streetName;
                this.streetTypeAfter = null;
                this.streetTypeBefore = null;
                this.streetPrefix = null;
                this.streetSuffix = null;
            }
            else if (stageTwo == 4)
            {
                // soundex search as last stage
                if (mode.matchBaseName || !this.countryProfile.useSoundex()){
                    continue;
                }
                this.baseName = baseName;
                useSoundex = true;
            }

            for(int stageOne = 0; stageOne < 2; ++stageOne)
            {
                if (!useContextRoad || stageTwo != 0 || mode.matchBaseName)
                {
                    stringScore = adjustStreetName(stageOne, separator,
                        baseName, streetPrefix, streetSuffix, streetTypeBefore, streetTypeAfter);
                }
                else
                {
                    // if the stageOne is == 1 and the text score is smaller
                    // than a given thresold, then try again with a text search
                    if (stageOne == 1 && textScore < 0 &&
                            this.baseName != null &&
                            this.baseName.trim().length() > 8)
                    {
                        textScore = config.fuzzyStrDist;

                        // decrease the counter so that this loop can continue
                        --stageOne;

                        useAltBaseName = false;
                    }
                    else
                    {
                        stringScore = adjustStreetName(stageOne, separator,
                            baseName, streetPrefix, streetSuffix, streetTypeBefore, streetTypeAfter);

                        textScore = -1;

                        // set the alt base name flag
                        if (stageOne == 0 && this.baseName != null &&
                            this.baseName.trim().length() > 8)
                        {
                            useAltBaseName = true;
                        }
                        else
                        {
                            useAltBaseName = false;
                        }
                    }
                }

                if (stringScore < 0 || stringsAreEqual(this.baseName, null))
                {
                    continue; // for-loop
                }

                this.baseName = this.baseName.trim();

                ArrayList fetchResult = fetchRoadsWithMatchedName(allSettlements,
                    verifyHouseNumber, mode, config, stringScore, useSoundex, textScore);

                ArrayList filteredResult = null;
                if (fetchResult != null && fetchResult.size() > 0)
                {
                    // Get the exact matches
                    filteredResult = getExactMatch(fetchResult, true);

                    if (filteredResult != null && filteredResult.size() > 0)
                    {
                        // Here full street name, settlement and postal code matches also count as
                        // exact and end the search.
                        return filteredResult;
                    }

                    // if there has not been a good match yet,
                    // add the hard matched result to the pre-fetch result
                    if (fetchResult != null)
                    {
                        result.addAll(fetchResult);
                    }
                }

                // do not loop again if the baseName is not abbreviated
                if (!useAltBaseName &&
                        stringsAreEqual(this.streetFullPrefix, null) &&
                        stringsAreEqual(this.streetTypeBefore, null) &&
                        (this.baseName.length() >= config.fuzzyLeadingCharMatch ||
                            stringsAreEqual(this.streetTypeAfter, null)))
                {
                    break;
                }
            }
        }

		if (result == null || result.size() == 0) {

			log.warn("After exhaustive geocoding, no results were obtained in resolve process.");
			return result;

		}

        // Every row collected by either search is ranked together. maxMatches caps the count, but
        // the best road is kept even for 0.
        ArrayList sortedResultList = sortResult(result, maxMatches);

		return sortedResultList;
  	}

	/**
	 * Method to resolve the correct house number given a fetched list of road
	 * objects by looking up the address point table. The location and house
	 * number of the roads found there are overridden.
	 * @param config geo config
	 * @param result an ArrayList of roads
         * @param fullHouseNumber full house number
         * @param useAltCoordinates boolean flag to indicate if alt coord should be used
	 * @return An ArrayList of Road objects.
     * @throws GeocoderException when existing problems.
	 */
    protected ArrayList resolveAddressPoint(GeocoderConfig config, final ArrayList result,
                                          final String fullHouseNumber, final boolean useAltCoordinates)
            throws GeocoderException {
		
		/* check if calling parameters are valid. */

		// result
		if (result == null || result.size() == 0) {
			log.warn("The result list or House Number was empty or null.");
			return result;
        }

		// house number
		if (fullHouseNumber == null || fullHouseNumber.trim().length()== 0) {
			log.warn("The result list or House Number was empty or null.");
			return result;
		}

		/*
		 * SQL:
		 * for each object in collection result find the gc_address_point by:
		 * where house_number=fullHouseNumber
		 * and road_id=roadId and country_code_2=countryCode
		 */
		
		final String fullHN = fullHouseNumber.trim();
		String gcUsername = "";
		// A GC username is used as given as the table qualifier, so it has to end with its own
		// dot. A DB user gets the dot appended, and with neither the table is unqualified.
		if (countryProfile.getGCUsername() != null && countryProfile.getGCUsername().trim().length() != 0) {
			gcUsername = countryProfile.getGCUsername().toUpperCase();
		} else if ((countryProfile.getDBUser() != null && countryProfile.getDBUser().trim().length () != 0)){
			gcUsername = countryProfile.getDBUser().toUpperCase() + ".";
		}

		String longColumn = "addr_long";
		String latColumn = "addr_lat";

        // set the longColumn and latColumn to the
        // display columns if use AltCoordinates
        if (useAltCoordinates)
        {
            // Alternative coordinates come from the display columns instead of the address
            // columns.
            longColumn = "display_long";
            latColumn = "display_lat";
        }

		final String SQL_STRING = "SELECT " + longColumn + ", " +
                    latColumn + ", percent, side, road_segment_id, address_point_id " +
                    "FROM " + gcUsername + "gc_address_point" + countryProfile.getTableSuffix() + " a " +
                    "WHERE house_number=? " +
                    "AND road_id=? " +
                    "AND country_code_2=?";



        long rsId = -1;
		long apId = -1;

		/*
		 * Open connection and init PreparedStatement and ResultSet.
		 */
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// connect
			con = config.getConnection();
			// prepare statement
			
			ps = con.prepareStatement(SQL_STRING);

			final Hashtable uniqueCombinationHash = new Hashtable(result.size());

			// loop result
			for (int i = result.size() - 1; i >= 0; i--) {

				// The loop runs from the end so that result.remove(i) never shifts an entry not
				// yet visited.
				final Road road = (Road) result.get(i);

				// is there something to be done?
				if (!road.houseNumberMatched()
					&& road.percent < 0) {
					// A road is looked up when either its house number matched or it has a
					// percent. Only roads with neither are skipped.
					continue; // for
				}

				// prepare statement
				ps.setString(1, fullHN);
				ps.setLong(2, road.roadId);
				ps.setString(3, road.countryCode);
				// execute query
				rs = ps.executeQuery();

				// Only the first matching address point is used.
				if (rs.next()) {

					// rsId
					rsId = rs.getLong("road_segment_id");

					// getLong returns 0 for SQL NULL, so wasNull tells a missing segment id apart.
					// A point needs at least one of the two ids.
					if (rs.wasNull()) {

						// apId
						apId = rs.getLong("address_point_id");

						if (rs.wasNull()) {
							continue; // for
						}

					}

					// sanity check of road
					if (road.streetName == null
						|| road.streetName.trim().length() == 0) {
						continue; // for
					}
					// The key is house number, road id, street name, country and settlement.
					// Because of the backward loop, the entry nearer the end of the list wins and
					// earlier duplicates are removed.
					if (uniqueCombinationHash.get(
							fullHN.toUpperCase() + ":" +
							road.roadId + ":" +
							road.streetName.toUpperCase() + ":" +
							road.countryCode + ":" +
							road.settlementId) != null) {
						result.remove(i);
						continue; // for
					} else {
						uniqueCombinationHash.put(fullHN.toUpperCase() + ":" +
								road.roadId + ":" +
								road.streetName.toUpperCase() + ":" +
								road.countryCode + ":" +
								road.settlementId, road);
					}

					// set properties on road and finish
					road.locLongitude = rs.getDouble(longColumn);
					road.locLatitude = rs.getDouble(latColumn);
					road.percent = rs.getDouble("percent");
					String s = rs.getString("side");
					if (s != null && s.length() > 0){
						road.side = s.charAt(0);
					}

					// set segment id by rs (ideally) or ap instead of road's
					road.segmentId = rsId;

					// A missing segment id arrives as 0 and falls back to the address point id.
					if (road.segmentId <= 0){
						road.segmentId = apId;
					}
                    
                    //set the house number for output
                    try{
                        road.houseNumber2 = null;
                        // "343" sets number 343 without part 2. "343A" sets part 2 "A" and number
                        // 343 from the text before "A". "A" sets part 2 "A" and keeps the previous
                        // number.
                        road.houseNumber = Integer.parseInt(fullHN);                         
                    }
                    catch (NumberFormatException nfe)
                    {
                        road.houseNumber2 = this.getHouseNumberPart2(fullHN);
                        if (fullHN.length() > road.houseNumber2.length()) {
                            try {
                            road.houseNumber = Integer
                                    .parseInt(fullHN.substring(0, fullHN
                                            .indexOf(road.houseNumber2)));
							} catch (Exception e) {
								;
							}
                        } 
                    }

					// 'X' at position 2 marks coordinates taken from an address point.
					StringBuffer mv = new StringBuffer(road.matchVector);
					mv.setCharAt(2, 'X');
					road.matchVector = new String(mv);

					// replace
					result.remove(i);
					result.add(i, road);

				}

				if(rs != null){

					try {
						rs.close();
						rs = null;
					} catch (Exception ex2) {
						log.error(ex2);
					}
				}

			}

		} catch (SQLException sqle) {

			// Errors are only logged. The list is returned with the roads updated before the
			// failure.
			log.error(sqle);

		} catch (Exception e) {

			log.error(e);

		} finally {

			if (rs != null){
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					log.error(e);
				}
			}

			if (ps != null){
				try {
					ps.close();
					ps = null;
				} catch (Exception e) {
					log.error(e);
				}
			}

			if (con != null && config.connIsJ2EE) {
				try {
					config.release(con);
					con = null;
				} catch (Exception e) {
					log.error(e);
				}
			}

		}

		return result;

	}

    /**
     * Method that filters the result of road candidates. Returns the exact
     * matches or, failing that, the first non-empty list of good matches,
     * relaxing the matching criteria step by step. If no match can be found,
     * then it returns null.
	 * 
     * @param result <code>Road</code> list fetched with current address
     * @param mode Match mode for current address
	 * @return An ArrayList of Road objects.
	 */
    private ArrayList filterResult(final ArrayList result, final MatchMode mode) {

		// The attempts run from strictest to loosest and the first non-empty list wins, so
		// reordering them changes which candidates survive. getExactMatch gets false here, so only
		// match code 1 counts as exact.
		ArrayList filteredResult = null;

		// if result is valid
		if (result != null && result.size() > 0) {

			// get the exact matches
			filteredResult = getExactMatch(result, false);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

		}

		// filter the highly confident matches
		// if result is valid
		if (result != null && result.size() > 0) {

			// ignore postal code
			filteredResult = getGoodMatch(result, mode, false, true, false, false, false, false);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

			// ignore settlement
			filteredResult = getGoodMatch(result, mode, true, false, false, false, false, false);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

			// ignore settlement and postal code
			filteredResult = getGoodMatch(result, mode, true, true, false, false, false, false);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

			// also ignore prefix/suffix unless required by the match mode
			filteredResult = getGoodMatch(result, mode, true, true, false, !mode.matchStreetSuffixPrefix, false, false);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

			// ignore street type and prefix/suffix unless required by the match mode
			filteredResult = getGoodMatch(result, mode, false, false, true, !mode.matchStreetSuffixPrefix, false, false);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

			// ignore settlement, house number and prefix/suffix unless required by the match mode
			filteredResult = getGoodMatch(result, mode, true, false, false, !mode.matchStreetSuffixPrefix, false, true);

			if (filteredResult != null && filteredResult.size() > 0) {
				return filteredResult;
			}

		}

		log.warn("There is no result(s) to filter.");
		return null;

	}

    /**
     * Finds the area of the road in the area list. If it is not there, the
     * settlement or municipality of the road is resolved.
     * 
     * @param road <code>Road</code> fetched with current address
     * @param bestArea Current best <code>AdminArea</code>
     * @param allSettlements the area list
     * @return the matched <code>AdminArea</code> which is finally chosen
     */
    private AdminArea getMatchedArea(Road road, AdminArea bestArea, ArrayList allSettlements)
	{

		// A road belongs to a listed area when the ids and language codes agree. The road must
		// have a language code.
		for (int i = 0; i < allSettlements.size(); i++)
		{
			AdminArea area = (AdminArea) allSettlements.get(i);

			// test each AdminArea object
			if (area.isMunicipality())
			{
                if (road.municipalityId ==
                    area.getAreaId() &&
                    road.languageCode.equalsIgnoreCase(area.languageCode))
				{
					return area;
				}
			}
			else
			{
                if (road.settlementId ==
                    area.getAreaId() &&
                    road.languageCode.equalsIgnoreCase(area.languageCode))
				{
					return area;
				}
			}
		}

        ArrayList filteredAreas = null;

		// resolve the settlement of the road, or its municipality
		if (bestArea instanceof Settlement && road.settlementId > 0)
		{
			// Otherwise the road's own settlement or municipality is resolved, and the first
			// result is used.
			filteredAreas = (new Settlement(countryProfile, road.settlementId, road.dca, road.languageCode)).resolve();
		}
		else if (
			(road.settlementId <= 0) || (bestArea instanceof Municipality))
		{
			if (road.municipalityId >= 0)
			{
				filteredAreas = (new Municipality(countryProfile, road.municipalityId, road.dca,road.languageCode)).resolve();
			}
		}

        // result available?
		if (filteredAreas == null || filteredAreas.size() == 0) {
			log.warn("There is no Settlement or Municipality result(s).");
			return null;
		}

		AdminArea area = (AdminArea) filteredAreas.get(0);

		return area;

	}

    /**
     * This method fetches all roads (road segments or address points) from the
     * database which match the base name and the house number of the given
     * address.
     *
     * @param allSettlements the all settlements
     * @param hNumber the house number
     * @param hnPart2 the second part of the house number
     * @param mode Match mode for current address like: matchBuiltupArea,
     *            matchBaseName, matchHouseNumber, matchPostalCode,
     *            matchStreetSuffixPrefix etc.
     * @param config the geoconfig
     * @param prefixLength length of the prefix taken for the fuzzy matching
     * @param useSoundex sound ex search applied
     * @param textScore the Oracle Text score
	 * @return a list of roads that match base name and house number of searched
	 *         address
     * @throws GeocoderException when existing problems.
     */
    private ArrayList fetchRoadsWithMatchedHN(final ArrayList allSettlements, 
       final int hNumber,
        final String hnPart2,
        final MatchMode mode,
        GeocoderConfig config,
        int prefixLength,
        boolean useSoundex,
        int textScore)
        throws GeocoderException
    {
		// do the variables exist?
        if (hNumber < 0 && hnPart2 == null)
        {
            log.warn("BaseName can not be found while executing finding roads with matched house number.");
            return null;
        }

		// baseName
		if (this.baseName == null)
		{
			log.warn("BaseName can not be found while executing finding roads with matched house number.");
			return null;
		}

		// This trims the field itself. In this method, baseName, streetType*, postalCode and
		// houseNumber2 refer to the searched road, and road1 is the candidate.
		baseName = this.baseName.trim();

		// baseName not empty
		if (baseName.length() == 0)
		{
			log.warn("BaseName can not be found after whitespace is trimmed while executing finding roads with matched house number.");
			return null;
		}

        GeocoderException ge = null;

        Connection con = null;

        String sql_connect;

        String hnWhereClause;

        String selectQueryPart1;

        String selectQueryPart2;

        String whereClause;

        String score = "";

        String tableElement;

        String hn2Columns = "";

        String sql_municipality;

        String sql_settlement;

        String sql_parent;

        final String partitionKey = countryProfile.getPartitionKeyColumnName();

        final String roadColumns = ", a.LANG_CODE, a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, "+
            "a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, "+
            "b.GEOMETRY.sdo_ordinates, a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID , "+
            "b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID";

        // if roadSegmentTable is set to True,
        // then these additional columns should be retrieved
        if (roadSegmentTable)
        {
            tableElement = ", L_ADDR_FORMAT, R_ADDR_FORMAT, "+
                "L_ADDR_SCHEME, R_ADDR_SCHEME, "+
                "L_START_HN, L_END_HN, R_START_HN, R_END_HN";

            // Schema version "0.1" has no part 2 house number columns. Every other version adds
            // four columns, which decides the column positions read further down.
            if(!countryProfile.getVersion().equals("0.1")){
                hn2Columns = ", l_start_hn2, l_end_hn2, r_start_hn2, r_end_hn2 ";
            }

            // set the name of the table to be accessed in the later part
            sql_connect = countryProfile.getRoadSegmentTableName();

            selectQueryPart1 = "b.ROAD_SEGMENT_ID";

            selectQueryPart2 = "IDX" + countryProfile.getIndexSuffix() +
                "_ROAD_SEG_RID";

            // setup the where clause
            hnWhereClause = " and b.start_hn<=:5 and b.end_hn>=:5 "+
                "and ((b.l_start_hn<=:5 and b.l_end_hn>=:5) or "+
                "(b.l_start_hn>=:5 and b.l_end_hn<=:5) or "+
                "(b.r_start_hn<=:5 and b.r_end_hn>=:5) or ";

            // A segment qualifies when the number lies in its overall start/end range and in at
            // least one side's range. Each side is read in both directions, so a side numbered 99
            // down to 1 matches 40 as well as one numbered 1 up to 99.
            hnWhereClause = hnWhereClause+"(b.r_start_hn>=:5 and b.r_end_hn<=:5))";

            whereClause = " order by road_segment_id";
        }
        else
        {
            tableElement = ", b.percent, b.side ";

            // set the name of the table to be accessed in the later part
            sql_connect = countryProfile.getAddressPointTableName();

            selectQueryPart1 = "b.ADDRESS_POINT_ID";

            selectQueryPart2 = "IDX" + countryProfile.getIndexSuffix() +
                "_APT_RIDHN";

            // setup the where clause
            hnWhereClause = " and b.house_number=:5 ";

            whereClause = " order by address_point_id";
        }

        // Attention: SQL parameter positions are used:
        // 1 = areaId, 2 = dca, 3 = countryCode2, 4 = baseName, 5 = hn
        if (textScore > 0)
        {
            String selectColumns = selectQueryPart1 + roadColumns + tableElement + hn2Columns + ", score(1) ";

            String fromClause = " FROM " + countryProfile.getRoadTableName() + " a, " + sql_connect + " b ";

            String joinCondition = "AND a." + partitionKey + "=:2 and a.country_code_2=:3 "+
                "AND CONTAINS(a.base_name, 'NDATA(base_name, '||:4||') ',1)>0 "+
                "AND a.road_id=b.road_id and a." + partitionKey + "=b." + partitionKey;

            score = " ORDER BY score(1) DESC) WHERE score(1) > :6";

            sql_municipality = "SELECT * FROM (select /*+ ORDERED USE_NL(a b) index( a IDX" +
                countryProfile.getIndexSuffix() + "_ROAD_MUNBN) index( b " + selectQueryPart2 +
                ") domain_index_filter(a CTXIDX" + countryProfile.getIndexSuffix() + "_BASE_NAME) */ " +
                selectColumns + fromClause + "WHERE a.municipality_id=:1 " + joinCondition;

            sql_settlement = "SELECT * FROM (select /*+ ORDERED USE_NL(a b) index( a IDX" +
                countryProfile.getIndexSuffix() + "_ROAD_SETBN) index( b " + selectQueryPart2 +
                ") domain_index_filter(a CTXIDX" + countryProfile.getIndexSuffix() + "_BASE_NAME) */ " +
                selectColumns + fromClause + "WHERE a.settlement_id=:1 " + joinCondition;

            sql_parent = "SELECT * FROM (select /*+ ORDERED USE_NL(a b) index( a IDX" +
                countryProfile.getIndexSuffix() + "_ROAD_PARBN) index( b " + selectQueryPart2 +
                ") domain_index_filter(a CTXIDX" + countryProfile.getIndexSuffix() + "_BASE_NAME) */ " +
                selectColumns + fromClause + "WHERE a.parent_area_id=:1 " + joinCondition;
        }
        else
        {
            // update indexes to account for soundex matching
            sql_municipality = "select /*+ ORDERED USE_NL(a b) index ( a, idx" + countryProfile.getIndexSuffix() +
                "_road_munbn" + (useSoundex ? "sd" : "") + ") index( b, " + selectQueryPart2 + ") */ " +
                selectQueryPart1 + roadColumns + tableElement + hn2Columns +
                " from " + countryProfile.getRoadTableName() + " a, " + sql_connect +
                " b where a.municipality_id=:1 and a." + partitionKey + "=:2 and a.country_code_2=:3 and " +
                (useSoundex ? "soundex(a.base_name)=soundex(:4) and " : "a.base_name like :4 and ") +
                "a.road_id=b.road_id and a." + partitionKey + "=b." + partitionKey;

            sql_settlement = "select /*+ ORDERED USE_NL(a b) index ( a, idx" + countryProfile.getIndexSuffix() +
                "_road_setbn" + (useSoundex ? "sd" : "") + ") index( b, " + selectQueryPart2 + ") */ " +
                selectQueryPart1 + roadColumns + tableElement + hn2Columns +
                " from " + countryProfile.getRoadTableName() + " a, " + sql_connect +
                " b where a.settlement_id=:1 and a." + partitionKey + "=:2 and a.country_code_2=:3 and " +
                (useSoundex ? "soundex(a.base_name)=soundex(:4) and " : "a.base_name like :4 and ") +
                "a." + partitionKey + "=b." + partitionKey + " and a.road_id=b.road_id";

            sql_parent = "select /*+ ORDERED USE_NL(a b) index ( a, idx" + countryProfile.getIndexSuffix() +
                "_road_PARBN" + (useSoundex ? "sd" : "") + ") index( b, " + selectQueryPart2 + ") */ " +
                selectQueryPart1 + roadColumns + tableElement + hn2Columns +
                " from " + countryProfile.getRoadTableName() + " a, " + sql_connect +
                " b where a.parent_area_id=:1 and a." + partitionKey + "=:2 and a.country_code_2=:3 and " +
                (useSoundex ? "soundex(a.base_name)=soundex(:4) and " : "a.base_name like :4 and ") +
                "a.road_id=b.road_id and a." + partitionKey + "=b." + partitionKey;
        }

        ArrayList filteredResult_MislName = new ArrayList();

        PreparedStatement ps_municipality = null;

        PreparedStatement ps_settlement = null;

        PreparedStatement ps_parent = null;

        ResultSet rs = null;

        Hashtable hashLookUpBaseName = new Hashtable(3);
        Hashtable hashLookUpParent = new Hashtable(allSettlements.size());
        Hashtable hashLookUpRoad = new Hashtable(allSettlements.size());

        PreparedStatement ps = null;

        try
        {
            // get connection
            con = config.getConnection();

            AdminArea area;

            // loop through all areas
			for (int i = 0; i < allSettlements.size(); i++) {

				area = (AdminArea) allSettlements.get(i);
				// hashLookUpRoad serves two purposes. It skips areas already queried, and it also
				// receives the settlement or municipality keys of fetched roads further down, so
				// an area whose id:dca matches a road already found is not queried again.
				Object o_area = hashLookUpRoad.get(area.areaId + ":" + area.dca);				
				if(o_area != null){
					continue; // skip this round because same AdminArea has been processed already.
				}	
				hashLookUpRoad.put(area.areaId + ":" + area.dca, area.areaId+"");
				
				if (area.isRegion()) {
					continue; // skip region
				}

				// choose the query depending on the area type
				String sql;
				// A settlement is queried on its own id only with matchBuiltupArea or when the
				// profile has no municipality level. Otherwise it falls to the municipality query,
				// bound below with its parent at the municipality level, so all settlements of one
				// municipality share one query. A municipality uses the parent query only when the
				// level is above 1.
				if (area.isSettlement()
					&& (mode.matchBuiltupArea
						|| countryProfile
							.getMunicipalityLevel() < 1)) {
					sql = sql_settlement;
					// This reads as hNumber >= 0 || (!roadSegmentTable && hnPart2 != null). The
					// same test decides which house number parameters are bound further down, so
					// the appended clause and the binds must change together; the parent and
					// municipality branches repeat it.
					if (hNumber >= 0 || !roadSegmentTable && hnPart2 != null) {
						sql = sql + hnWhereClause;
					}
					if (textScore > 0) {
						sql = sql + score;
					} else {
						sql = sql + whereClause;
					}
					if (ps_settlement == null) {
						ps_settlement =
							con.prepareStatement(sql);
					}
					ps = ps_settlement;
				
				} else if (area.isMunicipality()
					&& !mode.matchBuiltupArea
					&& countryProfile.getMunicipalityLevel() > 1) {
					sql = sql_parent;
					if (hNumber >= 0 || !roadSegmentTable && hnPart2 != null) {
						sql = sql + hnWhereClause;
					}
					if (textScore > 0) {
						sql = sql + score;
					} else {
						sql = sql + whereClause;
					}
					if (ps_parent == null) {
						ps_parent = con.prepareStatement(sql);
					}
					ps = ps_parent;
				} else {
					// Municipality
					sql = sql_municipality;
					if (hNumber >= 0 || !roadSegmentTable && hnPart2 != null) {
						sql = sql + hnWhereClause;
					}
					if (textScore > 0) {
						sql = sql + score;
					} else {
						sql = sql + whereClause;
					}
					if (ps_municipality == null) {
						ps_municipality = con.prepareStatement(sql);
					}
					ps = ps_municipality;
				}

				// The parent id binds position 1, and hashLookUpParent keeps each "parent:dca"
				// pair to one query per call. A second settlement of an already searched
				// municipality is skipped here, after its statement was chosen.
				if (area.isSettlement()
					&& !mode.matchBuiltupArea
					&& countryProfile.getMunicipalityLevel() > 0) {
					Object o = hashLookUpParent.get(area.getParentAreaId(
							countryProfile.getMunicipalityLevel()) + ":"
							+ area.dca);
					if (o != null) {
						continue; // skip this round because same AdminArea has been processed already.
					}
					hashLookUpParent.put(area.getParentAreaId(
							countryProfile.getMunicipalityLevel()) + ":"
							+ area.dca, area);
					ps.setLong(1, area.getParentAreaId(countryProfile.getMunicipalityLevel()));
					
				} else if (area.isMunicipality()
					&& !mode.matchBuiltupArea
					&& countryProfile.getMunicipalityLevel() > 1) {
					Object o = hashLookUpParent.get(area.getParentAreaId(
							countryProfile.getMunicipalityLevel() - 1) + ":"
							+ area.dca);
					if (o != null) {
						continue; // skip this round  because same AdminArea has been processed already.
					}
					hashLookUpParent.put(area.getParentAreaId(
							countryProfile.getMunicipalityLevel() - 1) + ":"
							+ area.dca, area);
					ps.setLong(1, area.getParentAreaId(
							countryProfile.getMunicipalityLevel() - 1));					
				} else {
					ps.setLong(1, area.getAreaId());
				}

				// set the parameters
				// if mode.matchBaseName = true, then
				// compare the full base names
				ps.setInt(2, area.getDca());
				
				ps.setString(3, area.getCountryCode2());

				ps.setFetchSize(10);

				if (textScore < 0 && (mode.matchBaseName || useSoundex))
				{
					// Exact base name mode and soundex both compare the whole name. Without a
					// wildcard, the LIKE acts as equality.
					ps.setString(4, baseName);
				}
				else if (textScore > 0)
				{
					// For the Oracle Text query, characters outside the class (letters, digits and
					// the listed symbols) become spaces before they go into the NDATA expression.
					ps.setString(4, baseName.replaceAll("[^////|^\\p{IsAlphabetic}^\\p{IsDigit}]", " "));
				}
				else if(Character.isDigit(baseName.charAt(0))){
					// use the leading digits as prefix
					int k = 0;
					// A base name starting with a digit is searched by its leading digits only:
					// "12TH" binds "12%" and an all-digit "42" binds "42%".
					while(k < baseName.length()){
						if(!Character.isDigit(baseName.charAt(k))){
							ps.setString(4, baseName.substring(0,k) + "%");
							break;
						}
						k++;
					}
					if(k >= baseName.length()){
						ps.setString(4, baseName + "%");
					}
				}
				// compare the base names considering abbreviation
				else if (baseName.length() < config.fuzzyLeadingCharMatch +
						prefixLength) {
					// Names shorter than fuzzyLeadingCharMatch + prefixLength are compared whole.
					// Longer ones use that many leading characters, which covers the part
					// adjustStreetName joined in front plus the first characters of the name. With
					// fuzzyLeadingCharMatch 3 and prefixLength 5, "NORTH MAIN" binds "NORTH MA%".
					ps.setString(4, baseName);
				} else {
					ps.setString(4, baseName.substring(0,
						config.fuzzyLeadingCharMatch + prefixLength) + "%");
				}

				// set the house number parameters
				int htmlParamStart = 5;

                // The road segment clause repeats ":5" ten times, and the statement is bound by
                // position, so every occurrence is its own parameter. Positions 5 to 14 all get
                // the house number, and the text score threshold moves to 15. Adding or dropping a
                // condition in hnWhereClause shifts every later position.
                if (roadSegmentTable && hNumber >= 0)
                {
                    ps.setInt(5, hNumber);
                    ps.setInt(6, hNumber);
                    ps.setInt(7, hNumber);
                    ps.setInt(8, hNumber);
                    ps.setInt(9, hNumber);
                    ps.setInt(10, hNumber);
                    ps.setInt(11, hNumber);
                    ps.setInt(12, hNumber);
                    ps.setInt(13, hNumber);
                    ps.setInt(14, hNumber);
                    htmlParamStart = 15;
				}
                else if (!roadSegmentTable && hNumber >= 0)
                {
					// Address points have a single house_number placeholder, bound as text: 343
					// with part 2 "A" binds "343A", without part 2 it binds "343". A text score
					// threshold then follows at 6.
					if (hnPart2 == null) {
                        ps.setString(5, String.valueOf(hNumber));
					} else {
                        ps.setString(5, String.valueOf(hNumber + hnPart2));
                    }
					htmlParamStart = 6;
                }
                else if (!roadSegmentTable && hnPart2 != null)
                {
                    ps.setString(5, hnPart2);
                    htmlParamStart = 6;
				}

                if (textScore > 0)
                {
                    ps.setInt(htmlParamStart, textScore);
				}

				rs = ps.executeQuery();

				while (rs.next()) {

					Road road1 = new Road(countryProfile, addressFormat);
					road1.dca = area.getDca();

                    road1.segmentId = rs.getLong(1);
                    road1.roadId = rs.getLong(17);

					road1.postalCode = rs.getString(10);

					road1.languageCode = rs.getString(2);

					road1.streetName = rs.getString(3);

					road1.baseName = rs.getString(4);

					road1.streetPrefix = rs.getString(5);

					road1.streetSuffix = rs.getString(6);

					road1.streetTypeBefore = rs.getString(7);

					road1.streetTypeAfter = rs.getString(8);

					road1.streetTypeAttached = rs.getString(9);

                    // set the address format
                    // and other relevant address information for roadsegment tables
                    if (roadSegmentTable)
                    {
                        // Columns 18 to 21 are the left/right address formats and schemes, 22 to
                        // 25 the left/right start/end numbers, and 26 to 29 the part 2 numbers
                        // when the version is not "0.1". Columns 1 to 17 are the road columns in
                        // the order of roadColumns.
                        road1.leftAddressFormat = rs.getString(18);
                        road1.rightAddressFormat = rs.getString(19);
                        
                        // exclude the road,
                        // if both left and right address formats are null
                        if (road1.leftAddressFormat == null &&
                            road1.rightAddressFormat == null)
                        {
                            // A segment with no address format on either side has no usable
                            // numbering and is dropped before any scoring.
                            continue;
                        }

                        road1.leftAddressScheme = rs.getString(20);
                        road1.rightAddressScheme = rs.getString(21);

                        // retrieve the house number ranges from the road segment table
                        road1.leftStartHouseNumber = rs.getInt(22);
                        road1.leftEndHouseNumber = rs.getInt(23);
                        road1.rightStartHouseNumber = rs.getInt(24);
                        road1.rightEndHouseNumber = rs.getInt(25);

                        if(!countryProfile.getVersion().equals("0.1")){
                            road1.leftStartHouseNumber2 = rs.getString(26);
                            road1.leftEndHouseNumber2 = rs.getString(27);
                            road1.rightStartHouseNumber2 = rs.getString(28);
                            road1.rightEndHouseNumber2 = rs.getString(29);
                        }
                    }

					road1.settlementId = rs.getLong(12);
					road1.municipalityId = rs.getLong(13);
					road1.parentAreaId = rs.getLong(14);

					// remember the area of the road
					if (road1.settlementId > 0)
					{
						// Recording the road's own area here lets later entries of allSettlements
						// that this wider query already covered be skipped.
						Object o1 = hashLookUpRoad.get(road1.settlementId +":"+road1.dca);
						if (o1 == null) {
							hashLookUpRoad.put(road1.settlementId +":"+road1.dca,road1);
						}
					}
					else if (road1.municipalityId > 0)
					{
						Object o1 = hashLookUpRoad.get(road1.municipalityId +":"+road1.dca);
						if (o1 == null) {
							hashLookUpRoad.put(road1.municipalityId +":"+road1.dca,road1);							
						}
					}

					road1.countryCode = area.getCountryCode2();

                    if ((area.isSettlement() &&
                        !mode.matchBuiltupArea) ||
                            (area.isMunicipality() &&
                                !mode.matchBuiltupArea &&
                                countryProfile.getMunicipalityLevel() > 1))
					{
						// The query may have covered a whole municipality or parent area, so the
						// road's actual settlement or municipality is looked up. It is not assumed
						// to be the area that drove the query.
						road1.area = getMatchedArea(road1, area, allSettlements);
					}
					else
					{
						road1.area = area;
					}

					/* discard this road if base name, street type or postal code do not match as required */
                    if ((mode.matchBaseName &&
                        !road1.baseName.equals(baseName)) ||
                        (mode.matchStreetType &&
                            road1.streetTypeBefore != null &&
                            !road1.streetTypeBefore.equals(streetTypeBefore) &&
                            (streetTypeBefore == null ||
                                !road1.streetTypeBefore.startsWith(streetTypeBefore)) &&
                            !road1.streetTypeBefore.equals(streetTypeAfter)) ||
                        (mode.matchStreetType &&
                            road1.streetTypeAfter != null &&
                            !road1.streetTypeAfter.equals(streetTypeAfter) &&
                            (streetTypeAfter == null ||
                                !road1.streetTypeAfter.startsWith(streetTypeAfter)) &&
                            !road1.streetTypeAfter.equals(streetTypeBefore)) ||
                        (mode.matchPostalCode &&
                            !stringsAreEqual(postalCode, null) &&
                            road1.postalCode != null &&
                            !road1.postalCode.equals(postalCode) &&
                            !road1.postalCode.startsWith(postalCode) &&
                            !postalCode.startsWith(road1.postalCode)))
					{
						// A street type passes when it is equal to the searched one, starts with
						// it, or equals the searched type from the other side of the name. A
						// postal code passes when either code is a prefix of the other, so
						// searched "1234" with candidate "12345" passes, and so does the reverse.
						continue;
					}

					// check baseNames
					if (!mode.matchBaseName)
                    {
                        // if textScore > 0 then the score was already retrieved from
                        // the database query
                        if (textScore > 0)
                        {
                            road1.baseNameTextScore = rs.getInt(rs.getMetaData().getColumnCount());

                            road1.stringScore = road1.baseNameTextScore;
                        }
                        else
                        {
                            road1.stringScore = getRoadScore(road1);
                        }
                    }
                    else
                    {
                        // In exact base name mode the equality was already enforced above, so the
                        // score is the maximum.
                        road1.stringScore = 100;
                    }

                    // throw away the roads with a bad string score
                    if (textScore < 0 &&
                            road1.stringScore < config.fuzzyStrDist &&
                            (!useSoundex || road1.stringScore < 60))
                    {
                        // Without a text score a road is dropped below fuzzyStrDist, but soundex
                        // keeps scores from 60 up. With fuzzyStrDist 80, a soundex hit scoring 65
                        // survives and one scoring 55 does not.
                        continue; // for
                    }

					// skip duplicate roads
					if (this.countryProfile.useContextCity() && mode.matchBuiltupAreaFuzzy)
					{
						if(!stringsAreEqual(postalCode, null)){
							// Duplicates are keyed on segment, street name and language, plus
							// settlement and municipality under fuzzy context city matching. The
							// postal code joins the key only when the searched address has one.
							Object o1 = hashLookUpBaseName.get(road1.segmentId+":"+road1.postalCode+":"+road1.streetName + ":" + road1.settlementId + ":" + road1.municipalityId + ":" + road1.languageCode);
							if (o1 != null) {
								continue;
							}
							hashLookUpBaseName.put(road1.segmentId+":"+road1.postalCode+":"+road1.streetName + ":" + road1.settlementId + ":" + road1.municipalityId + ":" + road1.languageCode, road1);
						} else {
							Object o1 = hashLookUpBaseName.get(road1.segmentId+":"+road1.streetName + ":" + road1.settlementId + ":" + road1.municipalityId + ":" + road1.languageCode);
							if (o1 != null) {
								continue;
							}
							hashLookUpBaseName.put(road1.segmentId+":"+road1.streetName + ":" + road1.settlementId + ":" + road1.municipalityId + ":" + road1.languageCode, road1);
						}
					} else {
						if(!stringsAreEqual(postalCode, null)){
							Object o1 = hashLookUpBaseName.get(road1.segmentId+":"+road1.postalCode+":"+road1.streetName + ":" + road1.languageCode);
							if (o1 != null) {
								continue;
							}
                    		hashLookUpBaseName.put(road1.segmentId+":"+road1.postalCode+":"+road1.streetName + ":" + road1.languageCode, road1);
						} else {
							Object o1 = hashLookUpBaseName.get(road1.segmentId+":"+road1.streetName + ":" + road1.languageCode);
							if (o1 != null) {
								continue;
							}
                    		hashLookUpBaseName.put(road1.segmentId+":"+road1.streetName + ":" + road1.languageCode, road1);							
						}
					}


					// compare the postal codes and determine
                    // the postal code score
                    if (stringsAreEqual(postalCode, null))
                    {
                        // A missing postal code on either side counts as no conflict and gets the
                        // full postal score.
                        road1.postalScore = 100;
                    }
                    else if (stringsAreEqual(road1.postalCode, null))
					{
                        road1.postalScore = 100;
					}
					else
					{
                        road1.postalScore = editDistance(road1.postalCode, postalCode, false);
					}
                    
					// calculate percent and side for road segments,
					// read them for address points
					if (roadSegmentTable)
					{
                        HouseNumberHelper.setHNPercentAndSideOnRoad(hNumber, hnPart2, road1);
					}
					else
					{
						road1.houseNumber = hNumber;
						road1.houseNumber2 = hnPart2;
						road1.percent = rs.getDouble(18);
						road1.side = rs.getString(19).charAt(0);
					}

                    // Roads whose percent is still negative after the step above are dropped. The
                    // default for a new Road is -1.
                    if (road1.percent < 0)
                    {
						continue;
                    }

					/* evaluate matchCode before storing the road */
                    road1.setMatchCode(config, this, area);

					// mark the coordinates as coming from an address point
					if(!roadSegmentTable){
						// 'X' at position 2 is set after setMatchCode, since setMatchCode replaces
						// the whole vector.
						StringBuffer mv = new StringBuffer(road1.matchVector);
						mv.setCharAt(2, 'X');
						road1.matchVector = new String(mv);
					}

                    // check the match mode for current address
                    if (!road1.matchModeMet(mode))
                    {
                        continue;
					}

					// Full geometries arrive as an ordinate array. Point geometries have none, so
					// the x/y of columns 15 and 16 are used instead.
					Array a = rs.getArray(11);
					if (a != null)
                    {
						BigDecimal[] bd = (BigDecimal[])a.getArray();
                        road1.ordinates = new double[bd.length];
                        for (int j = 0; j < bd.length; j++)
                        {
                            road1.ordinates[j] = bd[j].doubleValue();
                        }
                    }
                    else
                    {
                        road1.ordinates = new double[2];
						road1.ordinates[0] = rs.getDouble(15);
						road1.ordinates[1] = rs.getDouble(16);
					}
                    if (roadSegmentTable)
                    {
                        road1.setHouseNumberCoordinates();
                    }
                    else
                    {
                        road1.locLongitude = road1.ordinates[0];
                        road1.locLatitude = road1.ordinates[1];
                    }


					// set the match score
                    road1.setMatchScore();

                    filteredResult_MislName.add(road1);
				}

				if (rs != null) {

					try {
						rs.close();
						rs = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps != null) {

					try {
						ps.close();
						ps = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				// All statements are closed after each area, so the next area prepares its
				// statement again from the same SQL.
				if (ps_municipality != null) {

					try {
						ps_municipality.close();
						ps_municipality = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps_settlement != null) {

					try {
						ps_settlement.close();
						ps_settlement = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps_parent != null) {

					try {
						ps_parent.close();
						ps_parent = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

			}

        }
        catch (SQLException e)
        {
            // log the errors for Oracle Text
            if (e.getErrorCode() == 29902 || e.getErrorCode() == 20000)
            {
                log.error("Oracle Text error in resolving RoadsWithMatchedHN");
            }

            // The exception is built only to be logged in finally. The roads collected up to the
            // failure are returned.
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedHN";
            ge.severityLevel = 60;
            ge.description = e.getMessage();

            return filteredResult_MislName;
        }
        catch (Exception ex)
        {
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedHN";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();

            return filteredResult_MislName;
        }
        finally
        {
            if (rs != null) {

                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps != null) {

                try {
                    ps.close();
                    ps = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps_municipality != null) {

                try {
                    ps_municipality.close();
                    ps_municipality = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps_settlement != null) {

                try {
                    ps_settlement.close();
                    ps_settlement = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps_parent != null) {

                try {
                    ps_parent.close();
                    ps_parent = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }
            // Only J2EE connections are handed back here; other connections stay open after the
            // call.
            if (con != null && config.connIsJ2EE) {

                try {
                    config.release(con);
                    con = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ge != null) {
                log.error(ge);
            }

        }

        return filteredResult_MislName;

    }

    /**
     * This method fetches all roads from the road table which match the
     * base name of the given address. The location is taken from the start,
     * center or end house number of the road, whichever is closest to the
     * given house number.
     *
     * @param allSettlements the all settlements
     * @param hNumber the house number
     * @param mode Match mode for current address
     * @param config the geoconfig
     * @param prefixLength length of the prefix taken for the fuzzy matching
     * @param useSoundex sound ex search applied
     * @param textScore the Oracle Text score
     * @return a list of roads that match the base name of searched address
     * @throws GeocoderException when existing problems.
     */
    public ArrayList fetchRoadsWithMatchedName(final ArrayList allSettlements,
        final int hNumber,
        final MatchMode mode,
        GeocoderConfig config,
        int prefixLength,
        boolean useSoundex,
        int textScore)
        throws GeocoderException
    {
		// baseName
		if (this.baseName == null)
		{
			log.warn("BaseName can not be found while executing finding roads with matched name.");
			return null;
		}

		baseName = this.baseName.trim();

		// baseName not empty
		if (baseName.length() == 0)
		{
			log.warn("BaseName can not be found while executing finding roads with matched name.");
			return null;
		}

        GeocoderException ge = null;

        Connection con = null;

		// the center house number part 2 is only available after version 0.1
		String centerHN2Value = "";
		// CENTER_HN2 becomes column 31 when present.
		if(!countryProfile.getVersion().equals("0.1")){
			centerHN2Value = ",CENTER_HN2";
		}

        String sql_municipality;

        String sql_settlement;

        String sql_parent;

        // Column positions read below: 1 road id, 2 to 4 area ids, 5 to 12 language, name parts
        // and stype flag, 13 to 15 start/center/end numbers, 16 to 18 their sides, 19 to 24 their
        // long/lat pairs, 25 to 27 their segment ids, 28 postal code.
        final String roadColumns = "ROAD_ID,SETTLEMENT_ID,MUNICIPALITY_ID,PARENT_AREA_ID,"+
            "LANG_CODE,NAME,BASE_NAME,PREFIX,SUFFIX,STYPE_BEFORE,"+
            "STYPE_AFTER,STYPE_ATTACHED,START_HN,CENTER_HN,END_HN,"+
            "START_HN_SIDE,CENTER_HN_SIDE,END_HN_SIDE,START_LONG,"+
            "START_LAT,CENTER_LONG,CENTER_LAT,END_LONG,END_LAT,"+
            "START_ROAD_SEG_ID,CENTER_ROAD_SEG_ID,END_ROAD_SEG_ID,"+
            "POSTAL_CODE,COUNTRY_CODE_2,"+
            countryProfile.getPartitionKeyColumnName()+
            centerHN2Value;

        // Attention: SQL parameter positions are used:
        // 1 = areaId, 2 = dca, 3 = countryCode2, 4 = baseName, 5 = text score
        if (textScore > 0)
        {
            String selectQueryPart1 = " " + roadColumns + ",score(1)";

            String fromClause = " FROM " + countryProfile.getRoadTableName() + " a ";

            String sql_connect = countryProfile.getPartitionKeyColumnName()+
                "=:2 and COUNTRY_CODE_2=:3 "+
                "AND CONTAINS(a.base_name, 'NDATA(base_name, '||:4||') ',1)>0 "+
                " ORDER BY score(1) DESC) WHERE score(1) > :5";

            sql_municipality = "SELECT * FROM " +
                "(select /*+ index(a IDX"+countryProfile.getIndexSuffix()+"_ROAD_MUNBN) " +
                "domain_index_filter(a CTXIDX"+countryProfile.getIndexSuffix()+"_BASE_NAME) */ "+
                selectQueryPart1 + fromClause +
                "WHERE municipality_id=:1 AND " +
                sql_connect;

            sql_settlement = "SELECT * FROM " +
                "(select /*+ index(a IDX"+countryProfile.getIndexSuffix()+"_ROAD_SETBN) " +
                "domain_index_filter(a CTXIDX"+countryProfile.getIndexSuffix()+"_BASE_NAME) */ "+
                selectQueryPart1 + fromClause +
                "WHERE settlement_id=:1 AND " +
                sql_connect;

            sql_parent = "SELECT * FROM " +
                "(select /*+ index(a IDX"+countryProfile.getIndexSuffix()+"_ROAD_PARBN) " +
                "domain_index_filter(a CTXIDX"+countryProfile.getIndexSuffix()+"_BASE_NAME) */ "+
                selectQueryPart1 + fromClause +
                "WHERE parent_area_id=:1 AND " +
                sql_connect;
        }
        else
        {
            // update indexes to account for soundex matching
            String sql_connect = countryProfile.getPartitionKeyColumnName()+
                "=:2 and COUNTRY_CODE_2=:3 and " +
                (useSoundex ? "soundex(base_name)=soundex(:4) " : "base_name like :4");

            sql_municipality = "select /*+ index(a, idx"+countryProfile.getIndexSuffix()+"_ROAD_MUNBN" +
                (useSoundex ? "sd" : "") + ") */ " +
                roadColumns + " from " +
                countryProfile.getRoadTableName() +
                " a where municipality_id=:1 and " +
                sql_connect;

            sql_settlement = "select /*+ index(a, idx"+countryProfile.getIndexSuffix()+"_ROAD_SETBN" +
                (useSoundex ? "sd" : "") + ") */ " +
                roadColumns + " from " +
                countryProfile.getRoadTableName() +
                " a where settlement_id=:1 and " +
                sql_connect;

            sql_parent = "select /*+ index(a, idx"+countryProfile.getIndexSuffix()+"_ROAD_PARBN" +
                (useSoundex ? "sd" : "") + ") */ " +
                roadColumns + " from " +
                countryProfile.getRoadTableName() +
                " a where parent_area_id=:1 and " +
                sql_connect;
        }

        ArrayList filteredResult_MislName = new ArrayList();

        PreparedStatement ps_municipality = null;

        PreparedStatement ps_settlement = null;

        PreparedStatement ps_parent = null;

        ResultSet rs = null;

        Hashtable hashLookUpBaseName = new Hashtable(5);
        Hashtable hashLookUpParent = new Hashtable(allSettlements.size());
        Hashtable hashLookUpRoad = new Hashtable(allSettlements.size());

        PreparedStatement ps = null;

        try
        {
            // get connection
            con = config.getConnection();

            AdminArea area;

            // loop through all areas
			for (int i = 0; i < allSettlements.size(); i++) {

				area = (AdminArea) allSettlements.get(i);
				Object o_area = hashLookUpRoad.get(area.areaId + ":" + area.dca);
				if(o_area != null){
					continue; // skip this round because same AdminArea has been processed already.
				}
				hashLookUpRoad.put(area.areaId + ":" + area.dca, area.areaId+"");

				if (area.isRegion()) {
					continue; // skip region
				}

				// choose the query depending on the area type
				if (area.isSettlement() && mode.matchBuiltupArea) {
					// Unlike the house number search, the settlement query is used here only with
					// matchBuiltupArea. Other settlements take the municipality query with their
					// parent at the municipality level.
					if (ps_settlement == null) {
						ps_settlement = con.prepareStatement(sql_settlement);
					}
					ps = ps_settlement;
				} else if (area.isMunicipality()
					&& !mode.matchBuiltupArea
					&& countryProfile.getMunicipalityLevel() > 1) {
					if (ps_parent == null) {
						ps_parent = con.prepareStatement(sql_parent);
					}
					ps = ps_parent;
				} else {
					// Municipality
					if (ps_municipality == null) {
						ps_municipality = con.prepareStatement(sql_municipality);
					}
					ps = ps_municipality;
				}

				if (area.isSettlement()
					&& !mode.matchBuiltupArea) {
					Object o = hashLookUpParent.get(area.getParentAreaId(
							countryProfile.getMunicipalityLevel()) + ":"
							+ area.dca);
					if (o != null) {
						continue; // skip this round because same AdminArea has been processed already.
					}
					hashLookUpParent.put(area.getParentAreaId(
							countryProfile.getMunicipalityLevel()) + ":"
							+ area.dca, area);
					ps.setLong(1, area.getParentAreaId(countryProfile.getMunicipalityLevel()));

				} else if (area.isMunicipality()
					&& !mode.matchBuiltupArea
					&& countryProfile.getMunicipalityLevel() > 1) {
					Object o = hashLookUpParent.get(area.getParentAreaId(
							countryProfile.getMunicipalityLevel() - 1) + ":"
							+ area.dca);
					if (o != null) {
						continue; // skip this round because same AdminArea has been processed already.
					}
					hashLookUpParent.put(area.getParentAreaId(
							countryProfile.getMunicipalityLevel() - 1) + ":"
							+ area.dca, area);
					ps.setLong(1, area.getParentAreaId(
							countryProfile.getMunicipalityLevel() - 1));
				} else {
					ps.setLong(1, area.getAreaId());
				}

				ps.setInt(2, area.getDca());

				ps.setString(3, area.getCountryCode2());

				if (textScore < 0 && (mode.matchBaseName || useSoundex))
				{
					ps.setString(4, baseName);
				}
				else if (textScore > 0)
				{
					ps.setString(4, baseName.replaceAll("[^////|^\\p{IsAlphabetic}^\\p{IsDigit}]", " "));
					// There are no house number parameters in this query, so the text score
					// threshold follows the base name directly at 5.
					ps.setInt(5, textScore);
				}
				else if(Character.isDigit(baseName.charAt(0))){
					// use the leading digits as prefix
					int k = 0;
					while(k < baseName.length()){
						if(!Character.isDigit(baseName.charAt(k))){
							ps.setString(4, baseName.substring(0,k) + "%");
							break;
						}
						k++;
					}
					if(k >= baseName.length()){
						ps.setString(4, baseName + "%");
					}
				}
				// compare the base names considering abbreviation
				else if (baseName.length() < config.fuzzyLeadingCharMatch +
						prefixLength) {
					ps.setString(4, baseName);
				} else {
					ps.setString(4, baseName.substring(0,
						config.fuzzyLeadingCharMatch + prefixLength) + "%");
				}

				rs = ps.executeQuery();

				while (rs.next()) {

					Road road1 = new Road(countryProfile, addressFormat);
					road1.dca = area.getDca();

					road1.roadId = rs.getLong(1);

					road1.postalCode = rs.getString(28);

					// The nearest of start, center and end to hNumber supplies the location, side
					// and segment. With 1/50/99: 10 gives start, 30 gives center, 90 or 120 gives
					// end, and a non-positive hNumber always gives center. houseNumber becomes the
					// chosen point's number, not the searched one.
					int startHN = rs.getInt(13);
					int centerHN = rs.getInt(14);
					int endHN = rs.getInt(15);

					// take the start, center or end of the road,
					// whichever is closest to the searched house number
					if (hNumber > 0 && (hNumber <= startHN ||
							hNumber < centerHN && hNumber - startHN < centerHN - hNumber))
					{
						road1.houseNumber = startHN;
						String s = rs.getString(16);
						if (s != null) {
							road1.side = s.charAt(0);
						}
						road1.locLongitude = rs.getDouble(19);
						road1.locLatitude = rs.getDouble(20);
						road1.segmentId = rs.getLong(25);
					}
					else if (hNumber > 0 && (hNumber >= endHN ||
							hNumber > centerHN && hNumber - centerHN > endHN - hNumber))
					{
						road1.houseNumber = endHN;
						String s = rs.getString(18);
						if (s != null) {
							road1.side = s.charAt(0);
						}
						road1.locLongitude = rs.getDouble(23);
						road1.locLatitude = rs.getDouble(24);
						road1.segmentId = rs.getLong(27);
					}
					else
					{
						road1.houseNumber = centerHN;
						String s = rs.getString(17);
						if (s != null) {
							road1.side = s.charAt(0);
						}
						road1.locLongitude = rs.getDouble(21);
						road1.locLatitude = rs.getDouble(22);
						road1.segmentId = rs.getLong(26);
					}

					if(!countryProfile.getVersion().equals("0.1")){
						road1.houseNumber2 = rs.getString(31);
					}

					road1.settlementId = rs.getLong(2);
					road1.municipalityId = rs.getLong(3);
					road1.parentAreaId = rs.getLong(4);

					// remember the area of the road
					if (road1.settlementId > 0)
					{
						Object o1 = hashLookUpRoad.get(road1.settlementId +":"+road1.dca);
						if (o1 == null) {
							hashLookUpRoad.put(road1.settlementId +":"+road1.dca,road1);
						}
					}
					else if (road1.municipalityId > 0)
					{
						Object o1 = hashLookUpRoad.get(road1.municipalityId +":"+road1.dca);
						if (o1 == null) {
							hashLookUpRoad.put(road1.municipalityId +":"+road1.dca,road1);
						}
					}

					road1.languageCode = rs.getString(5);

					road1.streetName = rs.getString(6);

					road1.baseName = rs.getString(7);

					road1.streetPrefix = rs.getString(8);

					road1.streetSuffix = rs.getString(9);

					road1.streetTypeBefore = rs.getString(10);

					road1.streetTypeAfter = rs.getString(11);

					road1.streetTypeAttached = rs.getString(12);

					road1.countryCode = area.getCountryCode2();

					// Here only parent area queries need the road's own area looked up.
					if (area.isMunicipality() &&
							!mode.matchBuiltupArea &&
							countryProfile.getMunicipalityLevel() > 1)
					{
						road1.area = getMatchedArea(road1, area, allSettlements);
					}
					else
					{
						road1.area = area;
					}

					// split the street type off the base name of the road,
					// if the base name contains the searched street type
					if (road1.streetTypeAfter == null && streetTypeAfter != null &&
							(streetTypeAttached.charAt(0) == 'N' &&
								road1.baseName.equals(baseName + " " + streetTypeAfter) ||
							streetTypeAttached.charAt(0) == 'Y' &&
								road1.baseName.equals(baseName + streetTypeAfter)))
					{
						// A candidate whose base name still carries the searched type is split:
						// searched "MAIN" + "ST" not attached turns candidate "MAIN ST" into base
						// "MAIN" with type after "ST". streetTypeAttached must be a non-empty
						// "Y"/"N".
						road1.streetTypeAfter = streetTypeAfter;
						road1.baseName = baseName;
					}

					/* discard this road if base name, street type or postal code do not match as required */
                    if ((mode.matchBaseName &&
                        !road1.baseName.equals(baseName)) ||
                        (mode.matchStreetType &&
                            road1.streetTypeBefore != null &&
                            !road1.streetTypeBefore.equals(streetTypeBefore) &&
                            (streetTypeBefore == null ||
                                !road1.streetTypeBefore.startsWith(streetTypeBefore)) &&
                            !road1.streetTypeBefore.equals(streetTypeAfter)) ||
                        (mode.matchStreetType &&
                            road1.streetTypeAfter != null &&
                            !road1.streetTypeAfter.equals(streetTypeAfter) &&
                            (streetTypeAfter == null ||
                                !road1.streetTypeAfter.startsWith(streetTypeAfter)) &&
                            !road1.streetTypeAfter.equals(streetTypeBefore)) ||
                        (mode.matchPostalCode &&
                            postalCode != null &&
                            !postalCode.equals("") &&
                            road1.postalCode != null &&
                            !road1.postalCode.equals(postalCode) &&
                            !road1.postalCode.startsWith(postalCode)))
					{
						// Unlike the house number search, only the candidate may extend the
						// searched code. Searched "1234" with candidate "12345" passes, but
						// searched "12345" with candidate "1234" is discarded.
						continue;
					}

					// check baseNames
					if (!mode.matchBaseName)
                    {
                        // if textScore > 0 then the score was already retrieved from
                        // the database query
                        if (textScore > 0)
                        {
                            road1.baseNameTextScore = rs.getInt(32);

                            road1.stringScore = road1.baseNameTextScore;
                        }
                        else
                        {
                            road1.stringScore = getRoadScore(road1);
                        }
                    }
                    else
                    {
                        road1.stringScore = 100;
                    }

                    // throw away the roads with a bad string score
                    if (textScore < 0 &&
                            road1.stringScore < config.fuzzyStrDist &&
                            (!useSoundex || road1.stringScore < 60))
                    {
                        continue; // for
                    }

					// skip duplicate roads
					if (this.countryProfile.useContextCity() && mode.matchBuiltupAreaFuzzy)
					{
						// Each road is kept once per street name, segment, postal code and
						// language, plus settlement and municipality under fuzzy context city
						// matching.
						Object o1 = hashLookUpBaseName.get(road1.streetName + ":" + road1.settlementId + ":" + road1.municipalityId + ":" + road1.segmentId + ":" + road1.postalCode + ":" + road1.languageCode);
						if (o1 != null) {
							continue;
						}
						hashLookUpBaseName.put(road1.streetName + ":" + road1.settlementId + ":" + road1.municipalityId + ":" + road1.segmentId + ":" + road1.postalCode + ":" + road1.languageCode, road1);
					} else {
						Object o1 = hashLookUpBaseName.get(road1.streetName + ":" + road1.segmentId + ":" + road1.postalCode + ":" + road1.languageCode);
						if (o1 != null) {
							continue;
						}
						hashLookUpBaseName.put(road1.streetName + ":" + road1.segmentId + ":" + road1.postalCode + ":" + road1.languageCode, road1);
					}

					// compare the postal codes and determine
                    // the postal code score
                    if (stringsAreEqual(postalCode, null))
                    {
                        road1.postalScore = 100;
                    }
                    else if (stringsAreEqual(road1.postalCode, null))
					{
                        road1.postalScore = 100;
					}
					else
					{
                        road1.postalScore = editDistance(road1.postalCode, postalCode, false);
					}

					/* evaluate matchCode before storing the road */
                    road1.setMatchCode(config, this, area);

                    // check the match mode for current address
                    if (!road1.matchModeMet(mode))
                    {
                        continue;
					}

					// set the match score
                    road1.setMatchScore();

                    filteredResult_MislName.add(road1);
				}

				if (rs != null) {

					try {
						rs.close();
						rs = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps != null) {

					try {
						ps.close();
						ps = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps_municipality != null) {

					try {
						ps_municipality.close();
						ps_municipality = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps_settlement != null) {

					try {
						ps_settlement.close();
						ps_settlement = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

				if (ps_parent != null) {

					try {
						ps_parent.close();
						ps_parent = null;
					} catch (Exception e) {
						log.error(e);
					}

				}

			}

        }
        catch (SQLException e)
        {
            // log the errors for Oracle Text
            if (e.getErrorCode() == 29902 || e.getErrorCode() == 20000)
            {
                log.error("Oracle Text error in resolving RoadsWithMatchedName");
            }

            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedName";
            ge.severityLevel = 60;
            ge.description = e.getMessage();

            return filteredResult_MislName;
        }
        catch (NullPointerException npe)
        {
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedName";
            ge.severityLevel = 60;
            ge.description = npe.getMessage();

            return filteredResult_MislName;
        }
        catch (Exception ex)
        {
            ge = new GeocoderException();
            ge.subComponent = "Road.fetchRoadsWithMatchedName";
            ge.severityLevel = 60;
            ge.description = ex.getMessage();

            return filteredResult_MislName;
        }
        finally
        {
            if (rs != null) {

                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps != null) {

                try {
                    ps.close();
                    ps = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps_municipality != null) {

                try {
                    ps_municipality.close();
                    ps_municipality = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps_settlement != null) {

                try {
                    ps_settlement.close();
                    ps_settlement = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ps_parent != null) {

                try {
                    ps_parent.close();
                    ps_parent = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }
            if (con != null && config.connIsJ2EE) {

                try {
                    config.release(con);
                    con = null;
                } catch (Exception e) {
                    log.error(e);
                }

            }

            if (ge != null) {
                log.error(ge);
            }

        }

        return filteredResult_MislName;

    }

    /**
     * Returns the exact matches of the given road list. Exact matches whose
     * house number part 2 agrees with the searched one are preferred.
     *
     * @param result the road list
     * @param acceptFullNameMatch also accept roads whose street name,
     *            settlement and postal code match
     * @return the exact matches or null if there are none
     */
    private ArrayList getExactMatch(final ArrayList result, final boolean acceptFullNameMatch)
    {
        ArrayList exactMatches = null;

        if (result == null)
        {
            log.warn("The exact match(es) can not be found since there is no candidate.");
            return null;
        }

        for (int i = 0; i < result.size(); i++)
        {
            Road road = (Road) result.get(i);
            // The first pass prefers code 1 roads that agree with the search on whether part 2 of
            // the house number is present. Only if none exist does the second pass accept any code
            // 1 road.
            if (road.matchCode == 1 &&
                ((road.houseNumber2 != null && houseNumber2 != null) ||
                    (road.houseNumber2 == null && houseNumber2 == null)))
            {
                if (exactMatches == null)
                {
                    exactMatches = new ArrayList(3);
                }
                exactMatches.add(road);
            }
        }

        if (exactMatches != null)
        {
            return exactMatches;
        }

        for (int i = 0; i < result.size(); i++)
        {
            Road road = (Road) result.get(i);
            // With acceptFullNameMatch, roads matching street name, settlement and postal code are
            // also accepted without code 1.
            if (road.matchCode == 1 ||
                (acceptFullNameMatch &&
                    road.streetNameMatched() &&
                    road.settlementMatched() &&
                    road.postalCodeMatched()))
            {
                if (exactMatches == null)
                {
                    exactMatches = new ArrayList();
                }
                exactMatches.add(road);
            }
        }

        return exactMatches;
    }

    /**
     * Returns the roads of the given list which meet the match mode and match
     * all address attributes except the ignored ones. Roads with the same
     * segment are only returned once.
     *
     * @param result the road list
     * @param mode Match mode for current address
     * @param ignoreSettlement do not require the settlement to match
     * @param ignorePostalCode do not require the postal code to match
     * @param ignoreStreetType do not require the street type to match
     * @param ignorePrefixSuffix do not require prefix and suffix to match
     * @param ignoreBaseName do not require the base name to match
     * @param ignoreHouseNumber do not require the house number to match
     * @return the good matches or null if there are none
     */
    private ArrayList getGoodMatch(final ArrayList result, final MatchMode mode,
            boolean ignoreSettlement, boolean ignorePostalCode, boolean ignoreStreetType,
            boolean ignorePrefixSuffix, boolean ignoreBaseName, boolean ignoreHouseNumber)
    {
        ArrayList goodMatches = null;
        Hashtable hashLookUp = new Hashtable(result.size());

        if (result == null)
        {
            log.warn("The good match(es) can not be found since there is no candidate.");
            return null;
        }

        for (int i = 0; i < result.size(); i++)
        {
            Road road = (Road) result.get(i);
            // Under fuzzy context city matching the settlement requirement is treated as met.
            if (road.matchModeMet(mode) &&
                (ignoreHouseNumber || road.houseNumberMatched()) &&
                (ignoreBaseName || road.baseNameMatched()) &&
                (ignoreStreetType || road.streetTypeMatched()) &&
                (ignorePrefixSuffix || road.prefixSuffixMatched()) &&
                (ignoreSettlement || road.settlementMatched() ||
                    (road.countryProfile.useContextCity() && mode.matchBuiltupAreaFuzzy)) &&
                (ignorePostalCode || road.postalCodeMatched()))
            {
                if (goodMatches == null)
                {
                    goodMatches = new ArrayList();
                }

                // Each segment is kept once. Under fuzzy context city matching, the same segment
                // may appear once per settlement, municipality and language.
                if (road.countryProfile.useContextCity() && mode.matchBuiltupAreaFuzzy)
                {
                    if (hashLookUp.get(road.segmentId + ":" + road.settlementId + ":" +
                            road.municipalityId + ":" + road.languageCode) == null)
                    {
                        goodMatches.add(road);
                        hashLookUp.put(road.segmentId + ":" + road.settlementId + ":" +
                                road.municipalityId + ":" + road.languageCode, road);
                    }
                }
                else if (hashLookUp.get(road.segmentId + "") == null)
                {
                    goodMatches.add(road);
                    hashLookUp.put(road.segmentId + "", road);
                }
            }
        }

        // when prefix/suffix were ignored, drop the lower scored roads without
        // matching prefix/suffix if the best road has them matched
        if (goodMatches != null && goodMatches.size() > 1 && ignorePrefixSuffix)
        {
            // When prefix and suffix were ignored, a best road that has them matched removes
            // lower-scored roads that do not. i is stepped back after each removal so that no
            // entry is skipped.
            goodMatches = sortResult(goodMatches, Integer.MAX_VALUE);
            Road best = (Road) goodMatches.get(0);
            for (int i = 1; i < goodMatches.size(); i++)
            {
                Road road = (Road) goodMatches.get(i);
                if (best.matchScore > road.matchScore &&
                    best.prefixSuffixMatched() &&
                    !road.prefixSuffixMatched())
                {
                    goodMatches.remove(i);
                    i--;
                }
            }
        }

        return goodMatches;
    }

    /**
     * Computes the string score of the base name of the given road against
     * the base name of this road, also trying the names with the street
     * type and suffix appended.
	 * 
     * @param aNewRoad Road object to be compared to this road.
     * @return the score for the road.
     */
	private int getRoadScore(final Road aNewRoad) {
		int tmpscore;
        
		// The candidate name is string1, so the raise to 75 in editDistance applies when the
		// searched name occurs inside the candidate name.
		int first_score = editDistance(aNewRoad.baseName, this.baseName, true);
		
		// A numeric name that heads the other name, followed by a non-digit, scores 85. Candidate
		// "42" against searched "42ND" scores 50 by distance and is raised to 85.
		if (first_score == 100){
			return 100;
		} else if (first_score<85){
			
			// a numeric base name which is the leading part of the other base name
			if(this.baseName.startsWith(aNewRoad.baseName) && isNumber(aNewRoad.baseName) && !isNumber(this.baseName.charAt(aNewRoad.baseName.length())))
				return 85;
			else if(aNewRoad.baseName.startsWith(this.baseName) && isNumber(this.baseName) && !isNumber(aNewRoad.baseName.charAt(this.baseName.length())))
				return 85;
		}

		// When lengths differ, the shorter name is retried with its own type after and full suffix
		// appended: searched "MAIN" with type "ST" against candidate "MAIN ST" scores 100. The
		// best score found is kept.
		if (this.baseName.length() == aNewRoad.baseName.length()) {
			return first_score;
		} else if (this.baseName.length() < aNewRoad.baseName.length()) {
			String tempBaseName = this.baseName;

			if (!stringsAreEqual(streetTypeAfter, null)) {
				if ("Y".equals(this.streetTypeAttached)) {
					tempBaseName = tempBaseName + this.streetTypeAfter;
				} else {
					tempBaseName = tempBaseName + " " + this.streetTypeAfter;
				}
				tmpscore =
					editDistance(aNewRoad.baseName, tempBaseName, true);
        if (tmpscore == 100){ return 100;}
				if (first_score < tmpscore){
					first_score = tmpscore;
				}
			}

			if (!stringsAreEqual(streetFullSuffix, null)) {
				String aNewRoad_afterSuffix = tempBaseName + " " + streetFullSuffix;
				tmpscore = editDistance(aNewRoad.baseName, aNewRoad_afterSuffix, true);
				if (tmpscore == 100){
					return 100;
				}
				if (first_score < tmpscore){
					first_score = tmpscore;
				}
			}
		} else {
			String tempBaseName = aNewRoad.baseName;

			if (!stringsAreEqual(aNewRoad.streetTypeAfter, null)) {
				if ("Y".equals(aNewRoad.streetTypeAttached)) {
					tempBaseName = tempBaseName + aNewRoad.streetTypeAfter;
				} else {
					tempBaseName =
						tempBaseName + " " + aNewRoad.streetTypeAfter;
				}
				tmpscore = editDistance(this.baseName, tempBaseName, true);

                        if (tmpscore == 100){
					return 100;
				}
				if (first_score < tmpscore){
					first_score = tmpscore;
				}
			}

			if (!stringsAreEqual(aNewRoad.streetFullSuffix, null)) {
				String afterSuffix = tempBaseName + " " + aNewRoad.streetFullSuffix;
				tmpscore = editDistance(afterSuffix, this.baseName, true);
				if (tmpscore == 100){
					return 100;
				}
				if (first_score < tmpscore){
					first_score = tmpscore;
				}
			}
		}

		return first_score;
	}
	
	/** Check if two characters can be regarded as being equal, taking the hyphen and accented letters into account. */
	private static boolean charsAreEqual(char char1, char char2)
	{
		if(char1 == char2)
			return true;
		
		if(char1 == '-' && Character.isSpaceChar(char2) || char2 == '-' && Character.isSpaceChar(char1) )
			return true;
		
		// Only upper-case accented forms are listed because editDistance upper-cases its input
		// first. Two different accented letters, such as À and Á, still count as different.
		if(((char1 == 'À' || char1 == 'Á' || char1 == 'Â' || char1 == 'Ã' || char1 == 'Ä' || char1 == 'Å') && char2 == 'A') 
				|| ((char2 == 'À' || char2 == 'Á' || char2 == 'Â' || char2 == 'Ã' || char2 == 'Ä' || char2 == 'Å') && char1 == 'A'))
			return true;
							
		if(char1 == 'Ç' && char2 == 'C' || char1 == 'C' && char2 == 'Ç' )
			return true;							
							
		if(((char1 == 'È' || char1 == 'É' || char1 == 'Ê' || char1 == 'Ë' ) && char2 =='E') 
				|| ((char2 == 'È' || char2 == 'É' || char2 == 'Ê' || char2 =='Ë' ) && char1 == 'E'))
			return true;
					
		if(((char1 == 'Ì' || char1 == 'Í' || char1 == 'Î' || char1 == 'Ï') && char2 =='I') 
				|| ((char2 == 'Ì' || char2 == 'Í' || char2 == 'Î' || char2 =='Ï') && char1 == 'I'))
			return true;
					
		if(char1 == 'Ñ' && char2 == 'N' || char1 == 'N' && char2 == 'Ñ')
			return true;
							
		if(((char1 == 'Ò' || char1 == 'Ó' || char1 == 'Ô' || char1 == 'Õ' || char1 == 'Ö') && char2 == 'O') 
				|| ((char2 == 'Ò' || char2 == 'Ó' || char2 == 'Ô' || char2 == 'Õ' || char2 == 'Ö') && char1 == 'O'))
			return true;
							
		if(((char1 == 'Ù' || char1 == 'Ú' || char1 == 'Û' || char1 == 'Ü') && char2 =='U') 
				|| ((char2 == 'Ù' || char2 == 'Ú' || char2 == 'Û' || char2 =='Ü') && char1 == 'U'))
			return true;
							
		if(char1 == 'Ý' && char2 == 'Y' || char1 == 'Y' && char2 == 'Ý')
			return true;
		
		return false;
	}

	/** determine the edit distance counting insertion, deletion and
	 * substitution of characters.
         * @param s1 input string 1
         * @param s2 input string 2
	 * @param preCheckHNMiss flag to indicate the check is needed
         * @return a score
	 */
    public static int editDistance(String s1, String s2, boolean preCheckHNMiss) {
		
        // Both names are upper-cased and stripped of spaces, hyphens, apostrophes and dots first,
        // so "St. John's" and "ST JOHNS" compare equal. A null counts as an empty name.
        String s1Tmp = (s1 == null) ? "" : s1.toUpperCase();
        String s2Tmp = (s2 == null) ? "" : s2.toUpperCase();        
        
		// remove the characters without importance for the comparison
		final String string1 = removeRedundantChars(s1Tmp);
		final String string2 = removeRedundantChars(s2Tmp);
 
		/* pre-check if there is house number difference */
 		if(preCheckHNMiss && string1.length()>0 && Character.isDigit(string1.charAt(0))){
 			
 			//get the minor length
 			String str1 = (string1.length() <= string2.length()) ? string1 : string2;
 			//get the real longer one
 			String str2 = (string1.length() <= string2.length()) ? string2 : string1;
 			
 			// For a name starting with a digit, the leading numbers must agree exactly or the
 			// score is 40. "1ST" against "12TH" and "12TH" against "13TH" both give 40, so
 			// number-named streets do not match each other by small edit distances.
 			int op = 1, k = 0;
 			
 			while(k < str1.length()){
 				if(!Character.isDigit(str1.charAt(k))){
 					if(Character.isDigit(str2.charAt(k)))
 						op = 0;
 					break;
 				}
 				if(str1.charAt(k) != str2.charAt(k)){
 					op = 0;
 					break;
 				}
 				k++;
 			}

 			if(op == 0){
 				return 40;
 			}
 			
 			if(k < str2.length() && Character.isDigit(str2.charAt(k)))
 				return 40;
 		}
		
		// the longer string is s3
		String s3;
		String s4;
		// s3 is the longer string. Both get a leading space so that index 0 is the empty prefix
		// row and column.
		if (string1.length() > string2.length()) {
			s3 = " " + string1;
			s4 = " " + string2;
		} else {
			s3 = " " + string2;
			s4 = " " + string1;
		}

		Grid matrix[][] = null;
		int n;
		int m;

		n = s3.length() - 1;
		m = s4.length() - 1;

		// Two names that are empty after stripping score 0.
		if (n == 0 && m == 0)
			return 0;
		else
			matrix = new Grid[Math.max(n, m) + 1][Math.max(n, m) + 1];

		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = new Grid();
			}
		}

		matrix[0][0].dist = 0;
		for (int i = 1; i <= m; i++) {
			matrix[0][i].dist = (matrix[0][i - 1].dist + 1);
		}

		for (int i = 1; i <= n; i++) {
			matrix[i][0].dist = (matrix[i - 1][0].dist + 1);
		}
 
 		// Row i is filled from the diagonal to the right, then column i from the diagonal down.
 		// Each cell's left, upper and diagonal neighbours are filled before it, and [n][m] ends up
 		// as the plain edit distance with weight 1 per operation.
 		for (int i = 1; i <= m; i++) {
 
			for (int j = i; j <= m; j++) {
				
                // check if we have a substitution or a match
	            if (charsAreEqual(s3.charAt(i) , s4.charAt(j)))
				{
                    matrix[i][j].w_subst = matrix[i - 1][j - 1].dist;
				}
				else
				{
                     matrix[i][j].w_subst = matrix[i - 1][j - 1].dist + 1;
				}

                matrix[i][j].w_del = matrix[i - 1][j].dist + 1;
                matrix[i][j].w_ins = matrix[i][j - 1].dist + 1;
 				
				matrix[i][j].dist =
					Math.min(
						Math.min(matrix[i][j].w_subst,
						matrix[i][j].w_del),
						matrix[i][j].w_ins);
			}

			// fill the cells [j][i] below the diagonal
			if (i < n) {
				for (int j = i + 1; j <= n; j++) {
					// check if we have a substitution or a match
					if (charsAreEqual(s3.charAt(j) , s4.charAt(i)))
					{
						matrix[j][i].w_subst = matrix[j - 1][i - 1].dist;
					}
					else
					{
						matrix[j][i].w_subst = matrix[j - 1][i - 1].dist + 1;
					}
					
					matrix[j][i].w_del = matrix[j - 1][i].dist + 1;
					matrix[j][i].w_ins = matrix[j][i - 1].dist + 1;

					matrix[j][i].dist =
						Math.min(
							Math.min(
								matrix[j][i].w_subst,matrix[j][i].w_del),
							matrix[j][i].w_ins);
				}
			}
		}

		// The score is rounded to the nearest whole percent of the longer length: "MAIN" against
		// "MAINE" has distance 1 of 5, giving 80.
		int preScore = (int) (100 - matrix[n][m].dist * 100.0
				/ Math.max(n, m) + 0.5);
		// a low score is raised to 75 if all tokens of the second string are contained in the first
		if(preScore < 75){
		    // Spaces were removed above, so string2 is normally one token. This mostly asks
		    // whether string2 occurs in string1: "OAKRIDGE" against "OAK" rises from 38 to 75, the
		    // reverse order stays 38. An empty string2 also yields 75.
		    StringTokenizer st = new StringTokenizer(string2);
		    boolean bAllInclude = true;
			while (st.hasMoreTokens()) {
		    	if(!string1.contains(st.nextToken())){
		    		bAllInclude = false;
		    		break;
		    	}
			}
			if(bAllInclude)
				return 75;			
		}
		return preScore;
    }

	/**
     * Interpolates the location of the house number along the road geometry
     * based on the percent value.
	 */
    private void setHouseNumberCoordinates() {

        // if the ordinates array is not available
        // or the percent is larger than 1,
        // return without modifying anything
        if(ordinates == null || percent > 1.0)
            return;

        // check that the ordinates array is not null
        if(ordinates == null)
            return;

        // get the number of ordinates
        int numOrdinates = 0;

        // Ordinates are read as consecutive x,y pairs, so an odd trailing value is ignored.
        numOrdinates = ordinates.length/2;

        // if the number of ordinates is zero,
        // there is nothing to do
        if(numOrdinates == 0)
            return;
        
        double x = 0.0;
        double y = 0.0;

        // if there is only one coordinate pair,
        // then use these coordinates
        if(numOrdinates == 1)
        {
            x = ordinates[0];
            y = ordinates[1];
        }
        else if(percent <= 0.0)
        {
            // if the percent value is 0,
            // then the coordinate of the first node is used
            x = ordinates[0];
            y = ordinates[1];
        }
        else if(percent == 1.0)
        {
            // if the percent value is 1,
            // then the coordinate of the last node is used
            x = ordinates[2*numOrdinates - 2];
            y = ordinates[2*numOrdinates - 1];
        }
        else
        {
            // step through the nodes of the array,
            // adding the length of each segment
            // to the total length
            double totalLength = 0.0;

            // For (0,0), (3,4), (3,10) the segment lengths are 5 and 6, total 11. A percent of 0.5
            // lies 5.5 along the road, which falls 0.5 into the second segment at (3, 4.5). A
            // percent above 1 leaves the location unchanged.
            for(int ordinateIndex=1; ordinateIndex < numOrdinates; ++ordinateIndex)
            {
                double deltaX = ordinates[2*ordinateIndex] - ordinates[2*ordinateIndex - 2];
                double deltaY = ordinates[2*ordinateIndex + 1] - ordinates[2*ordinateIndex - 1];

                // update the total length by adding the respective length
                totalLength += Math.sqrt(deltaX*deltaX + deltaY*deltaY);
            }

            // the length along the road at the percent value
            double percentLength = totalLength*percent;

            // now search the segment which contains the percent length
            // and interpolate the coordinates on it
            double walkedLength = 0.0;
            for(int ordinateIndex=1; ordinateIndex < numOrdinates; ++ordinateIndex)
            {
                double deltaX = ordinates[2*ordinateIndex] - ordinates[2*ordinateIndex - 2];
                double deltaY = ordinates[2*ordinateIndex + 1] - ordinates[2*ordinateIndex - 1];

                double newLength = Math.sqrt(deltaX*deltaX + deltaY*deltaY);

                if((walkedLength + newLength) < percentLength)
                {
                    walkedLength += newLength;

                    // if the walked length reaches the total length,
                    // stop the search and use the
                    // last coordinate pair
                    if(walkedLength >= totalLength)
                    {
                        x = ordinates[2*numOrdinates - 2];
                        y = ordinates[2*numOrdinates - 1];
                        break;
                    }
                }
                else
                {
                    x = ordinates[2*ordinateIndex - 2] + ((percentLength - walkedLength)*deltaX)/newLength;
                    y = ordinates[2*ordinateIndex - 1] + ((percentLength - walkedLength)*deltaY)/newLength;

                    break;
                }
            }
        }

        // assign the values for x and y
        // to the locLongitude and locLatitude values of the class
        this.locLongitude = x;
		this.locLatitude = y;
	}

    /**
	 * Method to calculate the match vector and the match code of the current
	 * road compared with the searched road.
	 * 
         * @param config Geocoder config object for config settings
     * @param road Object of <code>Road</code> being searched.
     * @param area Object of <code>AdminArea</code>.
	 */
    public void setMatchCode(GeocoderConfig config, Road road, final AdminArea area)
	{
		// In this method, this is the candidate and road is the searched road. Positions used: 2
		// address point, 4 house number, 5 prefix, 6 base name, 7 suffix, 8 street type, 10
		// settlement, 15 postal code. Unmatched positions keep '?'. The matched() helpers,
		// setMatchScore, getMatchCode and the 'X' marking all read these positions.
		final StringBuffer result = new StringBuffer("???????????281C??");

        // house number
        if (((road.houseNumber <= 0) && (road.houseNumber2 == null)) ||
            ((percent >= 0.0) && ((side == 'R') || (side == 'L')) &&
			 (road.effectiveHNisNumeric || (String.valueOf(houseNumber).equals(road.address.fullHouseNumber) || String.valueOf(houseNumber+houseNumber2)
                    .equals(road.address.fullHouseNumber) || ((houseNumber2 != null) && houseNumber2.equals(road.address.fullHouseNumber))))))
        {
            // The house number counts as matched when none was searched. Otherwise the candidate
            // needs a percent, an R or L side, and either a numeric search number or a number text
            // equal to the searched full house number. road.address must be set for that test.
            result.setCharAt(4, '#');
        }

		// check the concatenated names first
        if (editDistance(road.streetName, this.streetName, true) == 100)
        {
            // An identical full street name settles prefix, base name, suffix and type at once, so
            // the per-part checks below are skipped.
            result.setCharAt(5, 'E');
            result.setCharAt(6, 'N');
    		result.setCharAt(8, 'T');
    		result.setCharAt(7, 'U');
        }
        else
        {
	
		// prefix
		if (stringsAreEqual(this.streetPrefix,road.streetPrefix))
		{
			result.setCharAt(5, 'E');
		}

        // Under context road search, an Oracle Text score of 100 also counts as a base name match.
        if (baseNameMatched(road) ||
                (road.countryProfile.useContextRoad() &&
                    baseNameTextScore == 100))
        {
            result.setCharAt(6, 'N');
        }

		// try to match the baseName with the street type and suffix of the road appended
		if ((stringsAreEqual(this.streetSuffix, null) && !stringsAreEqual(road.streetSuffix, null)) ||
            (stringsAreEqual(this.streetTypeAfter, null) && !stringsAreEqual(road.streetTypeAfter, null)))
		{
			// instantiate the full name of the road
            String roadName = road.baseName;

            // The candidate's type after and full suffix are joined to its base name and compared
            // with the searched base name, which may contain them. Searched "MAIN ST" then matches
            // candidate "MAIN" with type "ST".
            if (stringsAreEqual(this.streetTypeAfter, null) &&
                !stringsAreEqual(road.streetTypeAfter, null))
            {
                if ("Y".equals(road.streetTypeAttached))
                {
                    roadName += road.streetTypeAfter;
                }
                else
                {
                    roadName += " " + road.streetTypeAfter;
                }
            }

			if (stringsAreEqual(this.streetSuffix, null) &&
					!stringsAreEqual(road.streetSuffix, null))
			{
                roadName += " " + road.streetFullSuffix;
			}

			// now try to match the full road names
			if (editDistance(this.baseName, roadName, true) == 100)
			{
                result.setCharAt(6, 'N');
				result.setCharAt(8, 'T');
				result.setCharAt(7, 'U');
			}
		}

		// suffix, which may also match the prefix of the road
		if (stringsAreEqual(this.streetSuffix, road.streetSuffix) || (
                    !stringsAreEqual(null, this.streetSuffix) &&
                    stringsAreEqual(this.streetSuffix, road.streetPrefix)))
		{
			// A searched suffix may also appear as the candidate's prefix.
			result.setCharAt(7, 'U');
		}

            // street type, which may also be on the other side of the base name
            if (streetTypesAreEqual(this.streetTypeBefore, road.streetTypeBefore) &&
                    streetTypesAreEqual(this.streetTypeAfter, road.streetTypeAfter))
            {
                // Types match when both sides agree, or when they were recorded on opposite sides
                // of the name.
                result.setCharAt(8, 'T');
            }
            else if (streetTypesAreEqual(this.streetTypeAfter, road.streetTypeBefore) &&
                    streetTypesAreEqual(this.streetTypeBefore, road.streetTypeAfter))
            {
                result.setCharAt(8, 'T');
            }
        }
       
        // settlement
        if (road.countryProfile.useContextCity() && road.address.matchMode.matchBuiltupAreaFuzzy)
        {
            // Under fuzzy context city matching, only the area's own text score decides the
            // settlement match.
            if (this.area != null && !this.area.isPostalCodeArea &&
                this.area.areaNameTextScore == 100)
            {
                result.setCharAt(10, 'B');
            }
        }
		else if (this.area != null && !this.area.isPostalCodeArea &&
                (area == null || areasAreTheSame(this.area, area)) &&
                (this.area.isMunicipality() ||
                    (this.area.isSettlement() && this.area.areaId == settlementId)))
        {
            // Otherwise a non-postal area matches when it equals the given area (or none was
            // given), and is either a municipality or the candidate's own settlement.
            result.setCharAt(10, 'B');
        }

        // if the roads have similar postal codes or no postal code was
		// available, then treat these postal codes
		// as corresponding
        if (stringsAreEqual(road.postalCode, "") ||
                postalCode == null ||
				postalCode.startsWith(road.postalCode) ||
				road.postalCode.startsWith(postalCode))
        {
            // A missing postal code on either side, or one code being a prefix of the other,
            // counts as a postal match: "1234" and "12345" match.
            result.setCharAt(15, 'P');
		}

		this.matchVector = new String(result);

		// generate the resulting match code for the current road
        this.matchCode = getMatchCode(result);
	}

    /**
     * Check if the street names of the supplied address and the current
     * object match.
	 * 
     * @return a boolean flag, indicating if the street names of the supplied
     *         address and this object match.
     */
    private boolean streetNameMatched()
    {
        // All of these helpers read matchVector, so setMatchCode must have run.
        if (matchVector.charAt(6) == 'N' &&
            matchVector.charAt(5) == 'E' &&
            matchVector.charAt(7) == 'U' &&
            matchVector.charAt(8) == 'T')
        {
            return true;
        }

        return false;
    }

	/**
	 * Check if the area/city/settlement names of the supplied address and the
	 * current object match.
	 * 
	 * @return a boolean flag, indicating if the area/city names match.
	 */
	private boolean settlementMatched()
	{
		if (matchVector.charAt(10) == 'B')
		{
			return true;
		}

		return false;
	}

    /**
     * Check if the postal code area of the supplied address and the
     * current object match.
	 * 
     * @return a boolean flag, indicating if the postal code of the supplied
     *         address and this object match.
     */
    private boolean postalCodeMatched()
	{
        if (matchVector.charAt(15) == 'P')
            {
			return true;
		}

		return false;
	}

    /**
     * Check if the base names of the supplied address and the
     * current object match.
	 * 
     * @return a boolean flag, indicating if the base names of the supplied
     *         address and this object match.
     */
    private boolean baseNameMatched()
	{
        if (matchVector.charAt(6) == 'N')
		{
            return true;
		}

		return false;
	}

    /**
     * Check if the street types of the supplied address and the
     * current object match.
	 * 
     * @return a boolean flag, indicating if the street types of the supplied
     *         address and this object match.
     */
    private boolean streetTypeMatched()
    {
        if(matchVector.charAt(8) == 'T')
        {
            return true;
        }

        return false;
    }

	/**
	 * Check if the prefix and suffix of the supplied address and the current
	 * object match.
	 * 
	 * @return a boolean flag, indicating if prefix and suffix match.
	 */
	private boolean prefixSuffixMatched()
	{
		if (matchVector.charAt(7) == 'U' && matchVector.charAt(5) == 'E')
		{
			return true;
		}

		return false;
	}

	/**
	 * Method to check if the house number of the supplied address and the house
	 * number of the current object match.
	 * 
	 * @return a boolean flag, indicating if the house numbers of the supplied
	 *         address and this object match.
	 */
	private boolean houseNumberMatched()
	{
		if (matchVector.charAt(4) == '#')
		{
			return true;
		}

		return false;
	}

	/**
	 * Method to check if the coordinates are from address points.
	 * 
	 * @return boolean flag indicating if the coordinates are from address
	 *         points.
	 */
	private boolean addressPointMatched()
	{
		if (matchVector.charAt(2) == 'X')
		{
			return true;
		}

		return false;
	}

	/**
	 * Method that calculates the match score of the current match vector of
	 * the street.
	 */
	public void setMatchScore()
	{
		// settlement
		if (matchVector.charAt(10) == 'B')
		{
			// Weights: settlement 200, postal code 100 or else postalScore, base name 400 or else
			// 4 × stringScore, house number 300, prefix 50, suffix 50, street type 200, for a
			// maximum of 1300. A road with only a postal score of 60 and a string score of 80 gets
			// 380. The score is added to, so it must be computed once per road.
			matchScore += 200;
		}

		// postal code
		if (matchVector.charAt(15) == 'P')
		{
			matchScore += 100;
		}
		else
		{
            matchScore += postalScore;
		}

		// base name
		if (matchVector.charAt(6) == 'N')
		{
			matchScore += 400;
		}
		else
		{
			matchScore += 4 * stringScore;
		}

		// house number
		if (matchVector.charAt(4) == '#')
		{
			matchScore += 300;
		}

		// prefix
		if (matchVector.charAt(5) == 'E')
		{
			matchScore += 50;
		}

		// suffix
		if (matchVector.charAt(7) == 'U')
		{
			matchScore += 50;
		}

		// street type
		if (matchVector.charAt(8) == 'T')
		{
			matchScore += 200;
		}

	}

	/**
	 * Method that calculates the Match Code from Match Vector.
	 * 
     * @param matchVector <code>Road</code> matchVector.
     * @return roads MatchCode
     */
    public static int getMatchCode(StringBuffer matchVector)
	{
		// The codes nest. Settlement (B) alone gives 10, adding postal code (P) gives 4, base name
		// (N) 3, house number (#) 2, and prefix, suffix and street type (E, U, T) 1. Without B, a
		// postal match gives 11 and no match 12. B and P without N therefore give 4.
		int result = 11;

		// neither postal code nor settlement matched
		if (matchVector.charAt(15) != 'P' && matchVector.charAt(10) != 'B')
		{
			result = 12;
		}

		if (matchVector.charAt(10) == 'B')
		{

			result = 10;

			if (matchVector.charAt(15) == 'P')
			{

				result = 4;

				if (matchVector.charAt(6) == 'N')
				{

					result = 3;

					if (matchVector.charAt(4) == '#')
					{

						result = 2;

						if (
							matchVector.charAt(5) == 'E'
								&& matchVector.charAt(7) == 'U'
								&& matchVector.charAt(8) == 'T')
						{

							result = 1;

						}

					}

				}

			}

		}

		return result;

	}

	/**
	 * Method that checks if two strings are equal.
	 * 
     * @param aString the a string
     * @param bString the b string
     * @return a boolean flag which is true if the strings are equal
     */
    public static boolean stringsAreEqual(final String aString, final String bString)
	{

		// null and blank strings are equal to each other. Otherwise the comparison is on trimmed
		// text, ignoring case. stringsAreEqual(x, null) therefore means "x is null or blank".
		if (aString == null)
		{
			if (bString == null || bString.trim().length() == 0)
			{
				return true;
			}
			return false;
		}
		if (bString == null)
		{
			if (aString == null || aString.trim().length() == 0)
			{
				return true;
			}
			return false;
		}
		return (aString.trim()).equalsIgnoreCase(bString.trim());
	}

	/**
	 * Remove all dots that exist in input String. Whitespace followed by a dot
	 * can also be removed.
	 * 
	 * @param inString String that we want to remove dots
     * @param ignoreFrontDot drop whitespace which is followed by a dot
     * @return String after dot is removed.
     */
    private String removeDot(final String inString, final boolean ignoreFrontDot)
    {
        if (inString == null){
			log.warn("The input string is null so it can not be processed to remove dot(s) in it.");
			return null;
		}

		if (inString.trim().length() == 0)
		{
			return inString.trim();
		}
        StringBuffer strBuffer = new StringBuffer(inString.length());
        char cTemp;
        for (int i = 0; i < inString.length(); i++)
        {
            cTemp = inString.charAt(i);
            if (cTemp != '.')
			{
                if (!Character.isSpaceChar(cTemp)){
				    strBuffer.append(cTemp);
                } else {
                	// keep the whitespace unless a dot follows
                	if(!ignoreFrontDot || inString.indexOf(".",i) <= 0) {
                		strBuffer.append(cTemp);
                	}
				}
            }
        }
        return strBuffer.toString();
    }

    /**
     * Method that checks if the match vector of the road is in conformance
     * with the given match mode.
     *
     * @param mode Match mode of the address.
     * @return boolean value indicating if the current match code fulfills the match criteria 
     */
    public boolean matchModeMet(MatchMode mode)
    {
        // baseName
        if (mode.matchBaseName &&
            !baseNameMatched())
        {
            return false;
        }

        // builtUpArea
        if (!this.area.isPostalCodeArea &&
            mode.matchBuiltupArea &&
            !mode.matchBuiltupAreaFuzzy &&
            !settlementMatched())
        {
            // Postal code areas and fuzzy built-up area matching do not require the settlement
            // position.
            return false;
        }

        // house number
        if (mode.matchHouseNumber &&
                !houseNumberMatched())
        {
            return false;
        }

        // postal Code
        if (mode.matchPostalCode &&
                !postalCodeMatched())
        {
            return false;
        }

        // check if prefix / suffix is matched
        if (mode.matchStreetSuffixPrefix &&
                !prefixSuffixMatched())
        {
            return false;
        }

        // check for street type
        if (mode.matchStreetType &&
                !streetTypeMatched())
        {
            return false;
        }

        return true;
    }

    /**
     * This method removes whitespace, hyphens, apostrophes and dots from a string.
	 * 
     * @param str String.
     * @return A string.
     */
    private static String removeRedundantChars(final String str)
    {
        StringBuffer result = new StringBuffer(str.length());
		char temp;

		for (int i = 0; i < str.length(); i++)
		{
			// Removing these characters makes "ST. JOHN'S" and "ST JOHNS" identical before
			// comparison.
			if (Character.isSpaceChar(temp = str.charAt(i)) || temp == '-' || temp == '\'' || temp == '.')
			{
				continue;
			}
			result.append(temp);
		}
        return result.toString();
	}

    /**
     * This method sorts the listFound Road collection and returns an ArrayList of
     * at most threshold roads whose match score is close to the best one.
     *
     * @param listFound ArrayList of roads
     * @param threshold maximum number of returned roads
	 * @return An ArrayList of the best roads.
	 */
    private ArrayList sortResult(final ArrayList listFound, final int threshold)
	{

		Sorter s = new Sorter(listFound);
		// The first road from the Sorter is taken as the best score, so listFound must not be
		// empty; callers check this.
		Road temp = (Road) s.getNext();
        int nMaxScore = temp.matchScore;
		/*
		 * (1)If matchScore of the current element is more than 200 below the max matchScore, then exit the loop.
		 * (2)If any road whose segmentId equals that of the current element has already be in the ArrayList,
		 *    ignore current element;
		 *    otherwise put the current element into ArrayList.
		 */
		ArrayList result = new ArrayList(4);
		Hashtable hashLookUp = new Hashtable(result.size());
		result.add(temp);
		hashLookUp.put(temp.segmentId+"", temp);
		// threshold counts loop steps, so skipped duplicate segments also use up places.
		for (int i = 1; i < threshold && s.hasNext(); i++)
		{
			// Get the N+1th road
			temp = (Road) s.getNext();
			// Exit the loop when the matchScore of current element is not comparable with max matchScore
			if (temp.matchScore < nMaxScore - 200)
			{
				// Roads more than 200 below the best are cut off: with a best of 1300, roads down
				// to 1100 are kept.
				break;
			}
			// Avoid putting any road having the same segmentId into the ArrayList.
			if (hashLookUp.get(temp.segmentId+"")==null)
			{
				result.add(temp);
				hashLookUp.put(temp.segmentId+"", temp);
			}
		}
		return result;
	}

  	/**
  	 * Retrieve the second half of the house number, if there is one, which is
  	 * everything following the leading digits.
  	 * 
     * @param fullHouseNumber full house number
     * @return housenumber portion 2
     */
    protected String getHouseNumberPart2(String fullHouseNumber) {

  		if (fullHouseNumber == null){
			log.warn("House Number Part 2 does not exist.");
  			return null;
  		}

        // "343A" gives "A", "A12" gives "A12", and "343" or "" gives null.
        int position = 0;

		// 1.Skip the first segment of number
        while (position < fullHouseNumber.length() && isNumber(fullHouseNumber.charAt(position)))
        {
            position++;
        }
		// The rest part following number is the part2 house number
		if (position >= 0 && position < fullHouseNumber.length()){
			return fullHouseNumber.substring(position);
        } else {
			log.warn("House Number Part 2 does not exist.");
	        	return null;
		}
    }

    /**
     * Check if the given character is an upper case letter.
     *
     * @param c input char.
     * @return a boolean value, indicating if the given character is a letter.
     */
    private boolean isLetter(final int c) {

        if ((c >= 'A') && (c <= 'Z')) {
            return true;
        }

        return false;
    }

    /**
     * Check if the given character is a number.
	 * 
     * @param c input char.
     * @return a boolean value, indicating if the given character is a number.
     */
    private boolean isNumber(final char c)
	{
        return Character.isDigit(c);
	}

    /**
     * Check if the given String is a number.
	 * 
     * @param s input string.
     * @return a boolean value, indicating if the given String is a number.
     */
    private boolean isNumber(final String s) {

        try
        {
        	// Any text that parses as a long counts as a number, including "-5". Blank text does
        	// not.
        	Long.parseLong(s);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }

    }

    /**
     * Method to calculate the distance between two house numbers.
	 * 
     * @param baseNumber Base house number of this object.
     * @param baseStrSuffix Base house number suffix of this object.
     * @param searchNumber House number of the address to be searched.
     * @param searchStrSuffix House number suffix of the address to be searched.
     * @return the house number distance.
     */
    private long getHouseNumberDistance(final int baseNumber, final String baseStrSuffix,
            final int searchNumber, final String searchStrSuffix)
    {
        // if one of the suffixes does not exist, simply compare their number value
        if (baseStrSuffix == null || searchStrSuffix == null)
        {
            return baseNumber - searchNumber;
        }
        long strDistance = baseNumber - searchNumber;
        int posRepStr = 0;
        for (int i = 0; i < baseStrSuffix.length() && posRepStr < searchStrSuffix.length(); i++, posRepStr++)
        {
            char cBaseStrPos = baseStrSuffix.charAt(i);
            char cRepStrPos = searchStrSuffix.charAt(posRepStr);
            // Alphabet
            if (isLetter(cBaseStrPos))
            {
                if (isLetter(cRepStrPos))
                {
                    strDistance = 10 * strDistance + 10 * (cBaseStrPos - cRepStrPos) / ((int) 'Z' - (int) 'A' + 1);
                }
                else
                {
                    // This rep str is not valid
                    return strDistance;
                }
            }
            // Number
            else if (isNumber(cBaseStrPos))
            {
                if (isNumber(cRepStrPos))
                {
                    int nextI = i + 1;
                    int nextPosRepStr = posRepStr + 1;
                    while (nextI < baseStrSuffix.length() && isNumber(baseStrSuffix.charAt(nextI)))
                    {
                        ++nextI;
                    }
                    while (nextPosRepStr < searchStrSuffix.length()
                            && isNumber(searchStrSuffix.charAt(nextPosRepStr)))
                    {
                        ++nextPosRepStr;
                    }
                    int nExp = Math.max(Math.abs(nextI - i), Math.abs(nextPosRepStr - posRepStr));
                    for (int k = 0; k < nExp; k++)
                    {
                        strDistance *= 10;
                    }

                    // Append the difference of the number segments
                    int nBaseStr = 0;
                    int nRepStr = 0;
                    try
                    {
                        nBaseStr = Integer.parseInt(baseStrSuffix.substring(i, nextI));
                        nRepStr = Integer.parseInt(searchStrSuffix.substring(posRepStr, nextPosRepStr));
                    }
                    catch (Exception ignore)
                    {
                        ;
                    }
                    strDistance += (nBaseStr - nRepStr);
                    i = nextI;
                    posRepStr = nextPosRepStr;
                }
                else
                // This rep str is not valid
                {
                    return strDistance;
                }
            }
            else
            // other characters have to be equal
            if (cBaseStrPos != cRepStrPos)
            {
                return strDistance;
            }
        }
        return strDistance;
    }

    /**
     * Check if the areas of the supplied address and those of the
     * current object are the same.
	 * 
     * @param area1 the first area
     * @param area2 the second area
     * @return a boolean flag, indicating if the parent areas are the same.
     */
    private boolean areasAreTheSame(AdminArea area1, AdminArea area2)
    {
        // the two are quite obviously the same ;)
        if (area1 == area2)
        {
            return true;
        }

        // check that the two areas are both not null
        if (area1 != null &&
                area2 != null)
        {
            // check for a match of the area IDs
            // or the names
            if (area1.areaId == area2.areaId ||
                    stringsAreEqual(area1.areaName, area2.areaName))
            {
                // Since stringsAreEqual treats blank as null, two areas with blank names count as
                // the same.
                return true;
            }

            // otherwise return false
            return false;

        }
        else
        {
            // if one (or both) of the areas is null,
            // then return false.
            return false;
        }
    }

    /**
     * Checks if the base name is matched
	 * 
     * @param road the road
     * @return boolean flag if the base names match
     */
	private boolean baseNameMatched(Road road) {
		

		// stringScore is set while the road is fetched, so this is only meaningful afterwards.
		if (this.stringScore == 100) {
			return true;
		} else {
			String separator = "Y".equals(this.streetTypeAttached) ? "" : " ";

			if (!stringsAreEqual(null, road.streetTypeAfter) &&
				stringsAreEqual(this.baseName, road.baseName + separator + road.streetTypeAfter) ||
				(!stringsAreEqual(null, road.streetTypeAfterFull) &&
				stringsAreEqual(this.baseName, road.baseName + separator + road.streetTypeAfterFull)))
			{
				return true;
			}
			else if (!stringsAreEqual(null, road.streetTypeBefore) &&
					stringsAreEqual(this.baseName, this.streetTypeBefore + separator + road.baseName) ||
					(!stringsAreEqual(null, road.streetTypeBefore) &&
					stringsAreEqual(this.baseName, this.streetTypeBeforeFull + separator + road.baseName)))
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Method that checks whether the two street types (i.e. the full versions
	 * corresponding to the abbreviations) are equal.
	 * 
     * @param streetTypeBefore1 original streetTypeBefore
     * @param streetTypeBefore2 second streetTypeBefore
     * @return a boolean flag, indicating if the full street types match
     */
    private boolean streetTypesAreEqual(String streetTypeBefore1,
            String streetTypeBefore2)
	{
		// compare the strings directly
        if (stringsAreEqual(streetTypeBefore1, streetTypeBefore2))
        {
            return true;
        }

        // also return false if any of the two are null
        if (streetTypeBefore1 == null ||
                streetTypeBefore2 == null)
        {
            return false;
        }

        // get the full street type based on the address format
        // and compare
        if (this.addressFormat == null)
        {
            return false;
        }

        // Different abbreviations of the same type match when the address format maps both to the
        // same full type.
        if (stringsAreEqual(
                this.addressFormat.getStreetType(streetTypeBefore1),
                this.addressFormat.getStreetType(streetTypeBefore2)))
        {
            return true;
        }

        return false;
    }

    /**
     * Cell of the edit distance matrix.
     */
    private static class Grid 
    {
        /**
         * The cost of substitutes
         */
        int w_subst;

        /**
         * The cost of deletes
         */
        int w_del;

        /**
         * The cost of inserts
         */
        int w_ins;

        /**
         * Min cost
         */
        int dist;
    }

    /**
     * Adjusts the base name for the given stage by joining the prefix, the
     * street type or the suffix to it, depending on the country profile.
     *
     * @param stage the adjustment stage
     * @param separator separator between street type and base name
     * @param baseName the original base name
     * @param streetPrefix the original street prefix
     * @param streetSuffix the original street suffix
     * @param streetTypeBefore the original street type before the base name
     * @param streetTypeAfter the original street type after the base name
     * @return the length of the part joined in front of the base name, or -1
     *         if the stage does not apply
     */
    private int adjustStreetName(int stage, String separator, String baseName, String streetPrefix,
            String streetSuffix, String streetTypeBefore, String streetTypeAfter)
    {
        // The return value is the length joined in front of the name, which widens the LIKE prefix
        // in the fetch methods. -1 tells the caller to skip the stage.
        int prefixLength = 0;

        if (stage == 0)
        {
            if (!countryProfile.seperatePrefix())
            {
                if (!stringsAreEqual(this.streetPrefix, null))
                {
                    if (!stringsAreEqual(this.streetTypeBefore, null))
                    {
                        if (!stringsAreEqual(streetTypeBeforeFull, null))
                        {
                            // Stage 0 applies only when prefixes are not kept separate: prefix "N"
                            // with full prefix "NORTH" and base "MAIN" gives "NORTH MAIN" with
                            // length 5. Profiles that keep prefixes apart may instead join the
                            // type before here.
                            this.baseName = streetFullPrefix + " " + streetTypeBeforeFull + separator + this.baseName;
                            this.streetTypeBefore = null;
                            prefixLength = (streetFullPrefix + " " + streetTypeBeforeFull).length();
                        }
                        else
                        {
                            this.baseName = streetFullPrefix + " " + this.streetTypeBefore + separator + this.baseName;
                            this.streetTypeBefore = null;
                            prefixLength = (streetFullPrefix + " " + this.streetTypeBefore).length();
                        }
                    }
                    else
                    {
                        this.baseName = streetFullPrefix + " " + this.baseName;
                        prefixLength = streetFullPrefix.length();
                    }
                    this.streetPrefix = null;
                }
                else
                {
                    prefixLength = 0;
                }
            }
            else if (!countryProfile.seperateStreetType() && !stringsAreEqual(this.streetTypeBefore, null))
            {
                if (!stringsAreEqual(streetTypeBeforeFull, null))
                {
                    this.baseName = streetTypeBeforeFull + separator + this.baseName;
                    this.streetTypeBefore = null;
                    prefixLength = streetTypeBeforeFull.length();
                }
                else
                {
                    this.baseName = this.streetTypeBefore + separator + this.baseName;
                    prefixLength = this.streetTypeBefore.length();
                    this.streetTypeBefore = null;
                }
            }

            // Types after and suffixes that the profile does not keep separate are appended, which
            // adds nothing to the front length.
            if (!countryProfile.seperateStreetType() && !stringsAreEqual(this.streetTypeAfter, null))
            {
                this.baseName = this.baseName + separator + this.streetTypeAfter;
                this.streetTypeAfter = null;
            }

            if (!countryProfile.seperateSuffix() && !stringsAreEqual(this.streetSuffix, null))
            {
                this.baseName = this.baseName + " " + this.streetSuffix;
                this.streetSuffix = null;
            }
        }
        else if (stage == 1)
        {
            // Stage 1 joins the type before: full type "AVENUE" with base "FOCH" gives "AVENUE
            // FOCH", length 6. Otherwise the type after is appended and the whole old name counts
            // as the front.
            if (!stringsAreEqual(this.streetTypeBefore, null))
            {
                if (!stringsAreEqual(streetTypeBeforeFull, null))
                {
                    prefixLength = streetTypeBeforeFull.length();
                    this.baseName = streetTypeBeforeFull + separator + this.baseName;
                }
                else
                {
                    prefixLength = this.streetTypeBefore.length();
                    this.baseName = this.streetTypeBefore + separator + this.baseName;
                }
                this.streetTypeBefore = null;
            }
            else if (!stringsAreEqual(this.baseName, null))
            {
                prefixLength = this.baseName.length();
                this.baseName = this.baseName + separator + this.streetTypeAfter;
                this.streetTypeAfter = null;
            }
        }
        else
        {
            // Stage 2 exists only when a full prefix is known.
            if (stringsAreEqual(streetFullPrefix, null))
            {
                return -1;
            }

            if (!countryProfile.seperatePrefix())
            {
                // The originals from the caller are restored here.
                this.baseName = baseName;
                this.streetPrefix = streetPrefix;
                this.streetSuffix = streetSuffix;
                this.streetTypeBefore = streetTypeBefore;
                this.streetTypeAfter = streetTypeAfter;
            }
            else
            {
                this.baseName = streetFullPrefix + " " + this.baseName;
                prefixLength = streetFullPrefix.length();
                this.streetPrefix = null;
            }
        }

        return prefixLength;
    }

}

/*
 * Resolves a country, given any of its codes or names, to its two-letter code, three-letter code
 * or primary name. Each row of a static table holds the two-letter code, the three-letter code,
 * the primary name and then alternate names. A shared hash maps every one of those strings to the
 * row index. The getters build the hash on first use, and addCountryEntry can append rows or add
 * aliases at run time.
 */
package oracle.spatial.geocoder.common;

import java.util.Hashtable;

/**
* Country code table.
*/ 
public class CountryNameTable
{
	/**
	 * Column 0 is the two-letter code, column 1 the three-letter code and column 2 the name
	 * getCountryName returns; any later columns are aliases. Strings must already be upper case:
	 * initialize hashes them as written while lookups upper-case their input, so a lower-case
	 * string here could never be found.
	 */
	static String[][] countryNames =
	{
		{"AF","AFG","AFGHANISTAN"},
		{"AL","ALB","ALBANIA"},
		{"AD","AND","ANDORRA"},
		{"AR","ARG","ARGENTINA"},
		{"AU","AUS","AUSTRALIA"},
		{"AT","AUT","AUSTRIA", "AUTRICHE", "IT\u00c4VALTA", "OOSTENRIJK", "RAKOUSKO", "\u00d6STERREICH", "\u00d6STERRIKE", "\u00d8STERRIKE", "\u00d8STRIG"},
		{"BH","BHR","BAHRAIN"},
		{"BY","BLR","BELARUS"},
		{"BE","BEL","BELGIUM", "KINGDOM OF BELGIUM", "KONINKRIJK BELGI\u00cb", "ROYAUME DE BELGIQUE", "K\u00d6NIGREICH BELGIEN"},
		{"BA","BIH","BOSNIA AND HERZEGOVINA"},
		{"BW","BWA","BOTSWANA"},
		{"BR","BRA","BRAZIL"},
		{"BN","BRN","BRUNEI", "BRUNEI DARUSSALAM"},		
		{"BG","BGR","BULGARIA"},
		{"CA","CAN","CANADA"},		
		{"CN","CHN","CHINA"},
		{"HR","HRV","CROATIA"},		
		{"CZ","CZE","CZECH REPUBLIC"},		
		{"DK","DNK","DENMARK", "DANEMARK", "DANIMARCA", "DANMARK", "DANSKO", "DENEMARKEN", "DINAMARCA", "D\u00c4NEMARK", "TANSKA"}, 
		{"EE","EST","ESTONIA"},		
		{"FI","FIN","FINLAND", "FINLANDIA", "FINNLAND", "FINSKO", "SUOMI", "FINLANDE"},		
		{"FR","FRA","FRANCE", "FRANCIA", "FRANCIE", "FRANKREICH", "FRANKRIG", "FRANKRIJK", "FRANKRIKE", "FRAN\u00C7A"},		
		{"DE","DEU","GERMANY"},
		{"GI","GIB","GIBRALTAR"},		
		{"GR","GRC","GREECE"},			
		{"HK","HKG","HONG KONG"},		
		{"HU","HUN","HUNGARY"},
		{"IN","IND","INDIA"},		
		{"ID","IDN","INDONESIA"},
		{"IE","IRL","IRELAND"},		
		{"IT","ITA","ITALY", "ITALIA", "ITALIE", "ITALIEN", "ITALI\u00cb"},
		{"JO","JOR","JORDAN"},
		{"KW","KWT","KUWAIT"},
		{"LV","LVA","LATVIA"},		
		{"LS","LSO","LESOTHO"},
		{"LI","LIE","LIECHTENSTEIN", "LICHTENSTEJNSKO"},		
		{"LT","LTU","LITHUANIA"},		
		{"LU","LUX","LUXEMBOURG", "LUSSEMBURGO", "LUXEMBURG", "LUXEMBURGO"},		
		{"MO","MAC","MACAO"},	
		{"MK","MKD","MACEDONIA"},		
		{"MY","MYS","MALAYSIA"},
		{"MX","MEX","MEXICO"},
		{"MD","MDA","MOLDOVA"},
		{"MC","MCO","MONACO"},
		{"ME","MNE","MONTENEGRO"},
		{"NA","NAM","NAMIBIA"},		
		{"NZ","NZL","NEW ZEALAND"},		
		{"NO","NOR","NORWAY", "NOORWEGEN", "NORGE", "NORJA", "NORSKO", "NORUEGA", "NORVEGIA", "NORV\u00c8GE", "NORWEGEN"},		
		{"OM","OMN","OMAN"},		
		{"PL","POL","POLAND"},
		{"PT","PRT","PORTUGAL", "PORTOGALLO", "PORTUGALI", "PORTUGALSKO"},
		{"PR","PRI","PUERTO RICO"},
		{"QA","QAT","QATAR"},		
		{"RO","ROU","ROMANIA"},		
		{"RU","RUS","RUSSIAN FEDERATION","RUSSIA"},		
		{"SM","SMR","SAINT-MARIN", "SAN MARINO", "S\u00c3O MARINO"},
		{"SA","SAU","SAUDI ARABIA"},
		{"RS","SRB","SERBIA"},
		{"SG","SGP","SINGAPORE"},
		{"SK","SVK","SLOVAK REPUBLIC","SLOVAKIA"},
		{"SI","SVN","SLOVENIA"},
		{"ZA","ZAF","SOUTH AFRICA"},		
		{"KR","KOR","SOUTH KOREA","REPUBLIC OF KOREA", "KOREA"},
		{"ES","ESP","SPAIN", "ESPAGNE", "ESPANHA", "ESPANJA", "ESPA\u00d1A", "SPAGNA", "SPANELSKO", "SPANIA", "SPANIEN", "SPANJE"},	
		{"SZ","SWZ","SWAZILAND"},		
		{"SE","SWE","SWEDEN", "RUOTSI", "SCHWEDEN", "SUECIA", "SU\u00c8DE", "SU\u00c9CIA", "SVEDSKO", "SVERIGE", "SVEZIA", "ZWEDEN"},		
		{"CH","CHE","SWITZERLAND", "SCHWEIZ", "SUISSE", "SUIZA", "SU\u00cd\u00c7A", "SVEITS", "SVEITSI", "SVIZZERA", "SVYCARSKO", "ZWITSERLAND"},
		{"TW","TWN","TAIWAN","PROVINCE OF CHINA TAIWAN"},		
		{"TH","THA","THAILAND"},
		{"NL","NLD","THE NETHERLANDS", "HOLLAND", "NEDERLAND", "NEDERL\u00c4NDERNA", "NEERLANDIA", "NIEDERLANDE", "NIZOZEMI", "OLANDA", "PAESI BASSI", "PAYS-BAS", "PA\u00cdSES BAJOS", "NETHERLANDS"},
		{"TR","TUR","TURKEY"},
		{"UA","UKR","UKRAINE"},
		{"AE","ARE","UNITED ARAB EMIRATES"},
		{"GB","GBR","UNITED KINGDOM OF GREAT BRITAIN", "UNITED KINGDOM", "GREAT BRITAIN", "UK", "BRITAIN", "ENGLAND", "NORTHERN IRELAND", "NORTH IRELAND", "WALES", "SCOTLAND", "CHANNEL ISLANDS", "ISLE OF MAN"},
		{"US","USA","UNITED STATES", "U.S.A.", "U.S.", "UNITED STATES OF AMERICA"},
		{"VA","VAT","VATICAANSTAD", "VATICAN", "VATICAN CITY STATE", "VATICAN CITY", "VATIKAN", "VATIKANSTAAT", "VATIKANSTATEN", "STATO DELLA CITT\u00c0 DEL VATICANO"}, 
		{"VI","VIR","VIRGIN ISLANDS", "U.S. VIRGIN ISLANDS", "US VIRGIN ISLANDS"}
	};
	
	/**
	 * Key is a code or name, value the Integer row index into countryNames. When two rows share a
	 * string, the row hashed last wins, because put replaces the earlier mapping.
	 */
	static Hashtable countryNameHash = new Hashtable();
	/**
	 * Number of rows in use, which is also the index the next added row takes; slots at or beyond
	 * it in countryNames are empty.
	 */
	static int countryCount = countryNames.length;
	
	static boolean initialized = false;

	/**
	 * Rebuilds the hash on every construction; the static methods also work without any instance.
	 */
	public CountryNameTable()
	{
		initialize();
	}

	/**
	 * Moves the rows into a 1000-slot array so addCountryEntry has room to append, then maps every
	 * string of each row to that row's index. A later call copies the first countryCount rows of
	 * the current array, including rows added since, and puts their strings again as written.
	 */
	public static void initialize()
	{
		String[][] origCountryNames = countryNames;
		
		countryNames = new String[1000][];

		for (int i=0; i<countryCount; i++)
		{
			countryNames[i] = origCountryNames[i];
			
			for (int j=0; j<countryNames[i].length; j++)
				countryNameHash.put(countryNames[i][j], new Integer(i));
		}
		
		initialized = true;		
	}

	/**
	 * Returns column 2 of the matching row, or null for null or unknown input. Input is
	 * upper-cased and then trimmed, so "  sweden " becomes "SWEDEN", and "SE", "SWE" or "sverige"
	 * all yield "SWEDEN".
	 */
	public static String getCountryName(String name)
	{
		// Lazy set-up so the static getters work before any constructor has run.
		if (!initialized)
			initialize();
			
		Integer n;
		
		if (name == null) 
			return (null);
		
		n = (Integer)countryNameHash.get((name.toUpperCase()).trim());
		if (n == null) 
			return(null); 
		else
			return(countryNames[n.intValue()][2]);
	}

	/**
	 * Same lookup as getCountryName but returns column 0; for example "Suisse" finds the row
	 * starting with CH, so the result is "CH".
	 */
	public static String getCountryCode2(String name)
	{
		if (!initialized)
			initialize();
			
		Integer n;
		
		if (name == null) 
			return (null);
		
		n = (Integer)countryNameHash.get((name.toUpperCase()).trim());
		if (n == null) 
			return(null); 
		else
			return(countryNames[n.intValue()][0]);
	}

	/**
	 * Same lookup but returns column 1, so "u.s.a." upper-cases to "U.S.A.", finds the US row and
	 * gives "USA".
	 */
	public static String getCountryCode3(String name)
	{
		if (!initialized)
			initialize();
			
		Integer n;
		
		if (name == null) 
			return (null);
		
		n = (Integer)countryNameHash.get((name.toUpperCase()).trim());
		if (n == null) 
			return(null); 
		else
			return(countryNames[n.intValue()][1]);
	}

	/**
	 * Adds a new row or extends an existing one. entry[0] is looked up exactly as given, neither
	 * trimmed nor upper-cased, and must be non-null because Hashtable rejects null keys. If it is
	 * found, entry's strings become aliases of that row and the row itself is kept. Otherwise
	 * entry becomes a new row, so it needs the column layout, with at least three elements, for
	 * the getters to read it.
	 */
	public static void addCountryEntry(String[] entry)
	{
		if (entry == null || entry.length == 0)
			return;

		Integer n = (Integer)countryNameHash.get(entry[0]);
		
		if (n == null)
		{
			// The new row takes the old count as its index, and the count then includes it.
			n = new Integer(countryCount++);

			// Grows only when the new row would fall past the end; for example, at countryCount
			// 1001 with 1000 slots, the array becomes 1101 slots and the old rows are copied over.
			if (countryCount > countryNames.length)
			{
				String[][] origCountryNames = countryNames;
				
				countryNames = new String[countryCount+100][];
				
				for (int i=0; i<origCountryNames.length; i++)
					countryNames[i] = origCountryNames[i];
			}
			
			countryNames[countryCount-1] = entry;
		}
		
		// Every non-null element, trimmed and upper-cased, maps to row n, replacing any earlier
		// mapping of that string to another row.
		for (int j=0; j<entry.length; j++)
		{
			if (entry[j] != null)
				countryNameHash.put(entry[j].trim().toUpperCase(), n);
		}
	}


}

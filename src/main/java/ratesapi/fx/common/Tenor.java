package ratesapi.fx.common;

import com.db.tradingplus.common.domain.FinDate;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Each mnemonic has one shared instance, and equality depends on the mnemonic alone.
 */
public final class Tenor {

	private static final String UNSPECIFIED_ID = "NONE";	
	private static final String TODAY_ID = "O";	
	private static final String TOM_ID = "T";	
	private static final String SPOT_ID = "SPOT";	
	private static final String SPOT_NEXT_ID = "SN";	
	private static final String WEEK_SUFFIX = "W";	
	private static final String MONTH_SUFFIX = "M";	
	private static final String YEAR_SUFFIX = "Y";	
	private static final String IMM_PREFIX = "IMM";	
	
	/**
	 * This map must be declared above the constants below. Static initializers run in textual
	 * order, and each constructor registers itself here.
	 */
	private static final Map tenorByMnemonic = new HashMap();

	/**
	 * Returns a tenor which is uniquely defined by the given mnemonic.<br>
	 * This is a substitution for using Tenor.SPOT or similar.<br>
	 * 
	 * If the mnemonic represents an iso-8601 date, a unique tenor also representing this date is returned.
	 * An <code>IllegalArgumentException</code> is thrown if the mnemonic is not a valid date.
	 */
	public static synchronized Tenor valueOf(String mnemonic) {
		// Predefined mnemonics are looked up directly. Any other text must parse as an ISO-8601
		// date.
		Tenor tenor = (Tenor) tenorByMnemonic.get(mnemonic);
		
		if(tenor==null) {
			try {
				final FinDate finDate = FxApiUtilities.iso8601ToFinDate(mnemonic);
				// The new date tenor registers itself, so later calls with the same text return
				// this instance. The map grows by one entry per distinct date.
				tenor = new Tenor(mnemonic, finDate);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Tenor '" + mnemonic + "' not known");
			}
		}
		
		return tenor;
	}
		
	public static Tenor valueOf(FinDate date) {
		// Going through the ISO text lets date tenors share the same cache as mnemonics.
		return valueOf(FxApiUtilities.finDateToIso8601(date));
	}
	
	public static final Tenor UNSPECIFIED = new Tenor(UNSPECIFIED_ID);
	public static final Tenor TODAY = new Tenor(TODAY_ID);
	public static final Tenor TOM = new Tenor(TOM_ID);
	public static final Tenor SPOT = new Tenor(SPOT_ID);
	public static final Tenor SPOT_NEXT = new Tenor(SPOT_NEXT_ID);
	public static final Tenor WEEKS_1 = new Tenor("1W");
	public static final Tenor WEEKS_2 = new Tenor("2W");
	public static final Tenor WEEKS_3 = new Tenor("3W");
	public static final Tenor MONTHS_1 = new Tenor("1M");
	public static final Tenor MONTHS_2 = new Tenor("2M");
	public static final Tenor MONTHS_3 = new Tenor("3M");
	public static final Tenor MONTHS_4 = new Tenor("4M");
	public static final Tenor MONTHS_5 = new Tenor("5M");
	public static final Tenor MONTHS_6 = new Tenor("6M");
	public static final Tenor MONTHS_7 = new Tenor("7M");
	public static final Tenor MONTHS_8 = new Tenor("8M");
	public static final Tenor MONTHS_9 = new Tenor("9M");
	public static final Tenor MONTHS_10 = new Tenor("10M");
	public static final Tenor MONTHS_11 = new Tenor("11M");
	public static final Tenor MONTHS_12 = new Tenor("12M");
	public static final Tenor MONTHS_15 = new Tenor("15M");
	public static final Tenor MONTHS_18 = new Tenor("18M");
	public static final Tenor MONTHS_21 = new Tenor("21M");
	public static final Tenor MONTHS_24 = new Tenor("24M");
	public static final Tenor MONTHS_30 = new Tenor("30M");
	public static final Tenor MONTHS_36 = new Tenor("36M");
	public static final Tenor MONTHS_48 = new Tenor("48M");
	public static final Tenor MONTHS_60 = new Tenor("60M");
	public static final Tenor MONTHS_72 = new Tenor("72M");
	public static final Tenor MONTHS_84 = new Tenor("84M");
	public static final Tenor MONTHS_96 = new Tenor("96M");
	public static final Tenor MONTHS_108 = new Tenor("108M");
	public static final Tenor MONTHS_120 = new Tenor("120M");
	public static final Tenor YEARS_5 = new Tenor("5Y");
	public static final Tenor YEARS_10 = new Tenor("10Y");
	public static final Tenor IMM1 = new Tenor("IMM1");
	public static final Tenor IMM2 = new Tenor("IMM2");
	public static final Tenor IMM3 = new Tenor("IMM3");
	public static final Tenor IMM4 = new Tenor("IMM4");
	
	private final String mnemonic;

	private final FinDate date;
	
	private Tenor(String mnemonic) {
		this.mnemonic = mnemonic;
		this.date = null;
	    tenorByMnemonic.put(mnemonic, this);
	}

	private Tenor(String mnemonic, FinDate date) {
		this.mnemonic = mnemonic;
		this.date = date;
		tenorByMnemonic.put(mnemonic, this);
	}
	
	public boolean isUnspecified() {
		return mnemonic.equals(UNSPECIFIED_ID);
	}

	public boolean isSpot() {
		return mnemonic.equals(SPOT_ID);
	}

	public boolean isPreSpot() {
		return mnemonic.equals(TODAY_ID) || mnemonic.equals(TOM_ID);
	}

	public boolean isDate() {
		return date != null;
	}
	
	public FinDate getDate() {
		return date;
	}
	
	/**
	 * If this tenor is less than one week, this method returns the number of days of this tenor.
	 */
	public int getDays() {
		// "T" and "SN" return 1. Every other tenor, including "O" and "SPOT", returns 0.
		return (mnemonic.equals(TOM_ID) || mnemonic.equals(SPOT_NEXT_ID) ? 1 : 0); 
	}

	/**
	 * If this tenor is measured in weeks, this method returns the number of weeks of this tenor.
	 */
	public int getWeeks() {
		// "3W" gives 3. Date mnemonics end in a digit, so they give 0 here and in the month and
		// year checks.
		return isNumericStart() && mnemonic.endsWith(WEEK_SUFFIX)
				? Integer.parseInt(mnemonic.substring(0,mnemonic.length() - WEEK_SUFFIX.length()))
				: 0; 
	}

	/**
	 * If this tenor is measured in months, this method returns the number of months of this tenor.
	 */
	public int getMonths() {
		return isNumericStart() && mnemonic.endsWith(MONTH_SUFFIX)
				? Integer.parseInt(mnemonic.substring(0,mnemonic.length() - MONTH_SUFFIX.length()))
				: 0; 
	}

	/**
	 * If this tenor is measured in years, this method returns the number of years of this tenor.
	 */
	public int getYears() {
		return isNumericStart() && mnemonic.endsWith(YEAR_SUFFIX)
				? Integer.parseInt(mnemonic.substring(0,mnemonic.length() - YEAR_SUFFIX.length()))
				: 0; 
	}

	private boolean isNumericStart() {
		// An empty mnemonic makes substring throw StringIndexOutOfBoundsException.
		return "0123456789".indexOf(mnemonic.substring(0, 1)) >= 0;
	}
	
	public boolean isImm() {
		return mnemonic.startsWith(IMM_PREFIX);
	}

	/**
	 * If this tenor is measured in some IMM date, this method returns the number of this IMM date.
	 */
	public int getImmNumber() {
		// "IMM3" gives 3.
		return isImm() ? Integer.parseInt(mnemonic.substring(IMM_PREFIX.length())) : 0; 
	}
	
	public String getMnemonic() {
		return mnemonic;
	}
	
	/**
	 * Returns the mnemonic.
	 */
	public String toString() {
		return mnemonic;
	}
	
	public boolean equals(Object other) {
		return other instanceof Tenor && equals((Tenor)other);  
	}
		
	public boolean equals(Tenor tenor) {
		// The date is ignored, matching hashCode, which also uses only the mnemonic.
		return tenor != null && mnemonic.equals(tenor.mnemonic);
	}

	public int hashCode() {
		return mnemonic.hashCode();
	}

}

/*
 * Holds the static helpers of the FX API. They convert dates between Date, FinDate and yyyy-MM-dd
 * or dd-MMM-yyyy strings in GMT, and resolve tenors to dates. They also build a caret-separated
 * quote memento, make fixed-decimal formats, and turn object arrays into strings. The shared
 * SimpleDateFormat instances are not thread-safe, so each method that uses one locks that instance
 * for the call. The class cannot be instantiated.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FxApiUtilities {
	private static final String QUOTE_MEMENTO_SEPARATOR = "^";

	public static final String ISO8601_DATE_FORMAT_PATTERN = "yyyy-MM-dd";

	/**
	 * The date format specified by ISO8601, NOT synchronized
	 */
	public static final DateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat(ISO8601_DATE_FORMAT_PATTERN);

	/**
	 * The date/time format specified by ISO8601, NOT synchronized
	 */
	public static final DateFormat ISO8601_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * The date format used by the domain objects, NOT synchronized
	 */
	public static final DateFormat MATURITY_DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy", Locale.UK);

	static {
		// All three formats use GMT, so a Date is written and read as its GMT calendar day,
		// whatever zone the server runs in.
		ISO8601_DATE_FORMAT    .setTimeZone(Utilities.GMT_TIMEZONE);
		ISO8601_DATETIME_FORMAT.setTimeZone(Utilities.GMT_TIMEZONE);
		MATURITY_DATE_FORMAT   .setTimeZone(Utilities.GMT_TIMEZONE);
	}

    private FxApiUtilities() {}

    public static final String dateToIso8601(final Date date) {
        // Every method that uses the same shared format locks that format object, so calls on it
        // run one at a time.
        synchronized(ISO8601_DATE_FORMAT) {
            return ISO8601_DATE_FORMAT.format(date);
        }
    }

    public static final String finDateToIso8601(final FinDate date) {
    	// The pattern string goes straight to FinDate, so the shared format instance is not
    	// touched and no lock is taken.
    	return date.format(ISO8601_DATE_FORMAT_PATTERN);
    }

    public static final String dateToMaturityDate(final Date date) {
        synchronized(MATURITY_DATE_FORMAT) {
            return MATURITY_DATE_FORMAT.format(date);
        }
    }

    public static final Date iso8601ToDate(final String dateStr) throws ParseException {
        synchronized(ISO8601_DATE_FORMAT) {
            return ISO8601_DATE_FORMAT.parse(dateStr);
        }
    }

    public static final FinDate iso8601ToFinDate(final String dateStr) throws ParseException {
        synchronized(ISO8601_DATE_FORMAT) {
            return FinDate.parse(dateStr, ISO8601_DATE_FORMAT_PATTERN);
        }
    }

    public static final String dateTimeToIso8601(final Date date) {
        synchronized(ISO8601_DATETIME_FORMAT) {
            return ISO8601_DATETIME_FORMAT.format(date);
        }
    }

    public static final String iso8601ToMaturityDate(final String dateStr) throws ParseException {
        // Reads yyyy-MM-dd and writes dd-MMM-yyyy with UK month names, so month 03 becomes "Mar".
        // Text that does not parse throws ParseException.
        return dateToMaturityDate(iso8601ToDate(dateStr));
    }

    public static FinDate getTenorDate(final String currencyPair, final Tenor tenor){
    	// Turns the pair string into a CcyPair, then uses the overload below.
    	return getTenorDate(CcyPair.createCcyPair(currencyPair), tenor);
    }
    
    /**
     * Get the date for a tenor; non-date tenors are resolved by the registered tenor calculator.
     */
    public static FinDate getTenorDate(final CcyPair ccyPair, final Tenor tenor){
        if (tenor.isDate()) {
        	return tenor.getDate();
        }
        else {
    		// The registry entry under "TenorCalculator" is cast, so anything else registered
    		// there fails with ClassCastException.
    		return ((TenorCalculator)Registry.getInstance().lookup("TenorCalculator")).resolveTenor(ccyPair, tenor.toString());
        }
    }

    /**
	 * Create a String representation of the quote, with its fields separated by QUOTE_MEMENTO_SEPARATOR.
	 */
    public static String createQuoteMomento(QuoteCommonDetails quote, QuotesCommonDetails quotesDetails) {
		// Fields in order: subscription id, quotes id, pair, buy/sell, valid Y/N, tradable Y/N,
		// trading currency, spot date, spot rate, near tenor, near date, near rate, near amount,
		// near forward points. That makes 14 fields, and a far leg adds 6 more.
		DecimalFormat amountFormat     = placesFormat(quotesDetails.getLimitCurrencyDecimals()); // this is for amount
		DecimalFormat pointsFormat     = placesFormat(quotesDetails.getForwardPointsDecimals());
		// Spot rates get one decimal more than the spot price decimals, so 4 decimals print as
		// 1.23456.
		DecimalFormat spotFormat       = placesFormat(quotesDetails.getSpotPriceDecimals() + 1);
		// A spot near leg reuses the spot format. Any other near leg uses outright decimals plus
		// one.
		DecimalFormat outrightFormat   = quote.getNearTenor().isSpot() ? spotFormat
				                                                       : placesFormat(quotesDetails.getOutrightPriceDecimals() + 1); // non-spot near outright is done like this
    	StringBuffer quoteMomento = new StringBuffer().append(
    			quotesDetails.getSubscriptionId()
    			).append(QUOTE_MEMENTO_SEPARATOR
				).append(quotesDetails.getId()
				).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.getCurrencyPair()
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.getBuySell()
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.isValid() ? "Y":"N"
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.isTradable() ? "Y":"N"
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.getTradingCurrency()
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.getSpotDate()
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(spotFormat.format(quote.getSpotRate())
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.getNearTenor()
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(quote.getNearDate()
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(outrightFormat.format(quote.getNearRate())
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(amountFormat.format(quote.getNearAmount())
    			).append(QUOTE_MEMENTO_SEPARATOR
    			).append(pointsFormat.format(quote.getNearForwardPoints()));
		// The far tenor, date, rate, amount, forward points and swap points are added only when
		// the quote has a far tenor.
		if (quote.getFarTenor() != Tenor.UNSPECIFIED) {
    		DecimalFormat farOutrightFormat = quote.getFarTenor().isSpot() ? spotFormat
    				                                                       : placesFormat(quotesDetails.getOutrightPriceDecimals() + 1); // non-spot far outright is done like this
    		quoteMomento = quoteMomento.append(QUOTE_MEMENTO_SEPARATOR
					).append(quote.getFarTenor()
					).append(QUOTE_MEMENTO_SEPARATOR
					).append(quote.getFarDate()
					).append(QUOTE_MEMENTO_SEPARATOR
					).append(farOutrightFormat.format(quote.getFarRate())
					).append(QUOTE_MEMENTO_SEPARATOR
					).append(amountFormat.format(quote.getFarAmount())
					).append(QUOTE_MEMENTO_SEPARATOR
					).append(pointsFormat.format(quote.getFarForwardPoints())
					).append(QUOTE_MEMENTO_SEPARATOR
					).append(pointsFormat.format(quote.getSwapPoints())
					);
		}
		return quoteMomento.toString();
	}

	/**
	 * Creates a DecimalFormat with the number of decimal places given. This number must be
	 * in the range [0,12]
	 * @param dps integer number of decimal places after the decimal point to display (0 - 12)
	 */
	public static DecimalFormat placesFormat(int dps) {
		// the 2 is 1 for the zero before the decimal point and 1 because  3dps needs 4 characters
		return new DecimalFormat("0.000000000000".substring(0, 2 + dps));
	}

	public static String[] objectsToStrings(Object[] objects) {
		// A null array gives an empty array, never null.
		if (objects == null)
			return new String[0];

		String[] strings = new String[objects.length];
		for (int ii = 0; ii < strings.length; ++ii) {
			strings[ii] = (objects[ii] == null) ? "null" : objects[ii].toString();
		}
		return strings;
	}
}

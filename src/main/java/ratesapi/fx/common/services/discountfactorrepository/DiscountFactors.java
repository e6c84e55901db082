/*
 * Converts an amount between a near and a far settlement date so both have the same discounted
 * value, using discount factors read from the mid of forward quotes in a quote set. Each factor
 * comes from getDiscountFactor: tenors in the under-one-month list, and dates before the one-month
 * maturity, give 1.0; other dates use an exact quote match or linear interpolation between the
 * nearest quotes on either side. The ratio of the two factors is rounded to four decimals before
 * it scales the amount, and the result is rounded half up to the currency's decimals.
 */
package ratesapi.fx.common.services.discountfactorrepository;

import com.db.fxit.fxplusimpl.pricing.DefaultMaturityDate;
import com.db.fxplus.pricing.MaturityDate;
import com.db.fxplus.pricing.Tenors;
import com.db.fxplus.pricing.quote.FwdQuote;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.tradingplus.common.util.Utilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DiscountFactors {
	
	/**
	 * Message prefix for an unresolvable settlement date; the first three characters of the pair
	 * code are appended.
	 */
	static final String ERROR_UNAVAILABLE = "Discount Factor unavailable for ";
	private static final String ONE_MONTH_TENOR = "1M";
	private static final int FACTOR_PRECISION = 4;
	private final QuoteSet quoteSet;
	private final int currencyDecimalPlaces;
	
	/**
	 * With no quote set, a factor resolves only for tenors in the under-one-month list; any other
	 * input reaches quoteSet and throws NullPointerException, and amounts round to whole units.
	 */
	public DiscountFactors() {
		quoteSet =null;
		currencyDecimalPlaces = 0;    //currency decimals are not required if only Factors are used
	}
	
	public DiscountFactors(QuoteSet quoteSet, int currencyDecimalPlaces) {
		if(quoteSet==null) {
			throw new NullPointerException("quoteSet is null");
		}
		this.quoteSet = quoteSet;
		this.currencyDecimalPlaces = currencyDecimalPlaces;
	}
	
	/**
	 * Near amount is far amount times farDF/nearDF. E.g. farAmount 1,000,000 with nearDF 1.0 and
	 * farDF 0.99 gives factor 0.99 and a near amount of 990,000 before rounding to the currency
	 * decimals.
	 */
	public double getZeroNpvNearAmountFromFar(double farAmount, String nearSettlementDate, String nearTenor, String farSettlementDate, String farTenor) throws Exception {
		double nearDiscountFactor = getDiscountFactor(nearTenor, nearSettlementDate);
		
		double farDiscountFactor = getDiscountFactor(farTenor, farSettlementDate);
		
		double factor = applyFactorPrecision(farDiscountFactor/nearDiscountFactor);
		
		double nearAmount = farAmount * factor;
		double nearAmountRounded = Utilities.roundHalfUp(nearAmount, currencyDecimalPlaces);
		return nearAmountRounded;
	}
	
	/**
	 * Uses the inverse ratio nearDF/farDF: with 1.0 and 0.99 the ratio 1.010101 rounds to 1.0101,
	 * so 1,000,000 near becomes 1,010,100 far; converting that back with 0.99 gives 999,999,
	 * because each ratio is rounded on its own.
	 */
	public double getZeroNpvFarAmountFromNear(double nearAmount, String nearSettlementDate, String nearTenor, String farSettlementDate, String farTenor) throws Exception {
		double nearDiscountFactor = getDiscountFactor(nearTenor, nearSettlementDate);
		
		double farDiscountFactor = getDiscountFactor(farTenor, farSettlementDate);
		
		double factor = applyFactorPrecision(nearDiscountFactor/farDiscountFactor);
		
		double farAmount = nearAmount * factor;
		double farAmountRounded = Utilities.roundHalfUp(farAmount, currencyDecimalPlaces);
		return farAmountRounded;
	}

	/**
	 * A tenor in the under-one-month list wins over any date; otherwise an explicit settlement
	 * date string takes priority over the tenor's maturity from the quote set.
	 */
	private double getDiscountFactor(String tenorId, String settlementDateStr) throws Exception {
		if(tenorId!=null) {
			List tempList = Arrays.asList(Tenors.TENORS_UNDER_ONE_MONTH_LIST);
			if(tempList.contains(tenorId)) {
				return 1.0;
			}
		}
		
		MaturityDate settlementDate = null;
		if (settlementDateStr != null) {
			// Date strings are parsed as day, three-letter English month and four-digit year
			// separated by hyphens.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.UK);
			settlementDate = new DefaultMaturityDate(settlementDateStr, sdf);
		} else if (tenorId != null) {
			settlementDate = quoteSet.getMaturityDateFromTenorId(tenorId);
		}
		
		// Reached when both inputs are null or the quote set has no maturity for the tenor.
		if (settlementDate == null) {
			throw new Exception(ERROR_UNAVAILABLE + quoteSet.getCcyPair().substring(0, 3));
		}

		MaturityDate oneMonthDate = quoteSet.getMaturityDateFromTenorId(ONE_MONTH_TENOR);
		// Dates before the one-month maturity are treated as undiscounted.
		if(settlementDate.before(oneMonthDate)) {
			return 1.0;
		} 
		return interpolate(settlementDate);
	}

	private double applyFactorPrecision(double value) {
		return Utilities.roundHalfUp(value, FACTOR_PRECISION);
	}
	
	/**
	 * Scans all forward quotes once, keeping the latest one maturing before the date and the
	 * earliest one maturing on the other side; an exact maturity match returns that quote's mid
	 * immediately.
	 */
	private double interpolate(MaturityDate settlementDate) throws Exception {
		FwdQuote earlierFwdQuote = null;
		FwdQuote laterFwdQuote = null;
		
		FwdQuote fwdQuotes[] = quoteSet.listFwds();
		for (int i = 0; i < fwdQuotes.length; i++) {
			FwdQuote fwdQuote = fwdQuotes[i];

			MaturityDate pointsLegMaturityDate = fwdQuote.getPointsLeg().getMaturityDate();
			if (pointsLegMaturityDate.same(settlementDate)) {
				//Special Case: the settlement date matches a quote exactly.
				return calculateMid(fwdQuote);
			}
			
			if (pointsLegMaturityDate.before(settlementDate)) {
				if (earlierFwdQuote == null) {
					earlierFwdQuote = fwdQuote;
				} else {
					MaturityDate earlierQuotepointsLegMaturityDate = earlierFwdQuote.getPointsLeg().getMaturityDate();
					if (pointsLegMaturityDate.after(earlierQuotepointsLegMaturityDate)) {//This quote is closer to the settlement date
						earlierFwdQuote = fwdQuote;
					}
				}
			} else { //i.e. the quote matures after the settlement date
				if (laterFwdQuote == null) {
					laterFwdQuote = fwdQuote;
				} else {
					MaturityDate laterQuotepointsLegMaturityDate = laterFwdQuote.getPointsLeg().getMaturityDate();
					if (pointsLegMaturityDate.before(laterQuotepointsLegMaturityDate)) {
						laterFwdQuote = fwdQuote;
					}
				}
			}
		}
		
		// Interpolation needs a quote on each side, so a date past the last quote or before the
		// first fails here instead of extrapolating.
		if (earlierFwdQuote == null || laterFwdQuote == null) { 
			throw new Exception("Unable to interpolate discount factor for " + quoteSet.getCcyPair().substring(0, 3) + " " + settlementDate);
		}
		
		// Linear interpolation between the closest earlier and later quotes.
		double earlierX = earlierFwdQuote.getPointsLeg().getMaturityDate().getTime();
		double laterX = laterFwdQuote.getPointsLeg().getMaturityDate().getTime();
		// Fraction of the way from the earlier maturity to the later one. E.g. maturities 30 and
		// 90 days out with the date at 60 days give 0.5, and mids 0.998 and 0.990 then give 0.998
		// + (0.990 - 0.998) * 0.5 = 0.994.
		double position = (settlementDate.getTime() - earlierX) / (laterX - earlierX);
		double earlierMid = calculateMid(earlierFwdQuote);
		double dF = earlierMid + (calculateMid(laterFwdQuote) - earlierMid) * position;
		
		return dF;
	}
	
    /**
     * The average of bid and ask points is used directly as the factor; e.g. bid 0.9900 and ask
     * 0.9910 give 0.9905.
     */
    private double calculateMid(FwdQuote fwdQuote) throws Exception{
		double mid = (fwdQuote.getPointsLeg().getBidPoints() + fwdQuote.getPointsLeg().getAskPoints()) / 2.0;
		return mid;
    }
}

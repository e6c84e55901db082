/*
 * Checks and normalises a RateSubscription before use, and some checks rewrite its fields in
 * place. The checks use services from the Registry: the rate components repository for known
 * pairs, the tenor calculator for swap dates, the currency data repository for decimal places and
 * the user authenticator for the client id. Failures throw IllegalArgumentException or
 * FxApiException, and FxApiException carries a message key for the caller. RateSubscription's
 * getters throw RuntimeException for any required field left unset, so those fields must be set
 * before validation.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.tenorcalculator.TenorCalculator;
import com.db.fxplus.pricing.Tenors;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.services.systemdate.SystemDate;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import java.math.BigDecimal;
import java.util.Arrays;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.services.currencydatarepository.CurrencyDataRepository;

public class RateSubscriptionValidator {

    /**
     * Covers the checks shared by every path. The pair must be known, and the client key is
     * replaced in the subscription when its client id is empty.
     */
    public void validateElectronic( final RateSubscription rs ) {
    	validateCurrencyPair(rs.getCcyPair());
        rs.setClientPK(validateClientPK(rs.getClientPK()));
    }
    
    /**
     * Validates customisable aspects of the rate subscription.
     */
    public void validateCustom( final RateSubscription rs ) throws FxApiException {
        // Steps run in order, and the first failure stops the rest, leaving earlier rewrites
        // (client key) already applied.
        validateElectronic(rs);
        validateBuySell(rs.getBuySell());
        validateTenor(rs.getTenor());
        validateCurrency(rs.getCcyPair(), rs.getTradingCurrency());
        // Rounding happens before validateAmount, so the stored, rounded value is the one checked.
        // For example, -0.004 with 2 decimals rounds to 0.0 and passes.
        rs.setAmount(roundAmount(rs.getAmount(), rs.getTradingCurrency()));
        validateAmount(rs.getAmount());
    }

    public void validateCustomSwap( final RateSubscription rs ) throws FxApiException {
        validateElectronic(rs);
        validateBuySell(rs.getBuySell());
        validateTenor(rs.getTenor());
        validateTenor(rs.getFarTenor());
        // Runs after both single-tenor checks, so a past date is reported as too early before any
        // near/far ordering is compared.
        validateSwapTenors(rs.getCcyPair(), rs.getTenor(), rs.getFarTenor());
        validateCurrency(rs.getCcyPair(), rs.getTradingCurrency());
        rs.setAmount(roundAmount(rs.getAmount(), rs.getTradingCurrency()));
        rs.setFarAmount(roundAmount(rs.getFarAmount(), rs.getTradingCurrency()));
        validateAmount(rs.getAmount());
        validateAmount(rs.getFarAmount());
    }
    
    private void validateCurrencyPair(final CcyPair ccyPair) {
    	final RateComponentsRepository repo = (RateComponentsRepository)Registry.getInstance().lookup("RateComponentsRepository");
        // Membership uses the pairs' equals against the repository's current pair list.
        if ( !Arrays.asList(repo.getCcyPairs()).contains(ccyPair) ) throw new IllegalArgumentException("Unknown currency pair");
    }
    
    private void validateBuySell(final BuySell b) {
        if ( b == null ) throw new IllegalArgumentException(new StringBuffer().append("buySell invalid : '").append(b).append("'").toString());
    }
    
    private void validateTenor(final Tenor tenor) throws FxApiException {
        // Only date tenors are checked here, and mnemonic tenors pass unchanged. A date equal to
        // the business date passes because only a strictly earlier date fails.
        if ( tenor.isDate() ) {
            final FinDate fd = SystemDate.getInstance().getBusinessDate();
            if ( tenor.getDate().before(fd) ) {
                final String msg = new StringBuffer().append("Value date '").append(tenor).append("' is before today").toString();
				throw new FxApiException(msg, "server.maturityDateTooEarly", new String[]{ Utilities.formatDate(fd.getDate()) });
            }
        }
    }
    
    private void validateSwapTenors( final CcyPair ccyPair, final Tenor nearTenor, final Tenor farTenor ) throws FxApiException {
        FinDate nearDate;
        FinDate farDate;
        final TenorCalculator tenorCalculator = (TenorCalculator)Registry.getInstance().lookup("TenorCalculator");
        // Exact dates are used only when both tenors resolve. Otherwise both are approximated, so
        // the two dates are always compared on the same basis.
        if ( canResolveTenor(tenorCalculator, ccyPair, nearTenor) && canResolveTenor(tenorCalculator, ccyPair, farTenor) ) {
            nearDate = resolveTenor(tenorCalculator, ccyPair, nearTenor);
            farDate  = resolveTenor(tenorCalculator, ccyPair, farTenor);
        }
        else {
            nearDate = approximateTenor(ccyPair, nearTenor);
            farDate  = approximateTenor(ccyPair, farTenor);
        }
        // A near date equal to the far date is rejected, so the near date must be strictly
        // earlier.
        if ( !nearDate.before(farDate) ) {
            final String s = new StringBuffer().append("Near date (").append(nearDate).append(") must be before the far date(").append(farDate).append(")").toString();
            throw new FxApiException(s, "server.nearDateBeforeFarDate", new String[0]);
        }
    }
    
    //We must be able to resolve the tenor or the tenor must have a date
    private boolean canResolveTenor(final TenorCalculator tenorCalculator, final CcyPair ccyPair, final Tenor tenor) {
        return tenor.isDate() || tenorCalculator.canResolve(ccyPair, tenor.getMnemonic());
    }
    
    private FinDate resolveTenor(final TenorCalculator tenorCalculator, final CcyPair ccyPair, final Tenor tenor) {
        return tenor.isDate()? tenor.getDate(): tenorCalculator.resolveTenor(ccyPair, tenor.getMnemonic());
    }
    
    private FinDate approximateTenor(final CcyPair ccyPair, final Tenor tenor) {
        return tenor.isDate()? tenor.getDate(): Tenors.approximateTenor(ccyPair, tenor.getMnemonic());
    }
    
    private void validateCurrency(final CcyPair ccyPair, final Ccy c) {
        if ( !ccyPair.containsCcy(c) ) {
            throw new IllegalArgumentException(new StringBuffer().append("tradingCcy '").append(c).append("' must be left or right of ccyPair '").append(ccyPair).append("'").toString());
        }
        // Applies even when FXI is one side of the pair, so the first check alone does not let it
        // through.
        if ( c.equals(Ccy.FXI) ) throw new IllegalArgumentException("tradingCurrency can not be FXI");
    }
    
    /**
     * Rounds the supplied amount to the number of places specified by the supplied currency.
     */
    private double roundAmount(final double amount, final Ccy c) {
        final CurrencyDataRepository repo = (CurrencyDataRepository)Registry.getInstance().lookup("CurrencyDataRepository");
        final int places = repo.getCurrencyDecimals(c);
        // BigDecimal.valueOf goes through the double's decimal string form, then rounds half up.
        // For example, 1234.565 with 2 places becomes 1234.57, and with 0 places 2.5 becomes 3.
        return BigDecimal.valueOf(amount).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue(); 
    }
    
    private void validateAmount(final double amount) {
        if ( ( Double.isNaN(amount) ) || (amount < 0) )
                throw new IllegalArgumentException("invalid amount");
    }
    
    private ClientPK validateClientPK(final ClientPK clientPK) {
        final UserAuthenticator uAuth = (UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator");
        ClientPK ret = clientPK;
        // The node id of the supplied key is kept, and only the client id comes from the
        // authenticator. A non-empty id is returned unchanged.
        if ( clientPK.getClientId().equals("") ) ret = ClientPK.valueOf(uAuth.getClientId(), clientPK.getNodeId());
        return ret;
    }
}

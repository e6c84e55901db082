/*
 * Implements the rate-request interface with stubs: each of the three subscription requests
 * ignores its arguments and returns a fresh ID from the IdGenerator held in the Registry under
 * "IdGenerator". The credit checks, accept and cancel have empty bodies, so a credit check here
 * never rejects anything, and the GUI rate manager is null.
 */
package ratesapi.fx.common.services.interventionrequester;

import com.db.fxit.fxplusimpl.pricing.GuiRateManager;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.RateListener;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.services.idgenerator.IdGenerator;

/**
 * Intervention requester mock just generates ID's and does nothing more.
 * Normally, this class should allow to processing all requests in a test subsystem.
 * Use some possibilities of Registry obligatory
 */
public class InterventionRequesterMock implements InterventionRequester {
  private final Log log = LogFactory.getLog(InterventionRequesterMock.class);

  public String requestSpotRates(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor tenor, double notional,
                                 ClientPK clientPk, RateListener rateListener, boolean autoAccept) throws FxApiException {
    // autoAccept and the trade details are ignored, and the issued ID is not stored, so
    // acceptTraded and cancelRequest have nothing to act on.
    return getIdGen().generateId();
  }

  /**
   * Looks the generator up on every call instead of caching it, so whatever is registered under
   * that name at call time is used; one must be registered before any request method runs.
   */
  private IdGenerator getIdGen() {
    return (IdGenerator) Registry.getInstance().lookup("IdGenerator");
  }

  public String requestOutrightRates(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor tenor, double notional,
                                     ClientPK clientPk, RateListener rateListener) throws FxApiException {
    return getIdGen().generateId();
  }

  public String requestSwapRates(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor nearTenor, double nearNotional,
                                 Tenor farTenor, double farNotional, ClientPK clientPk, RateListener rateListener) throws FxApiException {
    return getIdGen().generateId();
  }

  public void creditCheckSpot(CcyPair ccyPair, BuySell bs, Ccy primary, double notional, ClientPK clientPk) throws FxApiException {
  }

  public void creditCheckOutright(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor tenor, double notional, ClientPK clientPk) throws FxApiException {
  }

  public void creditCheckSwap(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor nearTenor, double nearNotional, Tenor farTenor, double farNotional, ClientPK clientPk) throws FxApiException {
  }

  public void acceptTraded(String subscriberId) {
  }

  public void cancelRequest(String subscriberId) {
  }

  public GuiRateManager getGuiRateManager() {
    return null;
  }

  /**
   * Not declared by InterventionRequester; reports no subscription for any ID, including ones this
   * class issued.
   */
  public boolean isSubscribed(String subscriberId) {
    return false;
  }
}

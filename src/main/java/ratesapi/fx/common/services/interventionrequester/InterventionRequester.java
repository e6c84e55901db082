package ratesapi.fx.common.services.interventionrequester;

import com.db.fxit.fxplusimpl.pricing.GuiRateManager;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.RateListener;
import ratesapi.fx.common.Tenor;

/**
 * Requests FX rates in main model
 */
public interface InterventionRequester {

  /**
   * The same as #requestSpotRates, but does not send subscriber. 
   * It only validates credit and execution check.
   * @throws FxApiException   in case credit manager rejects request
   */
  void creditCheckSpot(CcyPair ccyPair, BuySell bs, Ccy primary, double notional, ClientPK clientPk) throws FxApiException;

  /**
   * The same as #creditCheckSpot, but performs outright check
   * @throws FxApiException   in case credit manager rejects request
   */
  void creditCheckOutright(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor tenor, double notional, ClientPK clientPk) throws FxApiException;

  /**
   * The same as #creditCheckSpot, but performs swap check
   * @throws FxApiException   in case credit manager rejects request
   */
  void creditCheckSwap(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor nearTenor, double nearNotional, Tenor farTenor, double farNotional, ClientPK clientPk) throws FxApiException;

 /**
  * Opens a subscription for spot rates
  *
  */
  String requestSpotRates(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor tenor, double notional, ClientPK clientPk, RateListener rateListener, boolean autoAccept) throws FxApiException;

  /**
   * Opens a subscription for outright rates
   */
  String requestOutrightRates(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor tenor, double notional, ClientPK clientPk, RateListener rateListener) throws FxApiException;

  /**
   * Opens a subscription for swap rates
   */
  String requestSwapRates(CcyPair ccyPair, BuySell bs, Ccy primary, Tenor nearTenor, double nearNotional, Tenor farTenor, double farNotional, ClientPK clientPk, RateListener rateListener) throws FxApiException;

  /**
   * Tries to confirm the spot subscribed (previously with #requestSpotRates) rate
   */
  void acceptTraded(String subscriberId);

  /**
   * Cancells previously created subscription
   */
  void cancelRequest(String subscriberId);
  
  /**
   * Returns Gui rates manager
   * @return GuiRateManager
   */
  GuiRateManager getGuiRateManager();
}

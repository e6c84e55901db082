/*
 * Requests streaming request-for-stream quotes for spot, outright and swap intervention trades
 * through a GUI rate manager, and turns each incoming quote set into a Price for the caller's
 * RateListener. The Avalon lifecycle must run in order: configure sets the update thread count,
 * start builds and initialises the rate manager and registers a quote listener, and stop undoes
 * both and clears all state. Each successful request stores its RateSubscription and RateListener
 * in two maps keyed by the returned stream id, guarded by the instance lock. Quote sets reach
 * processQuoteSet both from the registered QuoteListener and from the UpdateReceiver passed with
 * every request; they are dropped once the stream id is removed by a cancel, an accepted trade or
 * a termination. The credit check methods build the same product requests but only run a credit
 * command and register no stream.
 */
package ratesapi.fx.common.services.interventionrequester;

import com.db.abfx.cash.client.command.CheckRfsCreditCommand;
import com.db.abfx.cash.client.command.GetUserProfileCommand;
import com.db.abfx.cash.client.domain.LiquidityTO;
import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.FwdLiquidity;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityCalculator;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityCalculator;
import com.db.abfx.cash.common.service.pricefactory.PriceFactory;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultOutrightPR;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSpotPR;
import com.db.fxit.fxplusimpl.coreserver.productrequest.DefaultSwapPR;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxit.fxplusimpl.gui.fxplusapplet.cache.UpdateReceiver;
import com.db.fxit.fxplusimpl.pricing.BaseRateManager;
import com.db.fxit.fxplusimpl.pricing.DefaultGuiRateManager;
import com.db.fxit.fxplusimpl.pricing.DefaultMaturityDate;
import com.db.fxit.fxplusimpl.pricing.GuiRateManager;
import com.db.fxplus.coreserver.QuoteListener;
import com.db.fxplus.coreserver.productrequest.OutrightPR;
import com.db.fxplus.coreserver.productrequest.PR;
import com.db.fxplus.coreserver.productrequest.PRLeg;
import com.db.fxplus.coreserver.productrequest.SpotPR;
import com.db.fxplus.coreserver.productrequest.SwapPR;
import com.db.fxplus.entity.GuiUser;
import com.db.fxplus.gui.fxplusapplet.guiserverclient.RespondToSubmitRFS;
import com.db.fxplus.pricing.MaturityDate;
import com.db.fxplus.pricing.PricingException;
import com.db.fxplus.pricing.Tenors;
import com.db.fxplus.pricing.quote.FwdQuote;
import com.db.fxplus.pricing.quote.PointsLeg;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.fxplus.pricing.quote.SpotQuote;
import com.db.fxplus.pricing.ratereceiver.RateRequestResult;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.domain.BuySell;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;
import com.db.tradingplus.common.util.uid.DefaultUIDFactory;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.RateListener;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.Tenor;

/**
 * Avalon containers call configure before start, so quoteUpdateThreads is already set when start
 * creates the rate manager.
 */
public class InterventionRequesterImpl implements InterventionRequester,
		Configurable, Startable {

	private static final Log log = LogFactory
			.getLog(InterventionRequesterImpl.class);

	/**
	 * Static and shared by all instances; supplies the unique id given as the first argument to
	 * every product request built here, including the ones rebuilt per quote in the price methods.
	 */
	private static DefaultUIDFactory uidFactory = new DefaultUIDFactory("GUIRFS");

	/**
	 * Tenor ids that resolveDateToTenor may copy onto a price leg that has no tenor yet, so a
	 * dated request can still report a matching named tenor.
	 */
	private static Set resolvableTenors = new HashSet(Arrays
			.asList(Tenors.OUTRIGHT_RFDS_TENORS_LIST));

	/**
	 * Keyed by stream id; entries are always added and removed together with subscriptionByRfsId,
	 * and all access happens under the instance lock.
	 */
	private Map rateListenerByRfsId = new HashMap();

	/**
	 * Presence of a stream id here is the test every method uses to decide whether a stream is
	 * still live.
	 */
	private Map subscriptionByRfsId = new HashMap();

	private CommandExecutor commander;

	private UserAuthenticator userAuthenticator;

	private GuiRateManager guiRateManager;

	/**
	 * Stays 0 if configure is never called; only read once, when start passes it to the
	 * DefaultGuiRateManager constructor.
	 */
	private int quoteUpdateThreads = 0;

	/**
	 * One receiver is shared by every request; it forwards RFS quote sets to processQuoteSet just
	 * as the QuoteListener does.
	 */
	private UpdateReceiver updateReceiver = new UpdateReceiverImpl();

	/**
	 * Null until start runs; stop uses that to decide whether there is a listener to remove.
	 */
	private QuoteListener listener;

	/**
	 * Looked up when the instance is constructed, so the registry must already hold this service
	 * at that point, not merely by start.
	 */
	private SpotLiquidityCalculator spotLiquidityCalculator = (SpotLiquidityCalculator) Registry
			.getInstance().lookup("SpotLiquidityCalculator");

	private FwdLiquidityCalculator fwdLiquidityCalculator = (FwdLiquidityCalculator) Registry
			.getInstance().lookup("FwdLiquidityCalculator");

	/**
	 * No-op callbacks passed to every requestRFSQuote, so submit success and failure notices are
	 * discarded; callers learn the outcome only from the returned stream id, a thrown exception,
	 * or later quote sets.
	 */
	private static final RespondToSubmitRFS silencer = new RespondToSubmitRFS() {
		public void respondSubmitRFSSuccess(RateRequestResult result,
				String reuqestID, String streamID) {
		}

		public void respondSubmitRFSFail(Throwable error, String reuqestID,
				String streamID) {
		}
	};

	/**
	 * Reads the child element as an integer; Avalon raises ConfigurationException when the value
	 * is absent or not numeric, which stops the component from configuring.
	 */
	public void configure(Configuration conf) throws ConfigurationException {
		quoteUpdateThreads = conf.getChild("quoteUpdateThreads")
				.getValueAsInteger();
	}

	/**
	 * The order matters: the command executor is needed to fetch the user profile, and both that
	 * user and the authenticator's channel factory are needed to initialise the new rate manager
	 * before the listener is attached to its price subscriber.
	 */
	public void start() throws Exception {
		commander = (CommandExecutor) Registry.getInstance().lookup(
				"CommandExecutor");
		GuiUser guiUser = ((GetUserProfileCommand) commander.execute(
				ProductType.FX, new GetUserProfileCommand(false))).getGuiUser();
		this.guiRateManager = new DefaultGuiRateManager(quoteUpdateThreads);
		userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
		guiRateManager.initialise(userAuthenticator.getChannelFactory(), guiUser, commander.getManager(), null, true);
		listener = new QuoteListener() {

			// Only RFS quote sets are handled; any other stream on the shared subscriber is
			// ignored here.
			public void processQuote(String streamID, QuoteSet quotes) {
				if (!quotes.isRFS()) {
					return;
				}
				processQuoteSet(quotes);
			}

			public void cancelAllQuotes(String quoteType) {
			}
		};

		((BaseRateManager) getGuiRateManager()).getParentFwdCcyPairAdapter()
				.getPriceSubscriber().addQuoteListener(listener);
	}

	/**
	 * Removes the listener while the rate manager still exists, since getGuiRateManager returns
	 * null once it is shut down; the maps are then cleared without notifying any listener.
	 */
	public void stop() throws Exception {
		if (listener != null) {
			((BaseRateManager) getGuiRateManager()).getParentFwdCcyPairAdapter()
					.getPriceSubscriber().removeQuoteListener(listener);
		}
		userAuthenticator = null;
		if (this.guiRateManager != null) {
			this.guiRateManager.shutdown();
			this.guiRateManager = null;
		}
		commander = null;
		rateListenerByRfsId.clear();
		subscriptionByRfsId.clear();
	}

	/**
	 * Both lookups happen under the lock, but the listener callbacks run outside it, so a slow
	 * listener does not block requests or cancellations from other threads. A stream id with no
	 * subscription, for example one already cancelled or traded, is dropped silently.
	 */
	private void processQuoteSet(final QuoteSet quoteSet) {
		RateSubscription subscription = null;
		RateListener rateListener = null;
		synchronized (this) {
			if (!subscriptionByRfsId.containsKey(quoteSet.getStreamId())) {
				return;
			} else {
				subscription = (RateSubscription) subscriptionByRfsId
						.get(quoteSet.getStreamId());
				rateListener = (RateListener) rateListenerByRfsId.get(quoteSet.getStreamId());
			}
		}
		// A termination ends the stream: the cancel reason's message is passed on unless it is
		// NULL_REASON, in which case the listener gets null, and the entries are removed through
		// cancelRequestWithNotification without a cancel call to the rate manager.
		if (quoteSet.isTermination()) {
			String message = !quoteSet.getCancelReason().equals(QuoteSet.NULL_REASON) ? quoteSet
					.getCancelReason().getMessage()
					: null;
			cancelRequestWithNotification(quoteSet.getStreamId(), message);
		} else if (quoteSet.isCancellation()) {
			rateListener.onRate(createInvalidPrice(
					subscription.getProduct(),
					subscription.getClientPK()), quoteSet.getStreamId());
		} else {
			// The quote type, not the subscription's product, selects spot pricing; otherwise the
			// product picks outright or swap. An FxApiException, such as a missing forward quote,
			// is only logged, so the listener gets no price for that quote set.
			if (quoteSet.getQuoteType().isSpot()) {
				rateListener.onRate(createSpotPrice(subscription,
						quoteSet), quoteSet.getStreamId());
			} else {
				try {
					if (subscription.getProduct() == Product.OUTRIGHT) {
						rateListener.onRate(createOutrightPrice(
								subscription, quoteSet),
								quoteSet.getStreamId());
					} else if (subscription.getProduct() == Product.SWAP) {
						rateListener.onRate(createSwapPrice(subscription,
								quoteSet), quoteSet.getStreamId());
					} else {
						log.error("Invalid product "
								+ subscription.getProduct());
					}
				} catch (FxApiException e) {
					log.error("can not recreate PR for stream "
							+ quoteSet.getStreamId(), e);
				}
			}
		}
	}

	/**
	 * Carries only product and client so the listener can tell which stream's price became
	 * unusable.
	 */
	private Price createInvalidPrice(Product product, ClientPK clientPK) {
		Price price = new Price();
		price.setProduct(product);
		price.setClientPK(clientPK);
		price.setInvalid("Cancelled price");
		return price;
	}

	/**
	 * Spot used and available liquidity are filled for both sides on every product; forward
	 * percent used is added only for OUTRIGHT and SWAP, so a spot request leaves those fields
	 * unset.
	 */
	private LiquidityTO createLiquidityTO(RateSubscription subscription) {
		LiquidityTO liq = new LiquidityTO();
		SpotLiquidity spotLiq = spotLiquidityCalculator.getLiquidity(
				subscription.getClientPK(), subscription.getCcyPair());
		liq.setSpotLiquidityUsed(MarketSide.BID, spotLiq
				.getLiquidityUsed(MarketSide.BID));
		liq.setSpotLiquidityUsed(MarketSide.ASK, spotLiq
				.getLiquidityUsed(MarketSide.ASK));
		liq.setSpotLiquidityAvailable(MarketSide.BID, spotLiq
				.getLiquidityAvailable(MarketSide.BID));
		liq.setSpotLiquidityAvailable(MarketSide.ASK, spotLiq
				.getLiquidityAvailable(MarketSide.ASK));
		Product prod = subscription.getProduct();
		if (prod == Product.OUTRIGHT || prod == Product.SWAP) {
			FwdLiquidity fwdLiq = fwdLiquidityCalculator.getLiquidity(
					subscription.getClientPK(), subscription.getCcyPair());
			liq.setFwdLiquidityPercentUsed(MarketSide.BID, fwdLiq
					.getPercentUsed(MarketSide.BID));
			liq.setFwdLiquidityPercentUsed(MarketSide.ASK, fwdLiq
					.getPercentUsed(MarketSide.ASK));
		}
		return liq;
	}

	/**
	 * Synchronized so the stream is registered before the lock is released; a quote set arriving
	 * on another thread for the new stream waits in processQuoteSet's lock and then finds both
	 * entries. firstTape is passed through here, whereas outright and swap requests always pass
	 * true.
	 */
	public synchronized String requestSpotRates(CcyPair ccyPair,
			BuySell buySell, Ccy tradingCurrency, Tenor spotTenor,
			double amount, ClientPK clientPK, RateListener rateListener,
			boolean firstTape) throws FxApiException {
		// The subscription is rebuilt from codes and names rather than the domain objects;
		// clientPK contributes only its client id.
		RateSubscription subscription = RateSubscription.createCustomSpotRateSubscription(ccyPair.getCode(), buySell.getName(), tradingCurrency.getCode(), spotTenor.getMnemonic(), amount, clientPK.getClientId());
		log.info("Requesting Intervention subscription - " + subscription);
		try {
			PR pr = createSpotPR(subscription);
			LiquidityTO liq = createLiquidityTO(subscription);

			pr.setLiquidityTO(liq);
			// The product request carries its liquidity figures; the stream id returned by the
			// rate manager becomes the key for both maps.
			String streamId = this.guiRateManager.requestRFSQuote(pr, null, updateReceiver,
					silencer,
					clientPK.getClientId(),
					firstTape
			).getStreamId();
			subscriptionByRfsId.put(streamId, subscription);
			rateListenerByRfsId.put(streamId, rateListener);
			return streamId;
		} catch (FormattedException e) {
			log.error("Spot Intervention:", e);
			String[] parameters = FxApiUtilities.objectsToStrings(e
					.getParameters());
			String key = e.getKey() == null ? "fxApi.systemError" : e.getKey();
			throw new FxApiException(e.getMessage(), key, parameters, e);
		}
	}

	/**
	 * Same flow as the spot request; a bad dated tenor fails earlier, inside createOutrightPR,
	 * with an FxApiException that passes straight through this method.
	 */
	public synchronized String requestOutrightRates(CcyPair ccyPair, BuySell buySell,
			Ccy tradingCurrency, Tenor tenor, double amount, ClientPK clientPK,
			RateListener rateListener) throws FxApiException {
		RateSubscription subscription = RateSubscription.createCustomOutrightRateSubscription(ccyPair.getCode(), buySell.getName(), tradingCurrency.getCode(), tenor.getMnemonic(), amount, clientPK.getClientId());
		log.info("Requesting Intervention subscription - " + subscription);
		try {
			PR pr = createOutrightPR(subscription);
			LiquidityTO liq = createLiquidityTO(subscription);

			pr.setLiquidityTO(liq);
			String streamId = this.guiRateManager.requestRFSQuote(pr, null, updateReceiver,
					silencer,
					clientPK.getClientId(),
					true
			).getStreamId();
			subscriptionByRfsId.put(streamId, subscription);
			rateListenerByRfsId.put(streamId, rateListener);
			return streamId;
		} catch (FormattedException e) {
			log.error("Outright Intervention:", e);
			String[] parameters = FxApiUtilities.objectsToStrings(e
					.getParameters());
			String key = e.getKey() == null ? "fxApi.systemError" : e.getKey();
			throw new FxApiException(e.getMessage(), key, parameters, e);
		}
	}

	/**
	 * Same flow as the spot request with two tenors and amounts; near and far tenors are each
	 * resolved to a date or a tenor id by createSwapPR.
	 */
	public synchronized String requestSwapRates(CcyPair ccyPair, BuySell buySell,
			Ccy tradingCurrency, Tenor nearTenor, double nearAmount,
			Tenor farTenor, double farAmount, ClientPK clientPK,
			RateListener rateListener) throws FxApiException {
		RateSubscription subscription = RateSubscription.createCustomSwapRateSubscription(ccyPair.getCode(), buySell.getName(), tradingCurrency.getCode(), nearTenor.getMnemonic(), nearAmount, farTenor.getMnemonic(), farAmount, clientPK.getClientId());
		log.info("Requesting Intervention subscription - " + subscription);
		try {
			PR pr = createSwapPR(subscription);
			LiquidityTO liq = createLiquidityTO(subscription);

			pr.setLiquidityTO(liq);
			String streamId = this.guiRateManager.requestRFSQuote(pr, null, updateReceiver,
					silencer,
					clientPK.getClientId(),
					true
			).getStreamId();
			subscriptionByRfsId.put(streamId, subscription);
			rateListenerByRfsId.put(streamId, rateListener);
			return streamId;
		} catch (FormattedException e) {
			log.error("Swap Intervention:", e);
			String[] parameters = FxApiUtilities.objectsToStrings(e
					.getParameters());
			String key = e.getKey() == null ? "fxApi.systemError" : e.getKey();
			throw new FxApiException(e.getMessage(), key, parameters, e);
		}
	}

	/**
	 * Always checks at the SPOT tenor, whatever spot tenor a later rate request uses.
	 */
	public synchronized void creditCheckSpot(CcyPair ccyPair,
			BuySell buySell, Ccy tradingCurrency, double amount,
			ClientPK clientPK) throws FxApiException {
		RateSubscription subscription = RateSubscription.createCustomSpotRateSubscription(ccyPair.getCode(), buySell.getName(), tradingCurrency.getCode(), Tenor.SPOT.getMnemonic(), amount, clientPK.getClientId());
		PR pr = createSpotPR(subscription);
		creditCheck(pr, ccyPair, clientPK);
	}

	/**
	 * Builds the outright request only to pass it to creditCheck; an invalid dated tenor raises
	 * fxapi.tenorInvalid before any credit command runs.
	 */
	public void creditCheckOutright(CcyPair ccyPair,
			BuySell buySell, Ccy tradingCurrency, Tenor tenor, double amount,
			ClientPK clientPK) throws FxApiException {
		RateSubscription subscription = RateSubscription.createCustomOutrightRateSubscription(ccyPair.getCode(), buySell.getName(), tradingCurrency.getCode(), tenor.getMnemonic(), amount, clientPK.getClientId());
		PR pr = createOutrightPR(subscription);
		creditCheck(pr, ccyPair, clientPK);
	}

	public void creditCheckSwap(CcyPair ccyPair, BuySell buySell,
			Ccy tradingCurrency, Tenor nearTenor, double nearAmount,
			Tenor farTenor, double farAmount, ClientPK clientPK)
			throws FxApiException {
		RateSubscription subscription = RateSubscription.createCustomSwapRateSubscription(ccyPair.getCode(), buySell.getName(), tradingCurrency.getCode(), nearTenor.getMnemonic(), nearAmount, farTenor.getMnemonic(), farAmount, clientPK.getClientId());
		PR pr = createSwapPR(subscription);
		creditCheck(pr, ccyPair, clientPK);
	}

	/**
	 * Unknown ids are ignored. Local entries are removed before the rate manager cancel, so if
	 * that cancel throws PricingException the stream is already forgotten here and the error is
	 * only logged; the listener is not told.
	 */
	public synchronized void cancelRequest(String streamId) {
		try {
			if (subscriptionByRfsId.containsKey(streamId)) {
				rateListenerByRfsId.remove(streamId);
				subscriptionByRfsId.remove(streamId);
				this.guiRateManager.cancelRFSQuote(streamId);
			}
		} catch (PricingException e) {
			log.error("Cancel intervention request failed, requestId="
					+ streamId);
		}
	}

	/**
	 * Removal and the listener lookup happen under the lock, so only the first caller for a stream
	 * sees doCancellation true and the listener is notified at most once, outside the lock; the
	 * rate manager is not asked to cancel.
	 */
	public void cancelRequestWithNotification(String streamId, String message) {
		boolean doCancellation = false;
		RateListener rateListener = null;
		synchronized (this) {
			if (subscriptionByRfsId.containsKey(streamId)) {
				subscriptionByRfsId.remove(streamId);
				rateListener = (RateListener)rateListenerByRfsId.remove(streamId);
				doCancellation = true;
			}
		}
		if (doCancellation) {
			rateListener.onSubscriptionEnded(streamId, message);
		}
	}

	/**
	 * Forgets the stream locally without cancelling it at the rate manager; any later quote sets
	 * for it are dropped by processQuoteSet.
	 */
	public synchronized void acceptTraded(String streamId) {
		if (subscriptionByRfsId.containsKey(streamId)) {
			rateListenerByRfsId.remove(streamId);
			subscriptionByRfsId.remove(streamId);
		}
	}

	/**
	 * Looks up the command executor from the registry on each call, but still needs the
	 * userAuthenticator set by start. A failed check becomes FxApiException with key
	 * fxapi.notEnoughCredit and the client id as its one parameter; a ServerCommandException
	 * becomes an unchecked RuntimeException.
	 */
	private void creditCheck(PR pr, CcyPair ccyPair, ClientPK clientPK)
			throws FxApiException {
		CommandExecutor commander = (CommandExecutor) Registry.getInstance()
				.lookup("CommandExecutor");
		CheckRfsCreditCommand creditCommand = new CheckRfsCreditCommand();
		creditCommand.setRequesterClientId(clientPK.getClientId());
		creditCommand.setRequesterUserId(userAuthenticator.getUserId());
		try {
			creditCommand.setPriceRequest(pr);
			creditCommand = (CheckRfsCreditCommand) commander.execute(
					ProductType.FX, creditCommand);
			if (!creditCommand.isCreditCheckPassed()) {
				log.info("Not enought credit for currency " + ccyPair);
				String[] parameters = new String[] { clientPK.getClientId() };
				throw new FxApiException("Not enough credit for client "
						+ parameters[0], "fxapi.notEnoughCredit", parameters);
			}
		} catch (ServerCommandException e) {
			throw new RuntimeException("Credit check failed for client "
					+ clientPK.getClientId(), e);
		}
	}

	/**
	 * Null before start and after stop.
	 */
	public GuiRateManager getGuiRateManager() {
		return guiRateManager;
	}

	/**
	 * Each call consumes a new id from the shared factory; the side passed is derived from the
	 * trading currency by getLeftRight.
	 */
	private static SpotPR createSpotPR(RateSubscription subscription) {

		return new DefaultSpotPR(uidFactory.create(), subscription.getCcyPair()
				.getCode(), 'T', getLeftRight(subscription
				.getTradingCurrency(), subscription.getCcyPair()),
				subscription.getAmount());
	}

	/**
	 * Returns 'L' when the trading currency is the pair's base and 'R' for anything else, e.g.
	 * EUR/USD trading EUR gives 'L', trading USD gives 'R'.
	 */
	private static char getLeftRight(Ccy tradingCurrency, CcyPair ccyPair) {
		return ccyPair.getBaseCcy().equals(tradingCurrency) ? 'L' : 'R';
	}

	/**
	 * Exactly one of maturityDate and tenorId is non-null: a dated tenor yields a date and a null
	 * id, a named tenor such as 1M yields a null date and the id 1M. getFwdQuote relies on this to
	 * choose its lookup.
	 */
	private static OutrightPR createOutrightPR(RateSubscription subscription)
			throws FxApiException {
		try {
			MaturityDate maturityDate = getMaturityDate(subscription.getTenor());
			String tenorId = subscription.getTenor().getMnemonic();
			if (maturityDate != null) {
				tenorId = null;
			}
			return new DefaultOutrightPR(uidFactory.create(), subscription
					.getCcyPair().getCode(), 'T',
					getLeftRight(subscription.getTradingCurrency(),
							subscription.getCcyPair()), subscription
							.getAmount(), maturityDate, tenorId);
		} catch (FormattedException e) {
			log.error("Outright Intervention:", e);
			String[] parameters = FxApiUtilities.objectsToStrings(e
					.getParameters());
			throw new FxApiException(e.getMessage(), e.getKey(), parameters, e);
		}
	}

	/**
	 * Near and far legs are resolved independently with the same rule as the outright request, so
	 * a swap may mix a dated near leg with a named far leg.
	 */
	private static SwapPR createSwapPR(RateSubscription subscription)
			throws FxApiException {
		try {
			MaturityDate maturityDate = getMaturityDate(subscription.getTenor());
			String tenorId = subscription.getTenor().getMnemonic();
			if (maturityDate != null) {
				tenorId = null;
			}
			MaturityDate farMaturityDate = getMaturityDate(subscription
					.getFarTenor());
			String farTenorId = subscription.getFarTenor().getMnemonic();
			if (farMaturityDate != null) {
				farTenorId = null;
			}
			return new DefaultSwapPR(uidFactory.create(), subscription
					.getCcyPair().getCode(), 'T',
					getLeftRight(subscription.getTradingCurrency(),
							subscription.getCcyPair()), subscription
							.getAmount(), subscription.getFarAmount(),
					maturityDate, tenorId, farMaturityDate, farTenorId);
		} catch (FormattedException e) {
			log.error("Swap Intervention:", e);
			String[] parameters = FxApiUtilities.objectsToStrings(e
					.getParameters());
			throw new FxApiException(e.getMessage(), e.getKey(), parameters, e);
		}
	}

	/**
	 * Returns null for any tenor that is not a date. For a dated tenor the ISO 8601 mnemonic is
	 * converted to the maturity date format; a ParseException becomes FxApiException with key
	 * fxapi.tenorInvalid and the mnemonic as parameter.
	 */
	private static MaturityDate getMaturityDate(Tenor tenor)
			throws FxApiException {
		MaturityDate maturityDate = null;
		if (tenor.isDate()) {
			try {
				String datedM = FxApiUtilities.iso8601ToMaturityDate(tenor.getMnemonic());
				// The prefix is removed again just below, so the value handed to
				// DefaultMaturityDate is the converted string unchanged.
				datedM = "UD1:" + datedM;
				// strip the "UD1:" prefix again
				maturityDate = new DefaultMaturityDate(datedM
						.substring(4),
						DefaultMaturityDate.DF);
			} catch (ParseException e) {
				log.error("Subscribe failed", e);
				String[] parameters = new String[] { tenor.getMnemonic() };
				throw new FxApiException("Invalid tenor: " + parameters[0],
						"fxapi.tenorInvalid", parameters, e);
			}
		}
		return maturityDate;
	}

	/**
	 * Splits the routing string on dots and uses it only when there are exactly five parts, e.g.
	 * a.b.c.d.e sets dealer c, area d and portfolio e; any other shape leaves the leg untouched.
	 */
	private static void fillRoutingInfo(PriceLeg priceLeg, String routingInfo) {
		String[] spotLegRoutingInfo = Utilities.parseToStringArray(routingInfo,
				".");
		if (spotLegRoutingInfo.length == 5) {
			priceLeg.setReflexDealer(spotLegRoutingInfo[2]);
			priceLeg.setArea(spotLegRoutingInfo[3]);
			priceLeg.setPortfolio(spotLegRoutingInfo[4]);
		}
	}

	/**
	 * Second route for quote sets, fed by the rate manager for each request; the update is cast to
	 * QuoteSet, and non-RFS sets are ignored just as in the QuoteListener.
	 */
	private class UpdateReceiverImpl implements UpdateReceiver {
		public void receiveUpdate(Object update) {
			final QuoteSet quoteSet = (QuoteSet) update;
			if (!quoteSet.isRFS()) {
				return;
			}
			processQuoteSet(quoteSet);
		}
	}

	/**
	 * The ladder amount comes from the quote's spot leg, not the subscription. The mid is the
	 * plain average, e.g. bid 1.1000 and ask 1.1002 give 1.1001; the value date is built from the
	 * quote's maturity date via forGmtDate.
	 */
	public static Price createSpotPrice(RateSubscription rateSubscription,
			QuoteSet quoteSet) {
	    PriceFactory priceFactory = (PriceFactory)Registry.getInstance().lookup("PriceFactory");
		SpotQuote quote = quoteSet.getSpot();
		Price price = priceFactory.createLadderedSpotPrice(rateSubscription.getCcyPair(), rateSubscription.getClientPK(), rateSubscription.getTradingCurrency(), quote.getSpotLeg().getAmount());
		price.getSpotLeg().setTenor(Tenor.SPOT.getMnemonic());
		price.getSpotLeg().setValueDate(
				FinDate.forGmtDate(new Date(quote.getSpotLeg()
						.getMaturityDate().getTime())));
		price.getSpotLeg().setTraderSpot(
				quote.getSpotLeg().getBidPrice(), MarketSide.BID);
		price.getSpotLeg().setTraderSpot(
				quote.getSpotLeg().getAskPrice(), MarketSide.ASK);
		price.getSpotLeg().setMidSpot(
				(quote.getSpotLeg().getAskPrice() + quote.getSpotLeg()
						.getBidPrice()) / 2);
		price.setTradable(quote.isBidSideTradable(), MarketSide.BID);
		price.setTradable(quote.isAskSideTradable(), MarketSide.ASK);
		fillRoutingInfo(price.getSpotLeg(), quote.getSpotLeg().getRoutingInfo());
		price.setQuoteSet(quoteSet);
		return price;
	}

	/**
	 * A named tenor is copied onto the leg; a dated one is left for resolveDateToTenor. The
	 * product request is rebuilt only to get the tenor id or maturity date for the lookup, and a
	 * missing forward quote raises fxapi.outrightQuoteUnavailable before the price is validated.
	 */
	public static Price createOutrightPrice(
			RateSubscription rateSubscription, QuoteSet quoteSet)
			throws FxApiException {
		PriceFactory priceFactory = (PriceFactory)Registry.getInstance().lookup("PriceFactory");
		Price price = priceFactory.createLadderedOutrightPrice(rateSubscription.getCcyPair(), rateSubscription.getClientPK(), rateSubscription.getTradingCurrency(), rateSubscription.getAmount());
        if (!rateSubscription.getTenor().isDate()) {
			price.getOutrightLeg().setTenor(
					rateSubscription.getTenor().getMnemonic());
		}
		price.setQuoteSet(quoteSet);
		PRLeg prLeg = createOutrightPR(rateSubscription).getFwdPRLeg();
		FwdQuote quote = getFwdQuote(quoteSet, prLeg.getTenorId(), prLeg
				.getMaturityDate());
		if (quote == null) {
			String[] parameters = new String[] { rateSubscription.getTenor().getMnemonic() };
			throw new FxApiException("Outright quote isn't available for tenor=" + parameters[0],
					"fxapi.outrightQuoteUnavailable", parameters);
		}
		fillFwdLeg(price.getOutrightLeg(), quote.getPointsLeg(),
				price.getFwdPipFactor());
		price.setTradable(quote.getPointsLeg().isBidTradable(), MarketSide.BID);
		price.setTradable(quote.getPointsLeg().isAskTradable(), MarketSide.ASK);
		priceFactory.validatePrice(price);
		return price;
	}

	/**
	 * Each leg's tenor is set only when not dated. The near leg is looked up with the near-forward
	 * queries and the far leg with the ordinary forward ones.
	 */
	public static Price createSwapPrice(RateSubscription subscription,
			QuoteSet quoteSet) throws FxApiException {
		PriceFactory priceFactory = (PriceFactory)Registry.getInstance().lookup("PriceFactory");

		Price price = priceFactory.createLadderedSwapPrice(subscription.getCcyPair(), subscription.getClientPK(), subscription.getTradingCurrency(), subscription.getAmount(), subscription.getFarAmount());
		if (!subscription.getTenor().isDate()) {
			price.getNearSwapLeg()
					.setTenor(subscription.getTenor().getMnemonic());
		}
		if (!subscription.getFarTenor().isDate()) {
			price.getFarSwapLeg().setTenor(
					subscription.getFarTenor().getMnemonic());
		}
		price.setQuoteSet(quoteSet);
		SwapPR swapPR = createSwapPR(subscription);
		PRLeg nearPRLeg = swapPR.getNearPRLeg();
		PRLeg farPRLeg = swapPR.getFarPRLeg();
		FwdQuote nearQuote = getNearFwdQuote(quoteSet, nearPRLeg.getTenorId(),
				nearPRLeg.getMaturityDate());
		// Each side stays tradable only if the flag already on the price allows it and the near
		// leg's points for that side are tradable; the near leg maps ask points to the BID side
		// and bid points to the ASK side, while the far leg below maps them to matching sides.
		if (nearQuote != null) {
			fillFwdLeg(price.getNearSwapLeg(),
					nearQuote.getPointsLeg(), price.getFwdPipFactor());
			price.setTradable(nearQuote.getPointsLeg()
					.isBeforeSpotAdjustedAskPointsTradable()
					&& price.isTradable(MarketSide.BID), MarketSide.BID);
			price.setTradable(nearQuote.getPointsLeg()
					.isBeforeSpotAdjustedBidPointsTradable()
					&& price.isTradable(MarketSide.ASK), MarketSide.ASK);
		} else {
			// A missing near quote is accepted when the near tenor is SPOT or is a date equal to
			// the price config's spot date; the leg is then labelled SPOT and tradability is left
			// as it is. Otherwise the failure carries six parameters under
			// fxapi.swapQuoteUnavailable.
			if (subscription.getTenor() == Tenor.SPOT
					|| (subscription.getTenor().isDate() && price.getRateComponents()
							.getPriceConfig().getSpotDate().equals(subscription.getTenor()
							.getDate()))) {
				price.getNearSwapLeg().setTenor("SPOT");
			} else {
				log.error("No near forward quote for subscription="
						+ subscription);
				String[] parameters = new String[] {
						subscription.getBuySell().getName(),
						subscription.getTradingCurrency().getCode(),
						subscription.getTenor().getMnemonic(),
						subscription.getFarTenor().getMnemonic(),
						String.valueOf(subscription.getAmount()),
						String.valueOf(subscription.getFarAmount()) };
				throw new FxApiException("Swap quote isn't available for "
						+ parameters[0] + ", tradingCurrency="
						+ parameters[1] + ", nearTenor=" + parameters[2]
						+ ", farTenor=" + parameters[3] + ", nearAmount="
						+ parameters[4] + ", farAmount=" + parameters[5],
						"fxapi.swapQuoteUnavailable", parameters);
			}
		}

		// Same rule for the far leg, so a spot-dated far leg needs no forward quote either.
		FwdQuote farQuote = getFwdQuote(quoteSet, farPRLeg.getTenorId(),
				farPRLeg.getMaturityDate());
		if (farQuote != null) {
			fillFwdLeg(price.getFarSwapLeg(),
					farQuote.getPointsLeg(), price.getFwdPipFactor());
			price.setTradable(farQuote.getPointsLeg()
					.isBeforeSpotAdjustedBidPointsTradable()
					&& price.isTradable(MarketSide.BID), MarketSide.BID);
			price.setTradable(farQuote.getPointsLeg()
					.isBeforeSpotAdjustedAskPointsTradable()
					&& price.isTradable(MarketSide.ASK), MarketSide.ASK);
		} else {
			if (subscription.getFarTenor() == Tenor.SPOT
					|| (subscription.getFarTenor().isDate() && price.getRateComponents()
							.getPriceConfig().getSpotDate().equals(subscription.getFarTenor()
							.getDate()))) {
				price.getFarSwapLeg().setTenor("SPOT");
			} else {
				log.error("No far forward quote for subscription="
						+ subscription);
				String[] parameters = new String[] {
						subscription.getBuySell().getName(),
						subscription.getTradingCurrency().getCode(),
						subscription.getTenor().getMnemonic(),
						subscription.getFarTenor().getMnemonic(),
						String.valueOf(subscription.getAmount()),
						String.valueOf(subscription.getFarAmount()) };
				throw new FxApiException("Swap quote isn't available for "
						+ parameters[0] + ", tradingCurrency="
						+ parameters[1] + ", nearTenor=" + parameters[2]
						+ ", farTenor=" + parameters[3] + ", nearAmount="
						+ parameters[4] + ", farAmount=" + parameters[5],
						"fxapi.swapQuoteUnavailable", parameters);
			}
		}
		// Validation runs only after both legs are filled, so any exception it raises applies to
		// the whole swap price.
		priceFactory.validatePrice(price);
		return price;
	}

	/**
	 * A null points leg leaves the price leg untouched. Points are scaled by the price's pip
	 * factor, e.g. 12.5 points with a factor of 0.0001 give 0.00125, and the routing info of the
	 * points leg is applied last.
	 */
	private static void fillFwdLeg(PriceLeg priceLeg, PointsLeg pointsLeg,
			double fwdPipFactor) {
		if (pointsLeg != null) {
			priceLeg.setValueDate(FinDate.forGmtDate(new Date(pointsLeg
					.getMaturityDate().getTime())));
			resolveDateToTenor(priceLeg, pointsLeg.getTenorId());
			priceLeg.setTraderSwapPoints(pointsLeg
					.getBeforeSpotAdjustedAskPoints() * fwdPipFactor,
					MarketSide.ASK);
			priceLeg.setTraderSwapPoints(pointsLeg
					.getBeforeSpotAdjustedBidPoints() * fwdPipFactor,
					MarketSide.BID);
			fillRoutingInfo(priceLeg, pointsLeg.getRoutingInfo());
		}
	}

	/**
	 * A maturity date wins over a tenor id; with requests built here exactly one of them is
	 * non-null.
	 */
	private static FwdQuote getFwdQuote(QuoteSet quoteSet, String tenorId,
			MaturityDate maturityDate) {
		if (maturityDate != null) {
			return quoteSet.getFwdByMaturityDate(maturityDate.getTime());
		} else {
			return quoteSet.getFwdByTenor(tenorId);
		}
	}

	/**
	 * Same precedence as getFwdQuote, but queries the quote set's near-forward entries used for a
	 * swap's near leg.
	 */
	private static FwdQuote getNearFwdQuote(QuoteSet quoteSet, String tenorId,
			MaturityDate maturityDate) {
		if (maturityDate != null) {
			return quoteSet.getNearFwdByMaturityDate(maturityDate.getTime());
		} else {
			return quoteSet.getNearFwdByTenor(tenorId);
		}
	}

	/**
	 * Only legs without a tenor, which here means dated legs, receive the quote's tenor id, and
	 * only when that id is one of the resolvable outright tenors.
	 */
	private static void resolveDateToTenor(PriceLeg priceLeg, String tenorId) {
		if (!priceLeg.isTenorSpecified() && resolvableTenors.contains(tenorId)) {
			priceLeg.setTenor(tenorId);
		}
	}
}

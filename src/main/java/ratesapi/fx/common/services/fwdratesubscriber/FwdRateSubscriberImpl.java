/*
 * Manages forward quote subscriptions per currency pair, counted through Counter so only the first
 * subscribe and the last unsubscribe reach the quote set subscriber and the command executor.
 * configure reads the spread group id and the executor; start then attaches a listener to the
 * quote set subscriber taken from the GUI rate manager. That listener stores each incoming quote
 * set in the forward components repository and tells the price update distributor that swap points
 * changed. subscribe and unsubscribe depend on start having run, since quoteSetSubscriber is set
 * there, and stop clears the counts and detaches the listener.
 */
package ratesapi.fx.common.services.fwdratesubscriber;

import com.db.abfx.cash.client.command.ForwardRFDSCommand;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.FwdComponentsRepository;
import com.db.abfx.cash.common.service.pricedistributor.PriceUpdateDistributor;
import com.db.fxit.fxplusimpl.pricing.BaseRateManager;
import com.db.fxit.fxplusimpl.pricing.GuiRateManager;
import com.db.fxit.fxplusimpl.pricing.quote.DefaultQuoteSet;
import com.db.fxplus.comms.nirvana.quote.QuoteSetSubscriber;
import com.db.fxplus.coreserver.QuoteListener;
import com.db.fxplus.pricing.quote.QuoteSet;
import com.db.fxplus.pricing.ratereceiver.RemoteStandardRateRequester;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.common.services.interventionrequester.InterventionRequester;

public class FwdRateSubscriberImpl implements FwdRateSubscriber, Startable, Configurable {
	private static final Log log = LogFactory.getLog(FwdRateSubscriberImpl.class);
	private String fwdSpreadGroupId;
	private UserAuthenticator userAuthenticator;
	private RemoteStandardRateRequester rateRequester;
	private QuoteSetSubscriber quoteSetSubscriber;
	private QuoteListener listener;
	/**
	 * Subscription count per pair; touched only by the synchronized subscribe and unsubscribe, and
	 * emptied by start and stop.
	 */
	private Counter counter = new Counter();
	private CommandExecutor commandExecutor;

	public void configure(Configuration configuration) throws ConfigurationException {
		this.fwdSpreadGroupId = configuration.getChild("fwdSpreadGroupId").getValue();
		commandExecutor = (CommandExecutor)Registry.getInstance().lookup("CommandExecutor");
	}

	/**
	 * The external subscription happens only when the count moves from zero; if it throws,
	 * counter.add is skipped, so the count rises only after the subscription succeeds.
	 */
	public synchronized void subscribe(CcyPair ccyPair) {
		try {
			int count = counter.count(ccyPair);
			if (count == 0) {
				// Subscribe fwd components
				quoteSetSubscriber.addCcy(ccyPair.getCode());

				ForwardRFDSCommand forwardCommand = new ForwardRFDSCommand(ccyPair, true);
				commandExecutor.execute(ProductType.FX, forwardCommand);


			} // else There is already a subscription, so don't need to subscribe again.
			counter.add(ccyPair);
		} catch (Exception e) {
			// Failures reach the caller as unchecked exceptions, while unsubscribe only logs them.
			throw new RuntimeException("Can't subscribe forward components:ccypair=" + ccyPair, e);
		}
	}

	public synchronized void unsubscribe(CcyPair ccyPair) {
		try {
			// Counter.remove returns the old count, so 1 means this call released the last
			// subscription; a pair with no subscription returns 0 and nothing else happens.
			int count = counter.remove(ccyPair);
			if (count == 1) {
				// Unsubscribe fwd components
				ForwardRFDSCommand cancelForward = new ForwardRFDSCommand(ccyPair, false);
				commandExecutor.execute(ProductType.FX, cancelForward);
				quoteSetSubscriber.removeCcy(ccyPair.getCode());
				FwdComponentsRepository fwdComponentsRepository = (FwdComponentsRepository) Registry.getInstance().lookup("FwdComponentsRepository");
				//any subscriptions are not needed, so the quote set should reflect this
				if(fwdComponentsRepository.hasQuoteSet(ccyPair)) {
					DefaultQuoteSet quoteSet = (DefaultQuoteSet) fwdComponentsRepository.getQuoteSet(ccyPair);
					fwdComponentsRepository.putQuoteSet(ccyPair, quoteSet.createCancelationClone());
				}
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, and by this point the count has already been
			// decremented.
			log.error("Can't unsubscribe forward points:ccypair=" + ccyPair, e);
		}
	}

	/**
	 * Resets the counts, then looks up collaborators; the local executor here is separate from the
	 * field set in configure.
	 */
	public void start() throws Exception {
		counter.clear();

		CommandExecutor commandExecutor =(CommandExecutor)Registry.getInstance().lookup("CommandExecutor");
		this.userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");

        rateRequester = (RemoteStandardRateRequester) commandExecutor.lookup("RateRequester", RemoteStandardRateRequester.class);
		ChannelNameFactory.createSGFwdChannel(userAuthenticator.getNodeId(), this.fwdSpreadGroupId);

		// stores incoming forward quote sets and notifies price listeners
		listener = new QuoteListener() {
			public void processQuote(String channelName, QuoteSet quoteSet) {

				// Quote sets with no pair code are dropped, since the pair is the repository key.
				if(quoteSet.getCcyPair ()==null){
					return;
				}

                CcyPair ccyPair = CcyPair.createCcyPair(quoteSet.getCcyPair());
                FwdComponentsRepository fwdComponentsRepository = (FwdComponentsRepository) Registry.getInstance().lookup("FwdComponentsRepository");
                // The quote set is stored before the distributor is notified, so at notification
                // time the repository already holds the new set.
                fwdComponentsRepository.putQuoteSet(ccyPair, quoteSet);
                PriceUpdateDistributor priceUpdateDistributor=(PriceUpdateDistributor)Registry.getInstance().lookup("PriceUpdateDistributor");
                priceUpdateDistributor.swapPointsUpdated(ccyPair);

			}

			// Cancelling all quotes on a channel has no effect here.
			public void cancelAllQuotes(String channelName) {
			}
		};

        // The GUI rate manager is cast to BaseRateManager to reach the forward pair adapter that
        // owns the subscriber.
        quoteSetSubscriber = ((BaseRateManager) getGuiRateManager()).getParentFwdCcyPairAdapter().getPriceSubscriber();

		quoteSetSubscriber.addQuoteListener(listener);

	}

	/**
	 * Shared by start and stop so both reach the subscriber through the intervention requester.
	 */
	private GuiRateManager getGuiRateManager() {
		InterventionRequester interventionRequester = (InterventionRequester) Registry.getInstance().lookup("InterventionRequester");
		return interventionRequester.getGuiRateManager();
	}

	public void stop() throws Exception {
		counter.clear();

		if (listener != null) {
            // The subscriber is looked up again rather than read from the field before the
            // listener is detached; the listener field itself stays set.
            quoteSetSubscriber = ((BaseRateManager) getGuiRateManager()).getParentFwdCcyPairAdapter().getPriceSubscriber();
			quoteSetSubscriber.removeQuoteListener(listener);
		}

		userAuthenticator = null;

	}
}

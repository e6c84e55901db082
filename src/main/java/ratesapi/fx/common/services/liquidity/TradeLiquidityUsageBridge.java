/*
 * Keeps the local spot and forward liquidity usage stores in step with trades on the server.
 * start() takes its collaborators, the user's ID and the client type from the Registry, registers
 * as a trade listener, then clears both stores and replays the server's current usages into them;
 * stop() unregisters and drops the references. Each trade reaching onTrade is filtered and, if it
 * passes, copied, stamped with the local clock time and booked into both stores without a cap
 * check. onTrade depends on start() having run, since it reads clientType, userId and clock set
 * there.
 */
package ratesapi.fx.common.services.liquidity;

import com.db.abfx.cash.client.command.GetLiquidityUsagesCommand;
import com.db.abfx.cash.client.command.GetUserProfileCommand;
import com.db.abfx.cash.common.domain.liquidity.LiquidityUsageTO;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.abfx.cash.common.domain.trade.TradeAction;
import com.db.abfx.cash.common.domain.trade.TradeSource;
import com.db.abfx.cash.common.domain.trade.TradeState;
import com.db.abfx.cash.common.service.liquidity.FwdLiquidityUsage;
import com.db.abfx.cash.common.service.liquidity.SpotLiquidityUsage;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.domain.pk.UserPK;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.clock.Clock;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.services.systemdate.SystemDate;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import java.util.Date;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.common.services.tradereceiver.TradeReceiver;
import ratesapi.fx.common.services.tradereceiver.TradeReceiverListener;

public class TradeLiquidityUsageBridge implements TradeReceiverListener, Startable {
  private SpotLiquidityUsage spotLiquidityUsage;
  private FwdLiquidityUsage fwdLiquidityUsage;
  /**
   * Dealer ID of the logged-in user; onTrade skips this user's own trades except for a few
   * sources.
   */
  private String userId;
  /**
   * Client type from the user profile; "ISC" limits onTrade to trades flagged as having a parent.
   */
  private String clientType;
  private Clock clock;

  private static final Log log = LogFactory.getLog(TradeLiquidityUsageBridge.class);

  public void start() throws Exception {
    Registry registry = Registry.getInstance();
    spotLiquidityUsage = (SpotLiquidityUsage) registry.lookup("SpotLiquidityUsage");
    fwdLiquidityUsage = (FwdLiquidityUsage) registry.lookup("FwdLiquidityUsage");

    clock = (Clock) registry.lookup("Clock");
    userId = ((UserAuthenticator) registry.lookup("UserAuthenticator")).getUserId() ;
    // The client type is read from the command object returned by execute, not from the one passed
    // in.
    GetUserProfileCommand cmd = (GetUserProfileCommand) ((CommandExecutor) registry.lookup("CommandExecutor")).execute(ProductType.FX, new GetUserProfileCommand(true));
    clientType = cmd.getClientType();

    TradeReceiver tradeReceiver = (TradeReceiver) registry.lookup("TradeReceiver");
    // Comes after clock, userId and clientType are set, because onTrade reads all three once the
    // listener is registered.
    tradeReceiver.addTradeRecieverListener(this);

    // A restore adds to the usages, so it starts from none: an earlier connection leaves its own.
    spotLiquidityUsage.clear();
    fwdLiquidityUsage.clear();
    // A server failure in the restore comes out as a RuntimeException, failing start() after the
    // listener is already registered.
    restoreLiquidityUsages();
  }

  public void stop() throws Exception {
    TradeReceiver tradeReceiver = (TradeReceiver) Registry.getInstance().lookup("TradeReceiver");
    tradeReceiver.removeTradeRecieverListener(this);
    // clientType is left as is; start() sets every field again, so a later restart works.
    userId = null;
    clock = null;
    fwdLiquidityUsage = null;
    spotLiquidityUsage = null;
  }

  /** Implementation of TradeReceiverListener operation onTrade
  *
  */
  public void onTrade(Trade trade) {
    // equals is called on clientType, so this needs the non-null value that start() reads from the
    // profile.
    if (clientType.equals("ISC") && !trade.isTradeWithParent()) {
      return;
    }

    if (trade.getSource() == TradeSource.DBMP || trade.getTradeAction() == TradeAction.AGGREGATION
        || trade.getState().equals(TradeState.CANCELLED)) {
      // do not consume or release LiquidityUsage
      return;
    }

    // A trade dealt by this user is skipped unless it is an order-generated ORDER trade, a HEDGE
    // trade or a non-RFS UPLOAD trade; e.g. this user's HEDGE trade goes on to be booked, while
    // this user's RFS UPLOAD trade returns here. Trades by other dealers pass this check.
    if (trade.getDealerUserId().equals(userId) && !(trade.isOrderGenerated() && trade.getSource() == TradeSource.ORDER) &&
        !(trade.getSource().equals(TradeSource.HEDGE)) &&
        !(trade.getSource().equals(TradeSource.UPLOAD) && !trade.isRfs())) {
      return;
    }
    // takes into account all (spot and fwd) trades on server
    Trade tradeCopy = new Trade(trade);
    // Only the copy gets the local input time; the received trade is left unchanged.
    tradeCopy.setTradeInputTime(clock.now());
    // add trade without checking liquidity usage cap
    spotLiquidityUsage.useLiquidity(trade.getClientPk(), tradeCopy, true);
    // Both stores are handed the same copy and the client of the original trade.
    fwdLiquidityUsage.useLiquidity(trade.getClientPk(), tradeCopy, true);
  }

  /**
   * Retrieves liquidity usages from the server, emulate their "booking" at the user's side (for user's LiquidityEngine)
   */
  public void restoreLiquidityUsages() {
    try {

      log.info("Restoring liquidity usages from the server");
      GetLiquidityUsagesCommand getLiquidityUsagesCommand = new GetLiquidityUsagesCommand();
      getLiquidityUsagesCommand = (GetLiquidityUsagesCommand) ((CommandExecutor) Registry.getInstance().lookup("CommandExecutor")).execute(ProductType.FX, getLiquidityUsagesCommand);
      UserPK userPK = ((UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator")).getUserPK();
      // One timestamp, taken before either loop, is the last-update time for every restored usage,
      // spot and forward alike.
      Date initialLastUpdateTimestamp = SystemDate.getInstance().getTimestamp(); // store local date

      // Spot
      LiquidityUsageTO[] spotUsages = getLiquidityUsagesCommand.getSpotLiquidityUsages();
      for (int i = 0; i < spotUsages.length; i++) {
        LiquidityUsageTO spotUsage = spotUsages[i];
        log.info("Restoring " + spotUsage);
        // Each server usage is booked once with its used amount; the spot call takes one more
        // trailing flag than the forward call below.
        spotLiquidityUsage.useLiquidity(spotUsage.getClientPk(), userPK, spotUsage.getCcyPair(), spotUsage.getMarketSide(), spotUsage.getUsed(), initialLastUpdateTimestamp, false, true);
      }
      log.info(spotUsages.length + " spot usages restored");

      // Fwd
      LiquidityUsageTO[] fwdUsages = getLiquidityUsagesCommand.getFwdLiquidityUsages();
      for (int i = 0; i < fwdUsages.length; i++) {
        LiquidityUsageTO fwdUsage = fwdUsages[i];
        log.info("Restoring " + fwdUsage);
        fwdLiquidityUsage.useLiquidity(fwdUsage.getClientPk(), userPK, fwdUsage.getCcyPair(), fwdUsage.getMarketSide(), fwdUsage.getUsed(), initialLastUpdateTimestamp, false);
      }
      log.info(fwdUsages.length + " fwd usages restored");

    } catch (ServerCommandException sce) {
      // Rethrown unchecked so that start(), which calls this, fails rather than carrying on.
      throw new RuntimeException(sce);
    }
  }


}

/* Part of the stand-in trading server: the trading desk. It answers the user profile and keeps the
   booked trades, from which it reports the liquidity each client has used. */
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.db.abfx.cash.client.command.GetLiquidityUsagesCommand;
import com.db.abfx.cash.client.command.GetUserProfileCommand;
import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.liquidity.LiquidityUsageTO;
import com.db.abfx.cash.common.domain.trade.Trade;
import com.db.fxplus.entity.GuiUser;
import com.db.tradingplus.common.domain.MarketSide;

class TradingDesk {

    private final TradingServer server;

    /** Booked trades, oldest first. */
    final List trades = new ArrayList();

    private TradingDesk(TradingServer server) {
        this.server = server;
    }

    static void register(TradingServer server) {
        final TradingDesk desk = new TradingDesk(server);
        server.register(GetUserProfileCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                GetUserProfileCommand profile = (GetUserProfileCommand) command;
                profile.setClientType(desk.server.getSetting("client." + session.clientId + ".type"));
                if (!profile.isClientTypeOnly()) {
                    profile.setGuiUser(new GuiUser());
                }
            }
        });
        server.register(GetLiquidityUsagesCommand.class, new TradingServer.Handler() {
            public void handle(Session session, Serializable command) {
                GetLiquidityUsagesCommand usages = (GetLiquidityUsagesCommand) command;
                usages.setSpotLiquidityUsages(desk.usages(session.clientId, true));
                usages.setFwdLiquidityUsages(desk.usages(session.clientId, false));
            }
        });
    }

    /**
     * The base amount the client's trades have used per pair and side: spot usage from spot
     * trades, forward usage from outright and swap trades. A client buying the base uses the ASK.
     */
    synchronized LiquidityUsageTO[] usages(String clientId, boolean spot) {
        Map used = new HashMap();
        Map keys = new HashMap();
        for (int i = 0; i < trades.size(); i++) {
            Trade trade = (Trade) trades.get(i);
            if (!trade.getClientPk().getClientId().equals(clientId) || (trade.getProduct() == Product.SPOT) != spot) {
                continue;
            }
            double amount = trade.getProduct() == Product.SWAP ? trade.getClientFarLeftAmount() : trade.getClientNearLeftAmount();
            MarketSide side = amount > 0 ? MarketSide.ASK : MarketSide.BID;
            String key = trade.getCcyPair().getCode() + side;
            Double sum = (Double) used.get(key);
            used.put(key, new Double(Math.abs(amount) + (sum == null ? 0 : sum.doubleValue())));
            keys.put(key, new Object[] {trade.getClientPk(), trade.getCcyPair(), side});
        }
        List result = new ArrayList();
        for (Iterator it = used.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            Object[] k = (Object[]) keys.get(key);
            result.add(new LiquidityUsageTO((com.db.tradingplus.common.domain.pk.ClientPK) k[0],
                    (com.db.tradingplus.common.domain.CcyPair) k[1], (MarketSide) k[2], ((Double) used.get(key)).doubleValue()));
        }
        return (LiquidityUsageTO[]) result.toArray(new LiquidityUsageTO[result.size()]);
    }
}

/*
 * Does the same start-time check as InterestApiAliaserImpl. For interest-pricing clients, the rate
 * subscriber and configs synchronizer point at mock entries, while the stack and config
 * repositories use the normal fxapi entries.
 */
package ratesapi.fx.interestapi.services.interestapialiaser;

import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.activity.Startable;

public class InterestApiAliaserMock implements Startable {

     public void start() throws Exception {
          ClientProfileRepository clientProfileRepository = (ClientProfileRepository) Registry.getInstance().lookup("ClientProfileRepository");
          UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");

          boolean interestPricing = clientProfileRepository.findClientProfileByClientPK(userAuthenticator.getClientPK()).isInterestPricing();
          // Only four names are aliased here; PositionReceiver and ClientInterestConfigRepository
          // are left untouched.
          if (interestPricing) {
               Registry.getInstance().alias("RateSubscriber", "fxapi/mock/InterestRateSubscriber");
               Registry.getInstance().alias("InterestStackRepository", "fxapi/InterestStackRepository");
               Registry.getInstance().alias("InterestConfigsSynchronizer", "fxapi/mock/InterestConfigsSynchronizer");
               Registry.getInstance().alias("InterestConfigRepository", "fxapi/InterestConfigRepository");
          }
     }

     public void stop() throws Exception {

     }
}

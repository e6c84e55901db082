/*
 * At component start, reads whether the authenticated client's profile has interest pricing
 * enabled. Only if it does, six generic service names are aliased in the registry to the fxapi
 * interest entries. Clients without interest pricing get no aliases here, so those names stay as
 * they were.
 */
package ratesapi.fx.interestapi.services.interestapialiaser;

import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import org.apache.avalon.framework.activity.Startable;

public class InterestApiAliaserImpl implements Startable {

     private boolean interestPricing;

     public void start() throws Exception {
          ClientProfileRepository clientProfileRepository = (ClientProfileRepository) Registry.getInstance().lookup("ClientProfileRepository");
          UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");

          // ClientProfileRepository and UserAuthenticator must already be registered when start
          // runs; the flag is kept in the field.
          this.interestPricing = clientProfileRepository.findClientProfileByClientPK(userAuthenticator.getClientPK()).isInterestPricing();

          if (this.interestPricing) {
               Registry.getInstance().alias("RateSubscriber", "fxapi/InterestRateSubscriber");
               Registry.getInstance().alias("InterestStackRepository", "fxapi/InterestStackRepository");
               Registry.getInstance().alias("PositionReceiver", "fxapi/PositionReceiver");

               Registry.getInstance().alias("InterestConfigsSynchronizer", "fxapi/InterestConfigsSynchronizer");
               Registry.getInstance().alias("ClientInterestConfigRepository", "fxapi/ClientInterestConfigRepository");
               Registry.getInstance().alias("InterestConfigRepository", "fxapi/InterestConfigRepository");
          }
     }

     public void stop() throws Exception {
     }
}

/*
 * Callback that receives each new forward points snapshot for a subscribed pair.
 */
package ratesapi.fx.mock.services.fwdpoints;

import ratesapi.fx.mock.domain.ForwardPoints;

public interface ForwardPointsListener
{
    void newForwardPoints( ForwardPoints fp );
}

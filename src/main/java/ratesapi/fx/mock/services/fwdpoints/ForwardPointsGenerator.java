/*
 * Lets callers subscribe and unsubscribe for forward points updates, one currency pair at a time.
 */
package ratesapi.fx.mock.services.fwdpoints;

public interface ForwardPointsGenerator
{
    void addForwardPointsListener( String ccyPair, ForwardPointsListener l );

    void removeForwardPointsListener( String ccyPair, ForwardPointsListener l );
}

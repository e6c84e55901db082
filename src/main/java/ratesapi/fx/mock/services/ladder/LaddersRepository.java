/*
 * Finds the bid and ask ladders for a client and currency pair.
 */
package ratesapi.fx.mock.services.ladder;

import ratesapi.fx.mock.domain.Ladders;

public interface LaddersRepository
{
    Ladders lookup( String clientName, String ccyPair );
}

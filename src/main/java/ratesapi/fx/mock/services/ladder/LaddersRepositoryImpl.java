/*
 * Holds price ladders for each client, read from configuration, and answers lookups with a
 * fallback to default entries. configure turns each client's currencypair elements into a Ladders
 * made of a bid Ladder and an ask Ladder, stored under a Key of client and pair. lookup tries the
 * exact key first, then the default client for that pair, and finally default for both.
 */
package ratesapi.fx.mock.services.ladder;

import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.mock.domain.Ladder;
import ratesapi.fx.mock.domain.Ladders;

public class LaddersRepositoryImpl implements LaddersRepository, Configurable
{

    private final Map byKey = new HashMap();

    /**
     * Used both as a client name and as a pair name in the fallback keys.
     */
    private static final String DEFAULT = "default";

    public void configure( Configuration cfg ) throws ConfigurationException
    {

        Configuration[ ] children = cfg.getChildren( "client" );
        for ( int i = 0; i < children.length; i++ )
        {
            String clientName = children[ i ].getAttribute( "name" );
            Configuration[ ] pairs = children[ i ].getChildren( "currencypair" );
            for ( int j = 0; j < pairs.length; j++ )
            {
                String ccyPair = pairs[ j ].getAttribute( "name" );
                Ladder bid = new Ladder();
                Ladder ask = new Ladder();
                // Each rung adds the same amount to both ladders, with its bid price on one and
                // its ask price on the other; the amount is read as a long and widened to double.
                Configuration[ ] rungs = pairs[ j ].getChildren( "rung" );
                for ( int k = 0; k < rungs.length; k++ )
                {
                    double amount = rungs[ k ].getAttributeAsLong( "amount" );
                    double bidPrice = rungs[ k ].getAttributeAsFloat( "bid" );
                    double askPrice = rungs[ k ].getAttributeAsFloat( "ask" );
                    bid.addRung( amount, bidPrice );
                    ask.addRung( amount, askPrice );
                }
                Ladders ladders = new Ladders( clientName, ccyPair, bid, ask );
                byKey.put( new Key( clientName, ccyPair ), ladders );
            }
        }

    }

    /**
     * Example: for client X and EURUSD, with only a default/EURUSD entry configured, the second
     * probe finds it. With neither entry, default/default is returned, or null if that is missing
     * too.
     */
    public Ladders lookup( String clientName, String ccyPair )
    {
        Ladders ladders = ( Ladders )byKey.get( new Key( clientName, ccyPair ) );
        if ( ladders == null )
        {
            ladders = ( Ladders )byKey.get( new Key( DEFAULT, ccyPair ) );
            if ( ladders == null )
            {
                ladders = ( Ladders )byKey.get( new Key( DEFAULT, DEFAULT ) );
            }
        }
        return ladders;
    }

    private static class Key
    {
        private final String clientName;
        private final String currencyPair;

        Key( String clientName, String currencyPair )
        {
            this.clientName = clientName;
            this.currencyPair = currencyPair;
        }

        /**
         * A null client or pair name makes this throw NullPointerException, so lookup needs
         * non-null arguments.
         */
        public int hashCode()
        {
            return clientName.hashCode() ^ currencyPair.hashCode();
        }

        public boolean equals( Object o )
        {
            return o instanceof Key && equals( ( Key )o );
        }

        public boolean equals( Key key )
        {
            return key != null &&
                    clientName.equals( key.clientName ) &&
                    currencyPair.equals( key.currencyPair );
        }
    }
}

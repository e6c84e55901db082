/*
 * Produces random forward points for each configured currency pair and pushes them to subscribed
 * listeners on a timer. configure builds one PairGenerator per currencypair element with its
 * tenors, stores it by pair name, computes a first snapshot at once and then starts a task that
 * reschedules itself. Listener calls go through forPair, so a pair must be configured before
 * anyone subscribes to it. Each generator remembers its last snapshot, so a late subscriber
 * receives it straight away.
 */
package ratesapi.fx.mock.services.fwdpoints;

import com.db.fxplus.entity.manager.StaticDataRepository;
import com.db.fxplus.pricing.quote.CcyPairData;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.mock.WeightedRandom;
import ratesapi.fx.mock.domain.ForwardPoints;
import ratesapi.fx.mock.services.properties.MockProperties;

public class ForwardPointsGeneratorImpl implements ForwardPointsGenerator, Configurable
{

    /**
     * One daemon Timer thread runs the tasks of every pair, so generation for all pairs happens
     * one task at a time on it.
     */
    private static final Timer TIMER = new Timer( true );

    private static final Random random = new Random();

    /**
     * Each speed table has eleven entries, one per element of DELAYS; the chosen table goes to the
     * WeightedRandom whose nextInt result indexes DELAYS.
     */
    private static final int[ ] SUPERFAST_WEIGHTS =
            new int[ ]{7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static final int[ ] FAST_WEIGHTS =
            new int[ ]{3, 4, 10, 20, 20, 15, 6, 2, 1, 0, 0};
    private static final int[ ] STANDARD_WEIGHTS =
            new int[ ]{1, 2, 5, 10, 20, 20, 10, 5, 3, 1, 1};
    private static final int[ ] SLOW_WEIGHTS =
            new int[ ]{0, 0, 1, 1, 4, 5, 10, 12, 8, 6, 4};
    /**
     * Milliseconds passed to Timer.schedule before a pair's next snapshot.
     */
    private static final long[ ] DELAYS =
            new long[ ]{100, 400, 1000, 3000, 10000, 15000, 30000, 50000, 100000, 300000, 600000};
    /**
     * A nextInt result of 0 from the WeightedRandom built on these marks a snapshot tradeable, or
     * valid.
     */
    private static final int[ ] TRADABLE_WEIGHTS =
            new int[ ]{99, 1};
    private static final int[ ] VALID_WEIGHTS =
            new int[ ]{99, 1};

    private Map byPair = new HashMap();

    /**
     * Tenors are added before the first generatePoints call, so the first snapshot covers every
     * tenor of the pair. That call runs on the caller's thread, so lastNotified is set before
     * configure returns. A repeated pair name replaces the map entry, while the earlier generator
     * stays scheduled.
     */
    public void configure( Configuration c ) throws ConfigurationException
    {
        Configuration[ ] children = c.getChildren( "currencypair" );
        for ( int i = 0; i < children.length; i++ )
        {
            String currencyPair = children[ i ].getAttribute( "name" );
            PairGenerator pg = new PairGenerator( currencyPair );
            Configuration[ ] tenors = children[ i ].getChildren( "tenor" );
            for ( int j = 0; j < tenors.length; j++ )
            {
                String tenor = tenors[ j ].getAttribute( "name" );
                float midPoints = tenors[ j ].getAttributeAsFloat( "midpoints" );
                float spread = tenors[ j ].getAttributeAsFloat( "spread" );
                pg.addTenor( tenor, midPoints, spread );
            }
            byPair.put( currencyPair, pg );
            pg.generatePoints();
            pg.schedule();
        }
    }

    public synchronized void addForwardPointsListener( String ccyPair, ForwardPointsListener l )
    {
        forPair( ccyPair ).addForwardPointsListener( l );
    }

    public synchronized void removeForwardPointsListener( String ccyPair, ForwardPointsListener l )
    {
        forPair( ccyPair ).removeForwardPointsListener( l );
    }

    /**
     * A pair that configure never saw throws IllegalArgumentException rather than waiting for
     * points that will never come.
     */
    private PairGenerator forPair( String ccyPair )
    {
        PairGenerator p = (PairGenerator)byPair.get( ccyPair );
        if ( p == null )
        {
            throw new IllegalArgumentException( new StringBuffer(  ).append(  "No confuration for " ).append( ccyPair ).toString() );
        }
        return p;
    }

    private static class TenorDetails
    {
        String tenorName;
        double midPoints;
        double spread;
    }

    private static class PairGenerator
    {
        private final CcyPairData currencyPair;

        private final List tenorDetails = new ArrayList();

        private final WeightedRandom randomTradability;
        private final WeightedRandom randomValidity;
        private WeightedRandom randomDelayIndexes;

        private ForwardPointsListener[ ] listeners = new ForwardPointsListener[0];
        private ForwardPoints lastNotified = null;

        /**
         * SUPERFAST is checked first, then FAST, then SLOW. Any other setting, including an
         * unknown speed string, falls through to STANDARD. Both services are looked up in the
         * Registry by name, so they must be registered before configure runs.
         */
        PairGenerator( String ccyPair )
        {
            MockProperties mp = (MockProperties)Registry.getInstance().lookup( "fxapi/mock/MockProperties" );
            if( mp.isSuperfastMarket() )
            {
                randomDelayIndexes = new WeightedRandom( 0, SUPERFAST_WEIGHTS );
            }
            else if( mp.isFastMarket() )
            {
                randomDelayIndexes = new WeightedRandom( 0, FAST_WEIGHTS );
            }
            else if( mp.isSlowMarket() )
            {
                randomDelayIndexes = new WeightedRandom( 0, SLOW_WEIGHTS );
            }
            else
            {
                randomDelayIndexes = new WeightedRandom( 0, STANDARD_WEIGHTS );
            }
            currencyPair = ( ( StaticDataRepository )Registry.getInstance().lookup( "fxapi/StaticData" ) ).getCcyPairData( ccyPair );
            randomTradability = new WeightedRandom( 1, TRADABLE_WEIGHTS );
            randomValidity = new WeightedRandom( 2, VALID_WEIGHTS );
        }

        public void addTenor( String tenor, double midPoints, double spread )
        {
            TenorDetails td = new TenorDetails();
            td.tenorName = tenor;
            td.midPoints = midPoints;
            td.spread = spread;
            tenorDetails.add( td );
        }

        /**
         * The array is rebuilt rather than changed in place, so a fire that is already iterating
         * an older array is unaffected. The new listener gets the last snapshot while the lock is
         * held. A listener added twice is called twice for each snapshot.
         */
        public synchronized void addForwardPointsListener( ForwardPointsListener l )
        {
            List l2 = new ArrayList( Arrays.asList( listeners ) );
            l2.add( l );
            listeners = ( ForwardPointsListener[ ] )l2.toArray( new ForwardPointsListener[l2.size(  )] );
            if(lastNotified != null){
                l.newForwardPoints(lastNotified);
            }
        }

        /**
         * List.remove drops only the first equal entry, so a listener added twice needs two
         * removals; removing an unknown listener leaves the array as it was.
         */
        public synchronized void removeForwardPointsListener( ForwardPointsListener l )
        {
            List l2 = new ArrayList( Arrays.asList( listeners ) );
            l2.remove( l );
            listeners = ( ForwardPointsListener[ ] )l2.toArray( new ForwardPointsListener[l2.size(  )] );
        }

        /**
         * The array and lastNotified are swapped under the lock, but listeners are called outside
         * it, so a slow listener does not block add or remove. An exception from a listener stops
         * delivery to the rest.
         */
        private void fireNewForwardPoints( ForwardPoints fp )
        {
            ForwardPointsListener[ ] listenerArray;
            synchronized ( this )
            {
                listenerArray = listeners;
                lastNotified = fp;
            }
            for ( int i = 0; i < listenerArray.length; i++ )
            {
                listenerArray[ i ].newForwardPoints( fp );
            }
        }

        private void generatePoints()
        {
            // Both factors lie in [0.95, 1.05). One scales every tenor's mid and the other every
            // tenor's spread, so all tenors in a snapshot move together.
            double marketConditions = random.nextDouble(  ) / 10 + 0.95;
            double spread = random.nextDouble(  ) / 10 + 0.95;

            boolean tradeable = randomTradability.nextInt(  ) == 0;
            boolean valid = randomValidity.nextInt(  ) == 0;

            ForwardPoints fp = new ForwardPoints(
                    currencyPair.getCcyPair(),
                    tradeable,
                    valid
            );
            for ( Iterator it = tenorDetails.iterator(  ); it.hasNext(  ); )
            {
                TenorDetails tenor = ( TenorDetails )it.next(  );
                // Example: midpoints 10, spread 2 and factors 1.02 and 0.98 give a mid of 10.2 and
                // a half-spread of 1.96. The bid then comes from 8.24 and the ask from 12.16, each
                // rounded by Utilities to the pair's forward points decimals.
                double midPoints = tenor.midPoints * marketConditions;
                double spreadAmt = tenor.spread * spread;
                double bid = Utilities.roundDown( midPoints - spreadAmt, currencyPair.getForwardPointsDecimals() );
                double ask = Utilities.roundUp( midPoints + spreadAmt, currencyPair.getForwardPointsDecimals() );
                fp.setBidPoints( tenor.tenorName, bid );
                fp.setAskPoints( tenor.tenorName, ask );
            }

            fireNewForwardPoints( fp );
        }

        /**
         * Each run generates a snapshot and then schedules a new one-shot task with a freshly
         * drawn delay, so the interval changes on every tick.
         */
        private void schedule()
        {
            TimerTask task = new TimerTask(  )
            {
                public void run()
                {
                    generatePoints(  );
                    schedule(  );
                }
            };
            TIMER.schedule( task, DELAYS[ randomDelayIndexes.nextInt(  ) ] );
        }
    }

}

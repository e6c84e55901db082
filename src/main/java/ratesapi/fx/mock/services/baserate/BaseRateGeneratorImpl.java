/*
 * Simulates a live rate feed for each configured currency pair. configure builds one PairGenerator
 * per pair, and start creates a daemon Timer and schedules each generator. On a tick a generator
 * may move its mid by a random number of ticks within 20% of its start, draw tradable and valid
 * flags, and push a new BaseRate to that pair's listeners. It then reschedules itself after a
 * random delay. The timer field is shared under the outer instance lock, and schedule does nothing
 * while it is null, so ticks only run between start and stop.
 */
package ratesapi.fx.mock.services.baserate;

import com.db.fxplus.entity.manager.StaticDataRepository;
import com.db.fxplus.pricing.quote.CcyPairData;
import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.common.CurrencyPairCalculator;
import ratesapi.fx.mock.WeightedRandom;
import ratesapi.fx.mock.domain.BaseRate;
import ratesapi.fx.mock.services.properties.MockProperties;

public class BaseRateGeneratorImpl implements BaseRateGenerator, Configurable, Startable {
  
  /**
   * The drawn value indexes DELAYS directly (in milliseconds), so every speed-profile weight array
   * must keep the same eleven entries as DELAYS.
   */
  private static final int[] SUPERFAST_WEIGHTS = {7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private static final int[] FAST_WEIGHTS = {3, 4, 10, 20, 20, 15, 6, 2, 1, 0, 0};
  private static final int[] STANDARD_WEIGHTS = {1, 2, 5, 10, 20, 20, 10, 5, 3, 1, 1};
  private static final int[] SLOW_WEIGHTS = {0, 0, 1, 1, 4, 5, 10, 12, 8, 6, 4};   
  private static final long[] DELAYS = {10, 40, 100, 300, 1000, 1500, 3000, 5000, 10000, 30000, 60000};

  private static final int[] MOVEMENT_WEIGHTS = {0, 6, 4, 3, 2, 0, 1};
  private static final int[] DIRECTION_CHANGE_WEIGHTS = {1, 0, 4};

  private static final int[] TRADABLE_WEIGHTS = {80, 20};
  private static final int[] VALID_WEIGHTS = {80, 20};  

  private Map byPair = new HashMap();
  private Timer timer;
  
  public BaseRateGeneratorImpl() {
  }
  
  /**
   * Each currencypair child needs name, startMid and frequency attributes. rounding is optional;
   * any value other than "default" must parse as a double and overrides the calculator's spot
   * rounding. A repeated pair name replaces the earlier generator in byPair.
   */
  public void configure(Configuration configuration) throws ConfigurationException {
    StaticDataRepository staticData = (StaticDataRepository) 
            Registry.getInstance().lookup("fxapi/StaticData");
    
    Configuration[] pairConfigs = configuration.getChildren("currencypair");
    for (int c = 0; c < pairConfigs.length; c++) {
      String pairName = pairConfigs[c].getAttribute("name");
      double startMid = Double.parseDouble(pairConfigs[c].getAttribute("startMid"));
      long frequency = pairConfigs[c].getAttributeAsLong("frequency");
      CcyPairData ccyPairData = staticData.getCcyPairData(pairName);
      CurrencyPairCalculator pairCalculator = new CurrencyPairCalculator(ccyPairData);
      String rounding = pairConfigs[c].getAttribute("rounding", "default");
      
      if (!rounding.equals("default")) {
        pairCalculator.setSpotRounding(Double.parseDouble(rounding));
      }
        
      PairGenerator pairGenerator = new PairGenerator(pairName, startMid, frequency, 
        pairCalculator);
      byPair.put(pairName, pairGenerator);
    }
  }
  
  public synchronized void start() throws Exception {
    timer = new Timer(true);
    Collection pairGenerators = byPair.values();
    for (Iterator it = pairGenerators.iterator(); it.hasNext(); ) {
      PairGenerator pair = (PairGenerator) it.next();
      pair.schedule();
    }
  }
  
  public synchronized void stop() throws Exception {
    // Cancelling discards pending tasks. Clearing the field makes later schedule calls return
    // without scheduling, including one from a tick that is already running.
    timer.cancel();
    timer = null;
    Collection pairGenerators = byPair.values();
    for (Iterator it = pairGenerators.iterator(); it.hasNext(); ) {
      PairGenerator pair = (PairGenerator) it.next();
      pair.schedule();
    }
  }
  
  /**
   * The pair must have been configured; an unknown name gives a null generator and a
   * NullPointerException.
   */
  public synchronized void addBaseRatesListener(String pairName, BaseRatesListener listener) {
    PairGenerator pair = (PairGenerator) byPair.get(pairName);
    pair.addBaseRatesListener(listener);
  }
  
  public synchronized void removeBaseRatesListener(String pairName, BaseRatesListener listener) {
    PairGenerator pair = (PairGenerator) byPair.get(pairName);
    pair.removeBaseRatesListener(listener);
  }
 
  private class PairGenerator {

    private BaseRatesListener[] listeners = new BaseRatesListener[0];
    private final String pairName;
    private final long frequency;
    private final CurrencyPairCalculator calculator;
    private double mid;
    private double minMid;
    private double maxMid;
    private WeightedRandom randomDelayIndexes;
    private int direction;
    private double tickFactor;

    // generators for the quote
    private final WeightedRandom randomMovements;
    private final WeightedRandom randomDirectionChanges;
    private final WeightedRandom randomTradability;
    private final WeightedRandom randomValidity;
    
    private BaseRate lastNotified;
    
    // the number of timer ticks so far.
    private long counter = 0;
    
    /**
     * This runs inside configure, before start, so the closing generateRate emits the first rate
     * with no timer and no listeners. It only stores that rate as lastNotified, which later
     * subscribers receive at once.
     */
    PairGenerator(String pairName, double startMid, long frequency, 
      CurrencyPairCalculator pairCalculator) {
      
      this.pairName = pairName;
      this.frequency = frequency;
      this.calculator = pairCalculator;
      
      MockProperties properties = (MockProperties) Registry.getInstance().lookup("fxapi/mock/MockProperties");
      
      if (properties.isSuperfastMarket()) {
        this.randomDelayIndexes = new WeightedRandom(0, SUPERFAST_WEIGHTS);
      } else if (properties.isFastMarket()) {
        this.randomDelayIndexes = new WeightedRandom(0, FAST_WEIGHTS);
      } else if (properties.isSlowMarket()) {
        this.randomDelayIndexes = new WeightedRandom(0, SLOW_WEIGHTS);
      } else {
        this.randomDelayIndexes = new WeightedRandom(0, STANDARD_WEIGHTS);
      }
      
      
      // start with the configured mid, allowed to move 20% either way
      this.mid = startMid;
      // Example: a startMid of 1.25 keeps the mid between 1.0 and 1.5.
      this.minMid = this.mid * 0.8;
      this.maxMid = this.mid * 1.2;
        
      // Seeds come from the integer part of the start mid only, so pairs starting at 1.25 and 1.9
      // get the same seeds.
      long defaultSeed = ((long) this.mid) * 100000;
      this.randomMovements = new WeightedRandom(defaultSeed, MOVEMENT_WEIGHTS);
      this.randomDirectionChanges = new WeightedRandom(defaultSeed + 1, DIRECTION_CHANGE_WEIGHTS);
      this.randomTradability = new WeightedRandom(defaultSeed + 3, TRADABLE_WEIGHTS);
      this.randomValidity = new WeightedRandom(defaultSeed + 4, VALID_WEIGHTS);

      // initially going up
      direction = 1;
      
      // Example: a spot tick size of 4 gives 0.0001, so a step of 3 moves the mid by 0.0003.
      this.tickFactor = 
          1d / Math.pow(10d, calculator.getPairData().getSpotTickSize());      
      
      generateRate();
    }
    
    /**
     * The array is replaced rather than changed, so fireNewBaseRate can iterate a snapshot without
     * holding the lock. A listener added twice is notified twice.
     */
    public synchronized void addBaseRatesListener(BaseRatesListener listener) {
      List l = new ArrayList(Arrays.asList(listeners));
      l.add(listener);
      listeners = (BaseRatesListener[]) l.toArray(new BaseRatesListener[l.size()]);
      if (lastNotified != null) {
        listener.newBaseRate(lastNotified);
      }
    }
    
    public synchronized void removeBaseRatesListener(BaseRatesListener listener) {
      List l = new ArrayList(Arrays.asList(listeners));
      l.remove(listener);
      listeners = (BaseRatesListener[]) l.toArray(new BaseRatesListener[l.size()]);    
    }    
    
    private void fireNewBaseRate(BaseRate rate) {
      BaseRatesListener[] notify;
      synchronized (this) {
        // The snapshot and the lastNotified update happen together, so a listener added
        // concurrently gets this rate exactly once, either from the loop or from the replay.
        // Callbacks run outside the lock.
        notify = listeners;
        lastNotified = rate;
      }
      for (int i = 0; i < notify.length; i++) {
        notify[i].newBaseRate(rate);
      }    
    }

    private void generateRate() {

      // Only every frequency-th tick publishes: with frequency 3, ticks 0, 3 and 6 emit rates and
      // the others just reschedule. frequency must be positive, because zero makes the long modulo
      // throw ArithmeticException.
      if (counter % frequency == 0) {
      
        int step = randomMovements.nextInt();
        direction *= randomDirectionChanges.nextInt() - 1; // multiplies by -1 (reverse) or 1 (keep)
        mid += direction * step * tickFactor;
        if (mid > maxMid) {
          mid = maxMid;
          direction = -1;
        } else if (mid < minMid) {
          mid = minMid;
          direction = 1;
        }        
        // A flag is true only when its draw returns 0.
        boolean tradable = randomTradability.nextInt() == 0;
        boolean valid = randomValidity.nextInt() == 0;
      
        BaseRate rate = new BaseRate(pairName, mid, tradable, valid, calculator.getSpotRounding());
            
        fireNewBaseRate(rate);
        
      }
      
      counter ++;
      // now schedule a new one
      schedule();
    }
  
    private void schedule() {
      // Locking the outer instance keeps the null check and the scheduling from interleaving with
      // start or stop replacing the timer.
      synchronized (BaseRateGeneratorImpl.this) {
        if (timer == null) {
          return;
        }
        TimerTask task = new TimerTask() {
  
          public void run() {
            generateRate();
          }
  
        };
  
        timer.schedule(task, DELAYS[randomDelayIndexes.nextInt()]);
      }
    }
  }

}

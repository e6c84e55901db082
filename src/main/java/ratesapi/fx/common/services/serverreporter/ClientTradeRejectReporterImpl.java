/*
 * Collects formatted trade rejects in a shared list and sends them to the server in batches,
 * through a command executor looked up from the Registry. start schedules a timer whose first
 * flush comes ten minutes later and then repeats every ten minutes. stop cancels the timer and
 * flushes once more, so rejects still buffered at shutdown are sent. addTradeReject and the flush
 * both lock the list, and the flush copies and clears it under that lock, so the server call
 * happens outside it.
 */
package ratesapi.fx.common.services.serverreporter;

import com.db.abfx.cash.client.command.SendClientTradeRejectsCommand;
import com.db.tradingplus.common.command.ServerCommandException;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.commandexecutor.CommandExecutor;
import com.db.tradingplus.common.system.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.avalon.framework.activity.Startable;

import ratesapi.fx.common.FailedTradeResult;

/**
 * Concrete implementation of the ClientTradeRejectReporter interface.
 * <p/>
 * Buffers trade rejects and periodically sends the buffered rejects to the server.
 * Sends a maximum of 100 reject details every 10 minutes.
 */
public class ClientTradeRejectReporterImpl implements ClientTradeRejectReporter, Startable {
    

    private static final int MAXIMUM_REJECTS_NUMBER = 100;
    /**
     * 1000 * 60 * 10 = 600,000 ms, which is ten minutes, used both as the initial delay and as the
     * period.
     */
    private static final long DELAY_MILLISECONDS = 1000 * 60 * 10;

    private static final Log log = LogFactory.getLog(ClientTradeRejectReporterImpl.class);

    private final List rejects = new ArrayList();

    private Timer timer;

    /**
     * Adds a trade reject to the buffered list of trade rejects.
     *
     * @param trade the reject details
     */
    public void addTradeReject(FailedTradeResult trade) {
        String rejectDetails = trade.format();

        synchronized (rejects) {
            rejects.add(rejectDetails);
        }
    }

    /**
     * Starts a task that executes periodicaly.
     *
     * @throws Exception
     */
    public void start() throws Exception {
        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            public void run() {
                performSend();
            }
        };
        timer.schedule(timerTask, DELAY_MILLISECONDS, DELAY_MILLISECONDS);
    }

    /**
     * Stop the periodic task.  Forces a send to be run.
     *
     * @throws Exception
     */
    public void stop() throws Exception {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        performSend();
    }

    private void performSend() {
        // This emptiness check runs outside the lock, so a reject added just after it is picked up
        // by the next run.
        if (rejects.isEmpty()) {
            log.info("There were no rejects on the client side: nothing to send");
        } else {
            List localRejects;

            synchronized (rejects) {
                localRejects = new ArrayList(rejects);
                rejects.clear();
            }
            sendRejects(localRejects);
        }
    }

    private void sendRejects(List rejectDetails) {
        SendClientTradeRejectsCommand command = new SendClientTradeRejectsCommand();
        command.setRejectsCount(rejectDetails.size());
        // With more than 100 rejects, only the count goes to the server and the details are logged
        // instead of attached.
        if (rejectDetails.size() > MAXIMUM_REJECTS_NUMBER) {
            log.info("The amount of rejects is too large:" + rejectDetails);
        } else {
            command.setRejectDetails((String[]) rejectDetails.toArray(new String[0]));
        }
        log.info("Sending rejects to server");
        CommandExecutor commandExecutor = (CommandExecutor) Registry.getInstance().lookup(CommandExecutor.class.getSimpleName());
        try {
            // A ServerCommandException is only logged, and that batch is lost because the buffer
            // was already cleared.
            commandExecutor.execute(ProductType.FX, command);
        } catch (ServerCommandException e) {
            log.error("Unable to send trade rejects to server:" + e.getMessage());
        }
    }

}

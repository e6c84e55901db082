/* Stand-in for the trading platform's update receiver: the callback RFS quote set updates are handed to. */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.cache;

public interface UpdateReceiver {

    void receiveUpdate(Object update);
}

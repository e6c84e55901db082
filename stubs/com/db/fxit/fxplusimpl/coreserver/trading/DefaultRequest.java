/* Stand-in for the trading platform's default request class: the project only locks on its class object. */
package com.db.fxit.fxplusimpl.coreserver.trading;

public class DefaultRequest {

    private DefaultRequest() {
    }
}

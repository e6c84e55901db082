/* Stand-in for the Reflex interest config listener: a type set on an InterestConfigCache; no callback is made by this version. */
package com.db.reflex.messages.interestapi;

public interface InterestConfigCarrierListener {
}

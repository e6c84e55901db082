/* Stand-in for the Reflex damped spot rate listener: a type registered with a DampedSpotRateCache; no callback is made by this version. */
package com.db.reflex.damping;

public interface DampedSpotRateChangeListener {
}

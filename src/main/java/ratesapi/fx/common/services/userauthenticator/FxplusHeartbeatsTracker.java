package ratesapi.fx.common.services.userauthenticator;

/**
 * Tracks heartbeat messages from the FX product. If no heartbeat message is received
 * within the configured timeout, the product is reported as disconnected.
 */
public interface FxplusHeartbeatsTracker {
    /**
     * True only when the latest heartbeat seen carries the startup flag.
     */
    boolean isStartup();
}

package ratesapi.fx;

/**
 * Told when the holidays known to the API change.
 */
public interface HolidaysChangeListener {

    void holidaysChanged();
}

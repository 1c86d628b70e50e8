package se.evleno.pvsimulator.models;

/**
 * Receives the observation that WeatherObservationManager.find gives, which may be null.
 */
public interface WeatherObservationInterface {
    /**
     * Null means no observation; Panel then stores the kWh unscaled.
     */
    void found(WeatherObservation weatherObservation);
}

package se.evleno.pvsimulator.api;

import org.json.JSONObject;

/**
 * Receives the answer of a request to the weather service.
 */
public interface JsonResponseInterface {
    void done(JSONObject response);

    /**
     * Called instead of done when the request fails.
     */
    void error(String message);
}

package se.evleno.pvsimulator.models;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The sun seen from a place at a time. Angles are in radians; the hour angle and the azimuth are
 * negative before solar noon (east) and positive after it (west), the azimuth measured from south.
 */
public class Position {
    private final double latitude;
    private final double longitude;
    private final int dayOfYear;
    private final double declination;
    private final double hourAngle;
    private final double elevation;
    private final double azimuth;

    /**
     * A null time means now.
     */
    public Position(double latitude, double longitude, Date time) {
        this.latitude = latitude;
        this.longitude = longitude;
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // UTC fields, since the longitude term below turns UTC into solar time.
        utc.setTime(time == null ? new Date() : time);
        dayOfYear = utc.get(Calendar.DAY_OF_YEAR);
        // Day 172 gives about 23.45 degrees, and day 81 gives about 0.
        declination = Math.toRadians(23.45 * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365));
        // Equation of time in minutes (Spencer, as given by Duffie and Beckman)
        double b = 2 * Math.PI * (dayOfYear - 1) / 365;
        double equationOfTime = 229.2 * (0.000075 + 0.001868 * Math.cos(b) - 0.032077 * Math.sin(b)
                - 0.014615 * Math.cos(2 * b) - 0.04089 * Math.sin(2 * b));
        double utcHours = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
                + utc.get(Calendar.SECOND) / 3600.0;
        // Longitude in degrees east, 15 degrees per hour: at 18.07 east, 10:00 UTC is about 11:12
        // before the equation of time.
        double solarTime = utcHours + longitude / 15 + equationOfTime / 60;
        // Wrapped into -180..180 degrees
        hourAngle = Math.toRadians(((15 * (solarTime - 12)) % 360 + 540) % 360 - 180);

        double lat = Math.toRadians(latitude);
        double cosZenith = Math.cos(lat) * Math.cos(declination) * Math.cos(hourAngle)
                + Math.sin(lat) * Math.sin(declination);
        elevation = Math.asin(cosZenith);
        double cosAzimuth = (cosZenith * Math.sin(lat) - Math.sin(declination))
                / (Math.sin(Math.acos(cosZenith)) * Math.cos(lat));
        // The clamp keeps rounding from leaving acos's domain. At solar noon the sign is 0, so the
        // azimuth is 0.
        azimuth = Math.signum(hourAngle) * Math.acos(Math.max(-1, Math.min(1, cosAzimuth)));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public double getDeclination() {
        return declination;
    }

    public double getHourAngle() {
        return hourAngle;
    }

    public double getElevation() {
        return elevation;
    }

    public double getAzimuth() {
        return azimuth;
    }
}

/*
 * Stand-in for JSR-179 (MicroEmulator has no location API): the criteria that
 * LocationFetcher sets. See README.md, "Stand-ins".
 */
package javax.microedition.location;

public class Criteria {
    int horizontalAccuracy;
    int verticalAccuracy;
    int responseTime;
    boolean altitudeRequired;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy) {
        verticalAccuracy = accuracy;
    }

    public void setPreferredResponseTime(int time) {
        responseTime = time;
    }

    public void setAltitudeRequired(boolean required) {
        altitudeRequired = required;
    }
}

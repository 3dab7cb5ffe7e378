/*
 * Stand-in for JSR-179 (MicroEmulator has no location API). The position is the setting
 * stub.location of this machine (a system property): "latitude,longitude,altitude,
 * horizontal accuracy,vertical accuracy", or "fail:message" for a failing device.
 * See README.md, "Stand-ins".
 */
package javax.microedition.location;

public abstract class LocationProvider {

    /**
     * @return a provider, or null when the set position is less accurate than the criteria ask
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        final String setting = System.getProperty("stub.location", "");
        if (setting.startsWith("fail")) {
            throw new LocationException(setting.substring(setting.indexOf(':') + 1));
        }
        String[] v = setting.split(",");
        if (v.length < 5) {
            throw new LocationException("no position set in stub.location");
        }
        final QualifiedCoordinates c = new QualifiedCoordinates(Double.parseDouble(v[0]),
                Double.parseDouble(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]),
                Float.parseFloat(v[4]));
        if ((criteria.horizontalAccuracy > 0 && c.getHorizontalAccuracy() > criteria.horizontalAccuracy)
                || (criteria.verticalAccuracy > 0 && c.getVerticalAccuracy() > criteria.verticalAccuracy)) {
            return null;
        }
        return new LocationProvider() {
            public Location getLocation(int timeout) {
                return new Location(c);
            }
        };
    }

    public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;
}

/*
 * Stand-in for JSR-179 (MicroEmulator has no location API). See README.md, "Stand-ins".
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}

/*
 * Stand-in for JSR-75 PIM (MicroEmulator has none). See README.md, "Stand-ins".
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}

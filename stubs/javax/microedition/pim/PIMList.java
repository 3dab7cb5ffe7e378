/*
 * Stand-in for JSR-75 PIM (MicroEmulator has none). See README.md, "Stand-ins".
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int field, int element);

    void close() throws PIMException;
}

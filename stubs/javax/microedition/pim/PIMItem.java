/*
 * Stand-in for JSR-75 PIM (MicroEmulator has none). See README.md, "Stand-ins".
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    /**
     * @throws IndexOutOfBoundsException when the field has no value at that index
     */
    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}

/*
 * Stand-in for JSR-75 PIM (MicroEmulator has none). See README.md, "Stand-ins".
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}

/*
 * Stand-in for JSR-75 PIM (MicroEmulator has none). The phone book is the file that the
 * setting stub.contacts of this machine (a system property) names: one contact a line,
 * "formatted name;family name;given name;phone number", an empty field having no value.
 * See README.md, "Stand-ins".
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM() {
            public PIMList openPIMList(int type, int mode) throws PIMException {
                String file = System.getProperty("stub.contacts");
                if (type != CONTACT_LIST || file == null) {
                    throw new PIMException("no contact list");
                }
                try {
                    return new FileContacts(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new PIMException(e.toString());
                }
            }
        };
    }

    public abstract PIMList openPIMList(int type, int mode) throws PIMException;

    private static final class FileContacts implements ContactList {
        private final Vector contacts = new Vector();

        FileContacts(List<String> lines) {
            for (String line : lines) {
                if (line.trim().length() > 0) {
                    contacts.addElement(new FileContact((line + ";;;;").split(";", -1)));
                }
            }
        }

        public Enumeration items() {
            return contacts.elements();
        }

        public boolean isSupportedField(int field) {
            return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
        }

        public boolean isSupportedArrayElement(int field, int element) {
            return field == Contact.NAME && element >= 0 && element < 5;
        }

        public void close() {
        }
    }

    private static final class FileContact implements Contact {
        private final String[] fields;

        FileContact(String[] fields) {
            this.fields = fields;
        }

        public int countValues(int field) {
            switch (field) {
                case FORMATTED_NAME:
                    return fields[0].length() > 0 ? 1 : 0;
                case NAME:
                    return fields[1].length() + fields[2].length() > 0 ? 1 : 0;
                case TEL:
                    return fields[3].length() > 0 ? 1 : 0;
                default:
                    return 0;
            }
        }

        public String getString(int field, int index) {
            if (index >= countValues(field) || field == NAME) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            return fields[field == TEL ? 3 : 0];
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            String[] name = new String[5];
            name[NAME_FAMILY] = fields[1].length() > 0 ? fields[1] : null;
            name[NAME_GIVEN] = fields[2].length() > 0 ? fields[2] : null;
            return name;
        }
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import ixteza.AppMidlet;

/**
 * Class for accessing record store that contains data from various resources.
 */

public final class ResourceIndex {
    /** Used to keep track of record ids */
    private static Hashtable recordIds = new Hashtable(100);

    /** Resources to be loaded */
    private static Vector pendingNames = new Vector();

    /** Reference to a record store */
    private static RecordStore store = null;

    /** Name of a record store */
    private static String storeName = "CachedObjects";

    /** Separator for objects and objects data */
    private static char recordSeparator = '^';

    /** Separator for object data fields */
    private static char fieldSeparator = '=';

    /** Separator for bytes */
    private static char bytesSeparator = '~';

    /**
     * Closes record store.
     */
    public static void close() {
        try {
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {}
    }

    /**
     * Ensures that record store is open.
     */
    private static void ensureOpen() {
        if (null == store) {
            // open record store. If it does not exists, it will be created
            try {
                store = RecordStore.openRecordStore(storeName, true);
            } catch (Exception e) {
                // if opening failed, reset entire store
                ResourceIndex.resetStore();
            }

            // if opening or creating store failed, stop
            if (null != store) {
                // validate entries
                try {
                    // enumerate thru all objects
                    RecordEnumeration en = store.enumerateRecords(null, null, false);
                    while (en.hasNextElement()) {
                        int currentRecordId = en.nextRecordId();
                        ByteArrayInputStream bain = new ByteArrayInputStream(store.getRecord(currentRecordId));
                        DataInputStream din = new DataInputStream(bain);

                        // read record key and expires time
                        String rkey = ResourceIndex.extractKey(din.readUTF());
                        long expires = din.readLong();

                        din.close();
                        bain.close();

                        // if object has expired, delete it
                        if (expires < System.currentTimeMillis()) {
                            store.deleteRecord(currentRecordId);
                        } else {
                            // store record entry
                            recordIds.put(rkey, new Integer(currentRecordId));
                        }
                    }
                } catch (Exception rsx) {
                    // if error validating records, reset entire store
                    ResourceIndex.resetStore();
                } catch (Error e) {
                    // if error validating records, reset entire store
                    ResourceIndex.resetStore();
                }
            }
        }
    }

    /**
     * Loads object from record store.
     * @param key     key.
     * @return object entry
     */
    public static ResourceEntry load(String key) {
        ResourceEntry result = null;

        ResourceIndex.ensureOpen();
        Integer recordId = (Integer)recordIds.get(ResourceIndex.extractKey(key));
        if (null == recordId) {
            // add resource to the pending names list
            ResourceIndex.addPending(key);
        } else {
            int rid = recordId.intValue();
            try {
                ByteArrayInputStream bain = new ByteArrayInputStream(store.getRecord(rid));
                DataInputStream din = new DataInputStream(bain);

                // skip key and expires time
                din.readUTF();
                din.readLong();

                result = new ResourceEntry();
                result.setType(din.readInt());
                result.setSequence(din.readUTF());
                result.setLoops(din.readUTF());

                byte[] data = new byte[din.readInt()];
                for (int j = 0; j < data.length; j++) {
                    data[j] = (byte)din.read();
                }
                result.setData(data);

                din.close();
                bain.close();
            } catch (Exception e) {
                // if failed, add resource to the pending names list
                ResourceIndex.addPending(key);
            }
        }
        return result;
    }

    /**
     * Adds resource to the list of resources pending load.
     */
    private static void addPending(String key) {
        boolean found = false;
        String newkey = ResourceIndex.extractKey(key);

        // check if already in the list
        for (int i = 0; i < pendingNames.size(); i++) {
            if (newkey.compareTo((String)pendingNames.elementAt(i)) == 0) {
                found = true;
                break;
            }
        }

        // if not, add the new resource
        if (!found) {
            pendingNames.addElement(newkey);
        }
    }

    /**
     * Saves entries to the record store.
     * @param entries entries to be saved.
     */
    public static void saveEntries(String entries) {
        ResourceIndex.ensureOpen();

        // split entries into individual ones
        String[] entry = StringUtil.split(entries, recordSeparator);
        for (int i = 0; i < entry.length; i++) {
            // split into key-value pairs
            String[] data = StringUtil.split(entry[i], fieldSeparator);
            String key = ResourceIndex.extractKey(data[0]);

            // remove entry from the list of resources to be loaded
            ResourceIndex.pendingNames.removeElement(key);

            // get data
            int type = Integer.parseInt(data[1]);
            long timeout = Long.parseLong(data[2]);
            byte[] bytes = StringUtil.parseBytes(data[5], bytesSeparator);
            if (timeout > 10) {
                // timeout is per second, we operate in miliseconds
                timeout *= 1000;

                // cache object
                ByteArrayOutputStream baout = null;
                byte[] bdata = null;
                try {
                    // create record data
                    baout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(baout);
                    dout.writeUTF(key);
                    dout.writeLong(System.currentTimeMillis() + timeout);
                    dout.writeInt(type);
                    dout.writeUTF(data[3]);
                    dout.writeUTF(data[4]);
                    dout.writeInt(bytes.length);
                    for (int j = 0; j < bytes.length; j++) {
                        dout.write(bytes[j]);
                    }

                    // get resulting byte array
                    bdata = baout.toByteArray();

                    dout.close();
                    baout.close();
                } catch (Exception succ) {
                    continue;
                }

                // create or store record
                int rid = 0;
                try {
                    Integer recordId = (Integer)recordIds.get(key);
                    if (null != recordId) {
                        rid = recordId.intValue();
                        store.setRecord(rid, bdata, 0, bdata.length);
                    } else {
                        rid = store.addRecord(bdata, 0, bdata.length);
                    }
                } catch (Exception rx) {
                    try {
                        ResourceIndex.resetStore();
                        rid = store.addRecord(bdata, 0, bdata.length);
                    } catch (Exception ux) {}
                }
                // store record entry
                if (rid > 0) {
                    recordIds.put(key, new Integer(rid));
                }
            }

            // store resource in memory
            switch (type) {
                case 1:
                    CachedImage.store(key, data[3], data[4], bytes, timeout);
                    break;
                case 2:
                    // play the sound
                    AppMidlet.playSound(key, "", 1, null);
                    CachedImage.resetToSound(key);
                    break;
            }
        }
    }

    /**
     * Closes record store and creates a new one.
     */
    private static void resetStore() {
        try {
            ResourceIndex.recordIds = new Hashtable(100);
            try {
                store.closeRecordStore();
            } catch (Exception rx) {}
            store = null;
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception dx) {}
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {}
    }

    /**
     * Retrieves list of pending resources.
     * @return resources pending for load or null if no resources are pending.
     */
    public static String getPendingNames() {
        if (ResourceIndex.pendingNames.size() > 0) {
            StringBuffer output = new StringBuffer();
            // iterate each name
            Enumeration en = ResourceIndex.pendingNames.elements();
            while (en.hasMoreElements()) {
                // get next entry
                output.append("," + en.nextElement());
            }

            // remove leading comma
            output.deleteCharAt(0);

            return output.toString();
        } else {
            return null;
        }
    }

    /**
     * Extracts key: the part from the first $ character up to and including the next one.
     * @param source source key.
     * @return extracted key (in record format), or an empty string if none is found
     */
    public static String extractKey(String source) {
        String result = "";
        try {
            // for record store, resource name must start with $ and end with $
            int s = source.indexOf('$');
            result = source.substring(s++, source.indexOf('$', s) + 1);
        } catch (Exception e) {}
        return result;
    }
}

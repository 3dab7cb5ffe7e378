package unnamed;

/**
 * One resource kept in the record store: its type, frame sequence, loop count and bytes.
 */
public final class ResourceEntry {
    /** 1 for an image, 2 for a sound */
    private int type;

    /** Frame sequence of an image, such as "0,1,2" */
    private String sequence = "";

    /** Number of animation loops */
    private String loops = "";

    /** Resource bytes */
    private byte[] data = new byte[0];

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getLoops() {
        return loops;
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

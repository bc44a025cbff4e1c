package lip6.pastis.block;

/**
 * An immutable block whose id is the SHA-1 digest of its data.
 */
public final class ContHashBlock implements Block {

    private final byte[] data;
    private final BlockId id;

    /**
     * @param data the block's data
     */
    public ContHashBlock(byte[] data) {
        this.data = data;
        this.id = new BlockId(rice.pastry.Id.hash(data));
    }

    public BlockId getBlockId() {
        return id;
    }

    /**
     * @return the block's data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * check that the data hashes to an id
     * 
     * @param id the expected id
     * @return true if the SHA-1 digest of the data is that id
     */
    public boolean verify(rice.pastry.Id id) {
        return rice.pastry.Id.hash(data).equals(id);
    }

    public String toString() {
        return "CHB " + id;
    }
}

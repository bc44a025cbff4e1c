package lip6.pastis.block;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * A signed, versioned block; its id comes from its owner's public key and its
 * inode number.
 */
public final class Inode extends SignedBlock {

    /** debug names of the inodes made in this process */
    private static final Map<BlockId, String> debugNames = new HashMap<BlockId, String>();

    private final PublicKey owner;
    private final long number;
    private final BlockId id;
    private final BlockStamp stamp;
    private final byte[] data;

    /**
     * @param owner public key of the owner, who signs the inode
     * @param number inode number
     * @param stamp version of this inode
     * @param data its data
     */
    public Inode(PublicKey owner, long number, BlockStamp stamp, byte[] data) {
        this.owner = owner;
        this.number = number;
        this.id = new BlockId(rice.pastry.Id.hash(getSignedData(new byte[0], new byte[0])));
        this.stamp = stamp;
        this.data = data;
        debugNames.put(id, "inode#" + number);
    }

    /**
     * @param id a block id
     * @return the debug name of the inode of that id, null if none was made here
     */
    public static String getInodeDebugName(BlockId id) {
        return debugNames.get(id);
    }

    public BlockId getBlockId() {
        return id;
    }

    /**
     * @return the version of this inode
     */
    public BlockStamp getStamp() {
        return stamp;
    }

    /**
     * @return the inode's data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * check the id and the owner's signature
     * 
     * @param id the expected id
     * @return true if the inode has that id and is signed by its owner
     */
    public boolean verify(rice.pastry.Id id) {
        return this.id.getId().equals(id) && verifySignature(owner);
    }

    protected byte[] getSignedData() {
        return getSignedData(stamp.toString().getBytes(), data);
    }

    /* owner's key, inode number, then the stamp and the data: the id is the digest of the first two */
    private byte[] getSignedData(byte[] stampBytes, byte[] data) {
        byte[] key = owner.getEncoded();
        return ByteBuffer.allocate(key.length + 12 + stampBytes.length + data.length).put(key).putLong(number)
                .putInt(stampBytes.length).put(stampBytes).put(data).array();
    }

    public String toString() {
        return "Inode " + id + " [" + stamp + "]";
    }
}

package lip6.pastis.block;

/**
 * The version of a mutable block; a newer version has a higher stamp.
 */
public final class BlockStamp implements Comparable<BlockStamp> {

    private final long version;

    /**
     * the lowest stamp, below every stamp that a block carries
     */
    public BlockStamp() {
        this(Long.MIN_VALUE);
    }

    /**
     * @param version version number
     */
    public BlockStamp(long version) {
        this.version = version;
    }

    public int compareTo(BlockStamp other) {
        return Long.compare(version, other.version);
    }

    public String toString() {
        return "v" + version;
    }
}

package lip6.pastis.block;

/**
 * A block of the file system.
 */
public interface Block {

    /**
     * @return the block's id
     */
    public BlockId getBlockId();
}

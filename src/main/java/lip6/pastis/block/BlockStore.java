package lip6.pastis.block;

import lip6.pastis.Callback;

/**
 * Stores and retrieves blocks.
 */
public interface BlockStore {

    /**
     * retrieve a block
     * 
     * @param id its id
     * @param storeMode consistency mode
     * @param referenceStamp stamp of the cached version, or null
     * @param callback receives the block
     */
    public void get(BlockId id, int storeMode, BlockStamp referenceStamp, Callback callback);

    /**
     * store a block
     * 
     * @param block the block
     * @param storeMode update mode
     * @param callback receives the result
     */
    public void put(Block block, int storeMode, Callback callback);

    /**
     * delete a block
     * 
     * @param id its id
     * @param callback receives the result
     */
    public void delete(BlockId id, Callback callback);

    /**
     * tell whether a block is stored
     * 
     * @param id its id
     * @param callback receives the answer
     */
    public void exists(BlockId id, Callback callback);
}

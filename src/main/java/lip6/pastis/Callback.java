package lip6.pastis;

import lip6.pastis.block.BlockId;

/**
 * Receives the answer of an asynchronous block store operation.
 */
public interface Callback {

    /**
     * the operation succeeded
     * 
     * @param result its result
     */
    public void receiveResult(Object result);

    /**
     * the operation failed
     * 
     * @param e the failure
     */
    public void receiveException(Throwable e);

    /**
     * a block was fetched
     * 
     * @param id its id
     * @param retrievedContent the block
     */
    public void fetch(BlockId id, Object retrievedContent);

    /**
     * a block was looked up
     * 
     * @param id its id
     * @param retrievedContent the block, null when the cached one is the latest
     */
    public void lookup(BlockId id, Object retrievedContent);

    /**
     * a block is to be cached
     * 
     * @param id its id
     * @param remoteObject the block
     */
    public void cache(BlockId id, Object remoteObject);

    /**
     * a block was put, or is being put
     * 
     * @param id its id
     * @param remoteObject the result of the put, or the block
     */
    public void put(BlockId id, Object remoteObject);
}

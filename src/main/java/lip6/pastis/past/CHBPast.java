/*
 * Wraps a content-hash block so PAST can store it as immutable content. Before a replica stores
 * it, checkInsert rejects it if anything is already stored under the id or if the block does not
 * verify against that id. getId and the handle both derive the key from the block's own id, so
 * they always report the same key.
 */
package lip6.pastis.past;

import lip6.pastis.block.Block;
import lip6.pastis.block.ContHashBlock;
import lip6.pastis.misc.Trace;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

/**
 * Wrapper for CHB objects, immutable.
 */
public final class CHBPast implements BlockPast {

    /** block to insert */
    private ContHashBlock block;

    /* ***************************************************
     * ************* TRACE MANAGEMENT ********************
     * ********************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(64, "CHBPast." + s);
    }

    /* ****************************************************
     * ************* PUBLIC METHODS *********************
     * ******************************************************** */

    /**
     * constructor, wraps the passed block
     * 
     * @param block cont. hash block
     */
    public CHBPast(ContHashBlock block) {
        this.block = block;
    }

    /**
     * get the block wrapped in this object
     * 
     * @return the block
     */
    public Block getBlock() {
        return this.block;
    }

    /* *******************************************************
     * ***** Implementation of rice foundation classes *****
     * ***************************************************** */

    public PastContent checkInsert(Id id, PastContent existingContent) throws PastException {
        
        // Any existing content is rejected, so a stored CHB is never replaced, even by identical
        // bytes.
        if(existingContent != null) {
            log("checkInsert: attempted to reinsert CHB or two CHB ids collided");
            return null;
        }
        // The id is cast to the Pastry Id type that verify expects; another Id implementation
        // would raise ClassCastException here.
        if(block.verify((rice.pastry.Id) id) == false) {
            log("checkInsert: content hash verification failed");
            return null;
        }

        // Returning this makes the wrapper itself the stored object; null from either check
        // refuses the insert.
        return this;
    }

    public PastContentHandle getHandle(Past past) {
        
        // The local node handle is read once, when the handle is created, and captured for later
        // calls.
        NodeHandle localNode = past.getLocalNodeHandle();        
        return new PastContentHandle() {

            public NodeHandle getNodeHandle() {
                return localNode;
            }

            public Id getId() {
                return CHBPast.this.getId();
            }
        };
    }

    public Id getId() {
        return block.getBlockId().getId();
    }

    /**
     * False tells PAST the content never changes.
     */
    public boolean isMutable() {
        return false;
    }

    /* ***************************************************************
     * **************** TO STRING FOR DUMP *************************
     * *************************************************************** */

    public String toString() {
        return "CHBPast " + block.getBlockId().toString();
    }
}

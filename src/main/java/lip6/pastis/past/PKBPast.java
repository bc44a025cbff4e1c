/*
 * Wraps a signed block as mutable PAST content. checkInsert accepts the block whenever its
 * signature verifies against the target id and ignores whatever is already stored there. InodePast
 * extends this class and adds a stamp comparison. The handle asks PAST for the local node on every
 * call instead of capturing it.
 */
package lip6.pastis.past;

import lip6.pastis.block.Block;
import lip6.pastis.block.SignedBlock;
import lip6.pastis.misc.Trace;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

public class PKBPast implements BlockPast {
    
    private SignedBlock block;

    /* **************************************************************
     * ******************* TRACE MANAGEMENT ***********************
     * ************************************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(64, "PKBPast." + s);
    }

    /* **************************************************************
     * ****************** PUBLIC METHODS **********************
     * ************************************************************** */

    public PKBPast(SignedBlock block) {
        this.block = block;
    }

    public String toString() {
        return "PKBPast " + getId().toString();
    }

    public Block getBlock() {
        return block;
    }

    public PastContent checkInsert(Id id, PastContent existingContent) throws PastException {
        // existingContent is never examined here, so any block that verifies overwrites the stored
        // version.
        if(block.verify((rice.pastry.Id) id) == false) {
            log("checkInsert: signature verification failed on " + block);
            return null;
        }
        // Returning this stores the wrapper itself as the replica.
        return this;
    }

    public PastContentHandle getHandle(final Past past) {

        return new PastContentHandle() {

            public NodeHandle getNodeHandle() {
                // The local node handle is fetched on each call, so the handle reflects past's
                // current local node.
                return past.getLocalNodeHandle();
            }

            public Id getId() {
                return PKBPast.this.getId();
            }
        };
    }

    public Id getId() {
        return block.getBlockId().getId();
    }

    public boolean isMutable() {
        // True lets PAST accept later inserts under the same id.
        return true;
    }
}

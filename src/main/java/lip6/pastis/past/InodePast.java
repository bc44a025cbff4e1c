package lip6.pastis.past;

import lip6.pastis.block.Inode;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.Trace;
import lip6.util.pastry.PastryConfiguration;

import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

public final class InodePast extends PKBPast {

    private static final PastisConfiguration pastisConfiguration = PastisConfiguration.getInstance();
    private static final PastryConfiguration pastryConfiguration = PastryConfiguration.getInstance();

    /* ************************************************************
     * ****************** TRACE MANAGEMENT **********************
     * *********************************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(64, "InodePast." + s);
    }

    /* ******************************************************
     * ************* PUBLIC METHODS *****************
     * ****************************************** */

    /**
     * constructor, wraps the passed inode
     * 
     * @param inode the inode
     */
    public InodePast(Inode inode) {

        super(inode);
    }

    public String toString() {
        return "InodePast-" + getBlock();
    }

    public Id getId() {
        return getBlock().getBlockId().getId();
    }

    public boolean isMutable() {
        return true;
    }

    public PastContentHandle getHandle(Past past) {
        return new InodePastHandle(getId(), ((Inode)getBlock()).getStamp(), past.getLocalNodeHandle());
    }

    /**
     * Checks the signature of the inode and, if an inode is already stored,
     * that the new inode has a newer stamp.
     * 
     * @return this if insert is allowed, null otherwise
     */
    public PastContent checkInsert(Id id, PastContent existingContent) throws PastException {

        Inode input = (Inode) getBlock();

        if(input.verify((rice.pastry.Id) id) == false) {
            log("checkInsert: signature verification failed on " + input);
            return null;
        }
        /*
         * case OK: there is no content in store, or the new inode has a higher
         * counter than the one in store
         */
        else if(existingContent == null || ((existingContent instanceof InodePast) == false)) {
            return this;
        } else if(verifyTimestamps(input, (Inode) ((InodePast) existingContent).getBlock()) == false) {
            log("checkInsert: timestamp verification failed on " + input);
            return null;
        }
        return this;
    }

    private boolean verifyTimestamps(Inode newInode, Inode oldInode) {

        // in simulation with block storage type 0, stamps are not checked
        if(pastryConfiguration.usingSimulation && pastryConfiguration.blockStorageType == 0) {
            return true;
        }
        return newInode.getStamp().compareTo(oldInode.getStamp()) > 0;
    }
}

/*
 * Filters lookup replies so that only inode replicas at least as new as a reference stamp count as
 * valid. PAST consults checkLookup on each handle, and any handle that is not an InodePastHandle
 * is refused outright.
 */
package lip6.pastis.past;

import lip6.pastis.block.BlockStamp;
import lip6.pastis.misc.Trace;
import lip6.util.past.LookupCondition;

import rice.p2p.past.PastContentHandle;

/**
 * Accepts only inode replicas whose stamp is not older than the given stamp.
 */
public final class InodeLookupCheck implements LookupCondition {

    private BlockStamp stamp;

    /* *****************************************************************
     * ********************** TRACE MANAGEMENT ************************
     * **************************************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(32, "InodeLookupCheck." + s);
    }

    /* *******************************************************************
     * ********************** PUBLIC METHODS *****************************
     * ******************************************************************* */

    public InodeLookupCheck(BlockStamp stamp) {
        this.stamp = stamp;
    }

    /* *******************************************************************
     * ********* IMPLEMENTATION OF PAST CLASS HIERARCHY ******************
     * ******************************************************************* */

    public boolean checkLookup(PastContentHandle handle) {

        if(handle instanceof InodePastHandle) {
            // The test uses >= 0, so a replica whose stamp equals the reference passes; only
            // strictly older ones fail.
            boolean ok = ((InodePastHandle) handle).getStamp().compareTo(this.stamp) >= 0;
            if(ok == false) {
                log("checkLookup: replica is not valid, returning false");
            }
            return ok;
        }

        // Handles without a stamp, such as those for CHBs, never pass this check.
        return false;
    }
}

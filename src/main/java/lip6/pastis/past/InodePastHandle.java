/*
 * A content handle that carries an inode's id, its version stamp and the node holding the replica.
 * Callers can compare versions from the handles alone, without fetching the inode. Its natural
 * order is by holder proximity, which is used to choose the nearest replica.
 */
package lip6.pastis.past;

import lip6.pastis.block.BlockStamp;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.PastContentHandle;

public final class InodePastHandle implements PastContentHandle, Comparable {

    private Id id;

    private BlockStamp stamp;

    private NodeHandle handle;

    /* **********************************************************
     * ****************** PUBLIC METHODS ***********************
     * ********************************************************** */

    public InodePastHandle(Id id, BlockStamp stamp, NodeHandle handle) {
        this.id = id;
        this.stamp = stamp;
        this.handle = handle;
    }

    public String toString() {
        return "InodePastHandle " + id + "@" + handle + " [" + stamp + "]";
    }

    public Id getId() {
        return id;
    }

    public BlockStamp getStamp() {
        return stamp;
    }

    public NodeHandle getNodeHandle() {
        return handle;
    }

    /**
     * compare by the proximity of the holder
     * 
     * @param o another InodePastHandle
     * @return negative if this holder is nearer
     */
    public int compareTo(Object o) {
        // A smaller proximity value sorts first. The argument is cast, so comparing with any other
        // handle type throws ClassCastException.
        return Integer.compare(handle.proximity(), ((InodePastHandle) o).handle.proximity());
    }

}

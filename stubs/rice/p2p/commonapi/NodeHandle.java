/*
 * Stand-in (stubs/) for the overlay library's node handle, written from the
 * calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.commonapi;

/**
 * The address of a node of the in-process ring.
 */
public final class NodeHandle {

    private final Id id;
    private final int proximity;

    /**
     * @param id the node's id
     * @param proximity its network distance
     */
    public NodeHandle(Id id, int proximity) {
        this.id = id;
        this.proximity = proximity;
    }

    /**
     * @return the node's id
     */
    public Id getId() {
        return id;
    }

    /**
     * @return the network distance to the node, lower is nearer
     */
    public int proximity() {
        return proximity;
    }

    public String toString() {
        return "[node " + id + "]";
    }
}

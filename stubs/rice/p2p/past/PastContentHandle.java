/*
 * Stand-in (stubs/) for the overlay library's PAST content handle, written from
 * the calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.past;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/**
 * Where a replica of some content is held.
 */
public interface PastContentHandle {

    /**
     * @return the content's id
     */
    public Id getId();

    /**
     * @return the holder
     */
    public NodeHandle getNodeHandle();
}

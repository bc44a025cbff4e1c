/*
 * Stand-in (stubs/) for the overlay library's PAST storage service, written
 * from the calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/**
 * A node's access to the replicated store.
 */
public interface Past {

    /**
     * store content on the replica holders of its id
     * 
     * @param content the content
     * @param command receives a Boolean per holder, true where it was stored
     */
    public void insert(PastContent content, Continuation command);

    /**
     * @param id the id
     * @param command receives the content of the nearest holder, or null
     */
    public void lookup(Id id, Continuation command);

    /**
     * @param id the id
     * @param max size of the answer
     * @param command receives an array of max handles, nearest first, nulls after
     */
    public void lookupHandles(Id id, int max, Continuation command);

    /**
     * @param handle handle of a replica
     * @param command receives the content held by the handle's node
     */
    public void fetch(PastContentHandle handle, Continuation command);

    /**
     * @return this node's handle
     */
    public NodeHandle getLocalNodeHandle();

    /**
     * @return number of replicas beside the first
     */
    public int getReplicationFactor();
}

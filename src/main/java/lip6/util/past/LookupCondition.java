package lip6.util.past;

import rice.p2p.past.PastContentHandle;

/**
 * Tells which replicas a lookup may take.
 */
public interface LookupCondition {

    /**
     * @param handle handle of a replica
     * @return true if the replica may be fetched
     */
    public boolean checkLookup(PastContentHandle handle);
}

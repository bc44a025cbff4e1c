/*
 * Stand-in (stubs/) for the overlay library's PAST replication policy, written
 * from the calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.persistence.Cache;

/**
 * Tells a node how to obtain a replica that it lacks, and what it may insert.
 */
public interface PastPolicy {

    /**
     * obtain the content of an id that this node must hold
     * 
     * @param id the id
     * @param source a node that may hold it
     * @param backupCache this node's backup cache
     * @param past this node
     * @param command receives the content, or null
     */
    public void fetch(Id id, NodeHandle source, Cache backupCache, Past past, Continuation command);

    /**
     * @param content content to insert
     * @return whether it may be inserted
     */
    public boolean allowInsert(PastContent content);

    /**
     * Takes the backup cache, else the nearest replica; allows every insert.
     */
    public static class DefaultPastPolicy implements PastPolicy {

        public void fetch(Id id, NodeHandle source, Cache backupCache, Past past, Continuation command) {
            if(backupCache != null && backupCache.exists(id)) {
                backupCache.getObject(id, command);
            } else {
                past.lookup(id, command);
            }
        }

        public boolean allowInsert(PastContent content) {
            return true;
        }
    }
}

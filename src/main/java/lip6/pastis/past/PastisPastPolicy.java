package lip6.pastis.past;

import lip6.pastis.block.BlockStamp;
import lip6.pastis.misc.Trace;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastPolicy;
import rice.persistence.Cache;

/**
 * Replication policy for PAST used by Pastis.
 * 
 * Calls lookup and lookupHandles simultaneously because we need a copy anyway.
 */

public final class PastisPastPolicy implements PastPolicy {

    private static final int LEAFSET_SIZE = 24;

    private static final int LOOKUP = 0;
    private static final int LOOKUP_HANDLES = 1;
    private static final int PARALLEL_SEARCH = 2;

    private static final DefaultPastPolicy DEFAULT_POLICY = new DefaultPastPolicy();

    /* **********************************************************
     * ****************" TRACE MANAGEMENT **********************
     * ********************************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(32, "BlockStorePast." + s);
    }

    /* ******************************************************
     * ************* PUBLIC METHODS *****************
     * ****************************************** */

    public String toString() {
        return "Pastis'replication policy for Past";
    }

    /**
     * recover an object, from the backup cache if present, otherwise from the
     * peer nodes
     */
    public void fetch(Id id, NodeHandle source, Cache backupCache, Past past, Continuation receiver) {

        log("repl-fetch: fetching id " + id);

        // check if it's in local store
        if(backupCache != null && backupCache.exists(id)) {
            backupCache.getObject(id, new Continuation() {

                public void receiveResult(Object result) {
                    if(result == null) {
                        getLatestUCB(id, past, receiver);
                        return;
                    }
                    log("repl-fetch: id=" + id + " found in backup store, returning");
                    receiver.receiveResult(result);
                }

                public void receiveException(Exception exception) {
                    receiver.receiveException(exception);
                }
            });
            return;
        }
        log("repl-fetch: block " + id + " not found in backup store, querying peer nodes");

        final int replicationFactor = past.getReplicationFactor();

        // use parallel lookup and lookupHandles for recovery of missing replica
        Continuation.MultiContinuation merger = new Continuation.MultiContinuation(receiver, PARALLEL_SEARCH) {

            /*
             * results of lookup: the block, results of lookupHandles: the
             * versioned handles of the replica holders. Fetches the replica
             * with the highest stamp.
             */
            protected Continuation workWork(Object[] inputs) {

                // see if lookup and or lookupHandles returned nothing
                int holdersFound = inputs.length;
                int handlesFoundIndex = 0;
                if(inputs[LOOKUP] == null) {
                    holdersFound--;
                    handlesFoundIndex = 1;
                }
                if(inputs[LOOKUP_HANDLES] == null) {
                    holdersFound--;
                }

                // no one holds the block
                if(holdersFound == 0) {
                    log("repl-fetch: no holder of latest version of CHB: fetch returns null");
                    receiver.receiveResult(null);
                    return null;
                }

                // if one of the servers returned nothing, then we are
                // limited to the values returned from the only server with
                // result
                else if(holdersFound == 1) {
                    log("repl-fetch: fetching latest version of UCB " + id);
                    if(handlesFoundIndex == LOOKUP) {
                        receiver.receiveResult(inputs[LOOKUP]);
                    } else {
                        processLookupHandlesReply(inputs[LOOKUP_HANDLES], id, past, receiver);
                    }
                    return null;
                }

                // decode data
                PastContentHandle[] replicaHolders = (PastContentHandle[]) inputs[LOOKUP_HANDLES];

                // sort handles by stamps
                int bestIndex = -1;
                BlockStamp latestStamp = new BlockStamp(); // initialized to min
                for(int j = 0; j < replicaHolders.length; j++) {

                    if(replicaHolders[j] != null) {

                        // not a versioned handle: take it
                        if(replicaHolders[j] instanceof InodePastHandle == false) {
                            bestIndex = j;
                            break;
                        }
                        InodePastHandle versionHandle = (InodePastHandle) replicaHolders[j];
                        if(versionHandle.getId().equals(id) && versionHandle.getStamp().compareTo(latestStamp) > 0) {
                            bestIndex = j;
                            latestStamp = versionHandle.getStamp();
                        }
                    }
                }

                // no versioned handle of this id: the copy found by lookup is all we have
                if(bestIndex == -1) {
                    receiver.receiveResult(inputs[LOOKUP]);
                    return null;
                }
                log("repl-fetch: fetching latest version of UCB " + id + ": " + bestIndex);
                past.fetch(replicaHolders[bestIndex], new FetchContinuation(PastisPastPolicy.this, past, replicaHolders,
                        bestIndex, receiver));

                // return null to remain in wait state for fetch
                return null;
            }
        };

        log("repl-fetch: calling lookup() on " + id);
        past.lookup(id, merger.getSubContinuation(LOOKUP));

        log("repl-fetch: calling lookupHandles() on " + id);
        past.lookupHandles(id, replicationFactor + 1, merger.getSubContinuation(LOOKUP_HANDLES));
    }

    public boolean allowInsert(PastContent content) {
        return DEFAULT_POLICY.allowInsert(content);
    }

    /*
     * Looks up the handles of the k+1 replica holders, then fetches the
     * replica with the latest version.
     */
    private void getLatestUCB(Id id, Past past, Continuation receiver) {

        final int replicationFactor = past.getReplicationFactor();

        // fetchHandles in all replicas
        Continuation handlesReceiver = new Continuation() {

            public void receiveResult(Object result) {
                processLookupHandlesReply(result, id, past, receiver);
            }

            public void receiveException(Exception exception) {
                receiver.receiveException(exception);
            }
        };

        log("repl-fetch: calling lookupHandles() on " + id);
        past.lookupHandles(id, replicationFactor + 1, handlesReceiver);
    }

    /**
     * Choose the handle with the latest version and fetch from it
     * 
     * @param result result object
     * @param id Id to lookup
     * @param past past
     * @param receiver continuation
     */
    void processLookupHandlesReply(Object result, Id id, Past past, Continuation receiver) {

        PastContentHandle[] replicaHolders = (PastContentHandle[]) result;

        // sort on the fly all results from lookupHandles
        int bestIndex = -1;
        BlockStamp latestStamp = new BlockStamp();
        for(int j = 0; j < replicaHolders.length; j++) {

            if(replicaHolders[j] != null) {

                // not a versioned handle: take it
                if(replicaHolders[j] instanceof InodePastHandle == false) {
                    bestIndex = j;
                    break;
                }
                InodePastHandle versionHandle = (InodePastHandle) replicaHolders[j];
                if(versionHandle.getId().equals(id) && versionHandle.getStamp().compareTo(latestStamp) > 0) {

                    bestIndex = j;
                    latestStamp = versionHandle.getStamp();
                }
            }
        }
        if(bestIndex == -1) {
            log("repl-fetch: no holder of " + id + ": fetch returns null");
            receiver.receiveResult(null);
            return;
        }
        log("repl-fetch: fetching latest version of UCB " + id + ": " + bestIndex);
        past.fetch(replicaHolders[bestIndex], new FetchContinuation(this, past, replicaHolders, bestIndex, receiver));
    }
}

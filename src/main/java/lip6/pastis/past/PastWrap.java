package lip6.pastis.past;

import java.util.HashSet;
import java.util.Set;

import lip6.pastis.Callback;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.Inode;
import lip6.pastis.misc.Trace;
import lip6.util.past.LookupCondition;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

/**
 * Wrapper around past for a PastBlockStore: answers through Callbacks, looks
 * up under a condition, reads every replica, locks inodes for update, and adds
 * the time of each past operation to the store's statistics.
 */
public final class PastWrap {

    /** store that keeps the statistics */
    private PastBlockStore store;
    /** past */
    private Past past;
    /** ids locked for update through this wrapper */
    private Set<Id> locks = new HashSet<Id>();

    /* ****************************************************
     * ************* TRACE MANAGEMENT ********************
     * ****************************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(32, "PastWrap." + s);
    }

    /* ***************************************************
     * ************ PUBLIC METHODS **********************
     * ***************************************************** */

    /**
     * constructor
     * 
     * @param store store that keeps the statistics
     * @param past past
     */
    public PastWrap(PastBlockStore store, Past past) {
        this.store = store;
        this.past = past;
    }

    /**
     * insert a content
     * 
     * @param content the content
     * @param callback receiveResult with the result of the insert
     */
    public void insert(PastContent content, Callback callback) {
        past.insert(content, timed(PastBlockStore.INSERT, content, forward(callback)));
    }

    /**
     * look up a content; with a condition, fetch the first replica that it
     * accepts
     * 
     * @param id id of the content
     * @param condition condition on the replica, or null
     * @param callback receiveResult with the content, or null if none is found
     */
    public void lookup(Id id, final LookupCondition condition, final Callback callback) {

        if(condition == null) {
            past.lookup(id, timed(PastBlockStore.LOOKUP, null, forward(callback)));
            return;
        }
        handles(id, new Continuation() {

            public void receiveResult(Object result) {
                for(PastContentHandle handle : (PastContentHandle[]) result) {
                    if(handle != null && condition.checkLookup(handle)) {
                        fetch(handle, callback);
                        return;
                    }
                }
                log("lookup: no replica accepted");
                callback.receiveResult(null);
            }

            public void receiveException(Exception e) {
                callback.receiveException(e);
            }
        });
    }

    /**
     * look up the handles of the replicas
     * 
     * @param id id of the content
     * @param max number of handles
     * @param callback receiveResult with an array of max handles, nearest first
     */
    public void lookupHandles(Id id, int max, Callback callback) {
        past.lookupHandles(id, max, timed(PastBlockStore.LOOKUPHANDLES, null, forward(callback)));
    }

    /**
     * fetch a replica
     * 
     * @param handle its handle
     * @param callback receiveResult with the content
     */
    public void fetch(PastContentHandle handle, Callback callback) {
        past.fetch(handle, timed(PastBlockStore.FETCH, handle, forward(callback)));
    }

    /**
     * fetch every replica of an inode
     * 
     * @param id id of the inode
     * @param callback receiveResult with the InodePast of the highest stamp,
     *            receiveException if no replica is found
     */
    public void lookupReplicas(Id id, Callback callback) {
        latest(id, forward(callback));
    }

    /**
     * lock an inode for update and read its latest version
     * 
     * @param id id of the inode
     * @param callback lookup with the latest InodePast once locked; put with it
     *            while the inode is locked and not yet released
     */
    public void lock(final Id id, final Callback callback) {

        latest(id, new Continuation() {

            public void receiveResult(Object result) {
                BlockId blockId = new BlockId((rice.pastry.Id) id);
                if(locks.add(id)) {
                    callback.lookup(blockId, result);
                } else {
                    log("lock: " + id + " is locked");
                    callback.put(blockId, result);
                }
            }

            public void receiveException(Exception e) {
                callback.receiveException(e);
            }
        });
    }

    /**
     * insert a new version of a locked inode, then free the lock
     * 
     * @param id id of the inode
     * @param content new version
     * @param callback receiveResult with the result of the insert
     */
    public void release(final Id id, PastContent content, final Callback callback) {

        past.insert(content, timed(PastBlockStore.INSERT, content, new Continuation() {

            public void receiveResult(Object result) {
                locks.remove(id);
                callback.receiveResult(result);
            }

            public void receiveException(Exception e) {
                locks.remove(id);
                callback.receiveException(e);
            }
        }));
    }

    /* **********************************************************************
     * ************** AUXILIARY FUNCTIONS ********************************
     * ********************************************************************* */

    private void handles(Id id, Continuation next) {
        past.lookupHandles(id, past.getReplicationFactor() + 1, timed(PastBlockStore.LOOKUPHANDLES, null, next));
    }

    /* fetches every replica and hands on the one of the highest stamp */
    private void latest(final Id id, final Continuation next) {

        handles(id, new Continuation() {

            public void receiveResult(Object result) {

                PastContentHandle[] handles = (PastContentHandle[]) result;
                Continuation.MultiContinuation replicas = new Continuation.MultiContinuation(next, handles.length) {

                    protected Continuation workWork(Object[] inputs) {
                        InodePast latest = null;
                        for(Object replica : inputs) {
                            if(replica != null && (latest == null || stamp(replica).compareTo(stamp(latest)) > 0)) {
                                latest = (InodePast) replica;
                            }
                        }
                        if(latest == null) {
                            next.receiveException(new PastException("no replica of " + id));
                        } else {
                            next.receiveResult(latest);
                        }
                        return null;
                    }
                };
                for(int j = 0; j < handles.length; j++) {
                    if(handles[j] == null) {
                        replicas.getSubContinuation(j).receiveResult(null);
                    } else {
                        past.fetch(handles[j], timed(PastBlockStore.FETCH, handles[j], replicas.getSubContinuation(j)));
                    }
                }
            }

            public void receiveException(Exception e) {
                next.receiveException(e);
            }
        });
    }

    private static BlockStamp stamp(Object inodePast) {
        return ((Inode) ((InodePast) inodePast).getBlock()).getStamp();
    }

    /* adds the time of a past operation to the store's statistics, then hands on its answer */
    private Continuation timed(final int method, final Object request, final Continuation next) {

        final long start = LocalNode.getClock().millis();
        return new Continuation() {

            public void receiveResult(Object result) {
                store.addStats(method, request == null ? result : request, LocalNode.getClock().millis() - start);
                next.receiveResult(result);
            }

            public void receiveException(Exception e) {
                store.addStats(method, request, LocalNode.getClock().millis() - start);
                next.receiveException(e);
            }
        };
    }

    private static Continuation forward(final Callback callback) {

        return new Continuation() {

            public void receiveResult(Object result) {
                callback.receiveResult(result);
            }

            public void receiveException(Exception e) {
                callback.receiveException(e);
            }
        };
    }
}

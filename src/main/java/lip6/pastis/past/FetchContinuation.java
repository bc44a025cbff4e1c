package lip6.pastis.past;

import lip6.pastis.misc.Trace;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContentHandle;

/**
 * Receives a replica fetched for PastisPastPolicy; when the fetch fails or
 * gives nothing, fetches from the next best holder.
 */
public final class FetchContinuation implements Continuation {

    private PastisPastPolicy policy;
    private Past past;
    private PastContentHandle[] handles;
    private int index;
    private Continuation receiver;

    /* *****************************************************************
     * ********************** TRACE MANAGEMENT ************************
     * **************************************************************** */

    private static final boolean traceEnabled = true;
    private void log(String s) {
        Trace.i(32, "FetchContinuation." + s);
    }

    /* *******************************************************************
     * ********************** PUBLIC METHODS *****************************
     * ******************************************************************* */

    /**
     * constructor
     * 
     * @param policy policy that chooses the holder
     * @param past past
     * @param handles handles of the replica holders
     * @param index index of the holder fetched from
     * @param receiver receives the replica, or null when no holder is left
     */
    public FetchContinuation(PastisPastPolicy policy, Past past, PastContentHandle[] handles, int index,
            Continuation receiver) {
        this.policy = policy;
        this.past = past;
        this.handles = handles;
        this.index = index;
        this.receiver = receiver;
    }

    public void receiveResult(Object result) {
        if(result == null) {
            fetchNext();
        } else {
            receiver.receiveResult(result);
        }
    }

    public void receiveException(Exception exception) {
        log("receiveException: " + exception);
        fetchNext();
    }

    /* leaves the holder out and fetches from the next best one */
    private void fetchNext() {

        Id id = handles[index].getId();
        handles[index] = null;
        log("fetchNext: " + id + " not fetched, trying the next holder");
        policy.processLookupHandlesReply(handles, id, past, receiver);
    }
}

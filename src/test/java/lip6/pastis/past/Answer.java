/*
 * Records the last answer from a block store or from past as a kind string plus its value. Tests
 * read the answer right after the call returns. Every answer method overwrites the previous one.
 */
package lip6.pastis.past;

import lip6.pastis.Callback;
import lip6.pastis.block.BlockId;

import rice.Continuation;

/**
 * Keeps the last answer that a block store or past gave: its kind and its
 * value.
 */
final class Answer implements Callback, Continuation {

    /**
     * The name of the method that answered last, such as "result", "lookup" or "put"; null until
     * something answers.
     */
    String kind;
    Object value;

    private void set(String kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public void receiveResult(Object result) {
        set("result", result);
    }

    /**
     * Two overloads are needed: Callback declares receiveException with Throwable, and
     * Continuation declares it with Exception.
     */
    public void receiveException(Throwable e) {
        set("exception", e);
    }

    public void receiveException(Exception e) {
        set("exception", e);
    }

    public void fetch(BlockId id, Object retrievedContent) {
        set("fetch", retrievedContent);
    }

    public void lookup(BlockId id, Object retrievedContent) {
        set("lookup", retrievedContent);
    }

    public void cache(BlockId id, Object remoteObject) {
        set("cache", remoteObject);
    }

    public void put(BlockId id, Object remoteObject) {
        set("put", remoteObject);
    }
}

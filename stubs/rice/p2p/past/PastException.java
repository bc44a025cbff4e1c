/*
 * Stand-in (stubs/) for the overlay library's PAST exception, written from the
 * calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.past;

/**
 * A failed PAST operation.
 */
public class PastException extends Exception {

    /**
     * @param message what failed
     */
    public PastException(String message) {
        super(message);
    }
}

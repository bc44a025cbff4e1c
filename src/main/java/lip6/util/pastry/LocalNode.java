package lip6.util.pastry;

import java.time.Clock;

/**
 * The local node of the overlay.
 */
public final class LocalNode {

    private LocalNode() {
    }

    /**
     * @return the clock of the local node
     */
    public static Clock getClock() {
        return Clock.systemUTC();
    }
}

package lip6.util.pastry;

/**
 * Settings of the overlay, one instance per process.
 */
public final class PastryConfiguration {

    private static final PastryConfiguration instance = new PastryConfiguration();

    /** the overlay is simulated */
    public boolean usingSimulation = false;
    /** how blocks are stored in simulation; with 0, inode stamps are not compared */
    public int blockStorageType = 0;

    /**
     * @return the settings of this process
     */
    public static PastryConfiguration getInstance() {
        return instance;
    }
}

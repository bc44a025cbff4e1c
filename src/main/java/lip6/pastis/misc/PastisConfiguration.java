package lip6.pastis.misc;

/**
 * Settings of Pastis, one instance per process.
 */
public final class PastisConfiguration {

    private static final PastisConfiguration instance = new PastisConfiguration();

    /** cache the node handles of inodes */
    public boolean useHandlesCaching = false;
    /** size of the inode handle cache, 0 for none */
    public int inodeHandleCacheSize = 0;
    /** how the latest version of a mutable block is read: 2 fetches every replica, else the handles are looked up first */
    public int fetchMutableBlockMethod = 1;

    /**
     * @return the settings of this process
     */
    public static PastisConfiguration getInstance() {
        return instance;
    }
}

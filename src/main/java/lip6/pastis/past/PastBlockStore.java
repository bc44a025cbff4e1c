/*
 * Implements the block store on top of PAST through PastWrap. get chooses, by mode, among a plain
 * lookup (optionally filtered by stamp), a search that gathers handles and then fetches a newer
 * inode version, a direct replica lookup, or a lock-based fetch. put signs signed blocks, wraps
 * them as CHBPast or InodePast, and inserts or releases them. Each asynchronous path builds an
 * anonymous Callback that unwraps the PAST content into its Block before passing it to the
 * caller's callback. addStats keeps per-phase timing samples split between CHB and PKB and records
 * inserted ids; resetStats folds current samples into cumulated ones.
 */
package lip6.pastis.past;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;

import lip6.pastis.Callback;
import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.ContHashBlock;
import lip6.pastis.block.Inode;
import lip6.pastis.block.SignedBlock;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.Trace;
import lip6.pastis.sec.SecurityController;
import lip6.util.LRUList;
import lip6.util.Sample;
import lip6.util.pastry.LocalNode;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

public final class PastBlockStore implements BlockStore {
    
    /** request in regular mode */
    public static final int REGULAR = 0;
    /** request in fast mode */
    public static final int FAST = 1;
    /** request in direct mode */
    public static final int DIRECT = 2;
    
    /**
     * Indexed by get's storeMode only to build the log line. A mode outside 0..3 fails on this
     * index before the switch default is reached.
     */
    private static final String[] GET_MODE = new String[] {
        "FIRST",
        "LATER",
        "LATEST",
        "LOCK"
    };
    /**
     * Indexed by put's storeMode for logging; valid modes are 0 and 1.
     */
    private static final String[] PUT_MODE = new String[] {
        "REGULAR",
        "RELEASE"
    };

    //blocks
    private static final int PKB = 0;
    /**
     * CHB and PKB are the last index of stats; BLOCKS sets that dimension's size.
     */
    private static final int CHB = 1;
    private static final int BLOCKS = 2;
    private static final String[] BLOCK_STRINGS = new String[] {
        "PKB",
        "CHB",
    };
    //phases
    static final int INSERT = 0;
    /**
     * The phase constants are package-visible so that callers of addStats can name the phase;
     * METHODS sizes the middle stats dimension.
     */
    static final int LOOKUP = 1;
    static final int LOOKUPHANDLES = 2;
    static final int FETCH = 3;
    private static final int METHODS = 4;
    private static final String[] METHOD_STRINGS = new String[] {
        "Insert",
        "Lookup",
        "LookupHandles",
        "Fetch"
    };
    
    private static final String[] STATS_STRINGS = new String[] {
        "current",
        "cumulated"
    };

    /**
     * Output format handed to every Sample in stats.
     */
    private static final String STATS_FORMAT = "tot=%c, min=%mms, avg=%ams, max=%Mms, stdev=%d";
    
    /**
     * Delegates to the element's own compareTo and clamps the result to -1, 0 or 1. For
     * InodePastHandle, that compareTo orders by holder proximity.
     */
    private static final Comparator PROXIMITY_COMPARATOR = new Comparator() {

        public int compare(Object o1, Object o2) {
            int delta = ((Comparable) o1).compareTo(o2);
            if (delta == 0) {
                return 0;
            } else {
                return delta > 0 ? 1 : -1;
            }
        }
    };

    private static final Comparator VERSION_COMPARATOR = new Comparator() {

        public int compare(Object o1, Object o2) {
            return -((BlockStamp) o1).compareTo((BlockStamp) o2);
        }
    };

    private static final PastisConfiguration configuration = PastisConfiguration.getInstance();

    /** wrapper around past */
    private PastWrap pastWrap;
    /** security controller, use to sign and verify blocks */
    private SecurityController securityController;
    /** replication factor of past */
    private int replicationFactor;

    // cache of node handles
    private LRUList<Id, NodeHandleSet> handleCache;

    /**
     * The TreeSet keeps one sorted entry per PKB id, while the list keeps CHB ids in insertion
     * order, including repeats.
     */
    private TreeSet<Id> PKBIds; // PKB Ids seen in last partition
    private LinkedList<Id> CHBIds; // CHB Ids seen in last partition

    /** statistics on operations: [current,cum][phase][PKB/CHB] */
    private Sample[][][] stats;

    /* ****************************************************
     * ************* TRACE MANAGEMENT ********************
     * ****************************************************** */

    private static final boolean traceEnabled = true;
    private static void log(String s) {
        Trace.i(32, "PastBlockStore." + s);
    }

    /* ***************************************************
     * ************ PUBLIC METHODS **********************
     * ***************************************************** */

    /**
     * constructor
     * 
     * @param past blocks
     * @param securityController security controller
     */
    public PastBlockStore(Past past, SecurityController securityController) {

        log("PastBlockStore: " + past);

        pastWrap = new PastWrap(this, past);
        this.securityController = securityController;
        // Read once. Handle searches ask for replicationFactor + 1 handles.
        replicationFactor = past.getReplicationFactor();

        // The cache is built only when caching is enabled and the size is nonzero; otherwise the
        // field stays null.
        if(configuration.useHandlesCaching && configuration.inodeHandleCacheSize != 0) {
            handleCache = new LRUList<Id, NodeHandleSet>(configuration.inodeHandleCacheSize, LocalNode.getClock());
        }

        // Layout is stats[t][phase][type], where t 0 is current and 1 is cumulated. Every cell
        // gets its own Sample, so no two cells share data.
        stats = new Sample[2][METHODS][BLOCKS]; // current and cumulated
        for(int t = 0; t < 2; t++) {
            for(int p = 0; p < METHODS; p++) {
                for(int b = 0; b < BLOCKS; b++) {
                    stats[t][p][b] = new Sample(STATS_FORMAT);
                }
            }
        }

        PKBIds = new TreeSet<Id>();
        CHBIds = new LinkedList<Id>();
    }

    public void get(BlockId id, int storeMode, BlockStamp referenceStamp, Callback callback) {

        log("get: id=" + id + ", name=" + Inode.getInodeDebugName(id) + ", mode=" + GET_MODE[storeMode] + ", stamp="
                + referenceStamp);

        // REGULAR takes the first replica found, with no version check.
        switch(storeMode) {
            case REGULAR:
                getFirstBlock(id, null, callback);
                break;
            case FAST:
                // FAST with a stamp accepts the first replica not older than it. With no stamp, it
                // falls back to the full search for the newest version.
                if(referenceStamp != null) {
                    getFirstBlock(id, referenceStamp, callback);
                } else {
                    getLatestBlock(id, null, callback);
                }
                break;
            case DIRECT:
                // DIRECT passes referenceStamp as the cached stamp, so only strictly newer
                // versions are fetched.
                getLatestBlock(id, referenceStamp, callback);
                break;
            // Mode 3 fetches the inode under a lock.
            case 3:
                getAndLockBlock(id, referenceStamp, callback);
                break;
            default:
                throw new RuntimeException("unknown get mode");
        }
    }

    public void put(Block block, int storeMode, Callback callback) {

        log("put: block=" + block + ", mode=" + PUT_MODE[storeMode]);

        // Signing must precede wrapping and insertion, because PKBPast and InodePast reject any
        // replica whose signature does not verify.
        if(block instanceof SignedBlock) {
            ((SignedBlock) block).sign(securityController);
        }

        switch(storeMode) {
            case REGULAR:
                putRegular(block, callback);
                break;
            case 1:
                putAndReleaseBlock(block, callback);
                break;
            default:
                throw new RuntimeException("unknown put mode");
        }
    }

    public void delete(BlockId id, Callback callback) {
        assert false : "not implemented";
    }

    public void exists(BlockId id, Callback callback) {
        assert false : "not implemented";
    }

    /* ********************************************************************
     * ******************** GET OPERATIONS *******************************
     * ******************************************************************* */

    private void getFirstBlock(final BlockId id, BlockStamp stamp, final Callback callback) {

        log("getFirstBlock: id=" + id + ", stamp=" + stamp);

        // With a null check, PAST accepts any replica. With a stamp, InodeLookupCheck rejects
        // replicas older than that stamp.
        final InodeLookupCheck check = stamp == null ? null : new InodeLookupCheck(stamp);

        // look up the block in past
        Callback lookupCallback = new Callback() {

            public void receiveResult(Object result) {

                // A null result becomes a PastException naming the id, so the caller never
                // receives a lookup event carrying null from this path.
                if(result == null) {
                    callback.receiveException(new PastException("unable to retrieve block: " + id));
                } else {
                    // The PAST wrapper is stripped, and the caller gets the Block itself.
                    callback.lookup(id, ((BlockPast) result).getBlock());
                }
            }

            public void receiveException(Throwable e) {
                callback.receiveException(e);
            }

            public void fetch(BlockId id, Object retrievedContent) {
                assert false : "not applicable";
            }

            public void lookup(BlockId id, Object retrievedContent) {
                assert false : "not applicable";
            }

            public void cache(BlockId id, Object remoteObject) {
                assert false : "not applicable";
            }

            public void put(BlockId id, Object remoteObject) {
                assert false : "not applicable";
            }
        };
        pastWrap.lookup(id.getId(), check, lookupCallback);
    }

    private void getLatestBlock(final BlockId id, final BlockStamp cachedStamp, final Callback callback) {

        log("getLatestBlock: id=" + id + ", cached=" + cachedStamp);

        // Used only on the direct path. getLatestBlockDirect reports through lookup, so
        // receiveResult is not expected. Fetch events are passed on as cache events.
        final Callback fallback = new Callback() {

            public void receiveException(Throwable e) {
                callback.receiveException(e);
            }

            public void receiveResult(Object result) {
                assert false : "never called";
            }

            public void fetch(BlockId id, Object retrievedContent) {
                callback.cache(id, ((InodePast) retrievedContent).getBlock());
            }

            public void lookup(BlockId id, Object retrievedContent) {
                callback.lookup(id, ((InodePast) retrievedContent).getBlock());
            }

            public void cache(BlockId id, Object remoteObject) {
                // not exposed at this level
                log("getLatestBlock.cache()");
                assert false : "not applicable";

            }

            public void put(BlockId id, Object remoteObject) {
                // not exposed at this level
                log("getLatestBlock.put()");
                assert false : "not applicable";
            }
        };

        // direct fetch of the replicas
        if(configuration.fetchMutableBlockMethod == 2) {
            getLatestBlockDirect(id, fallback);
            return;
        }

        // sort fetched handles and call fetch on the first one
        Callback fetchHandlesCallback = new Callback() {

            public void receiveException(Throwable e) {
                callback.receiveException(e);
            }

            public void receiveResult(Object result) {

                PastContentHandle[] unsortedHandles = (PastContentHandle[]) result;
                // The capacity matches the replicationFactor + 1 handles requested below.
                ArrayList sortedHandles = new ArrayList(replicationFactor + 1);
                StringBuffer msg = new StringBuffer();

                msg.append("getLatestBlock: id=" + id + ", cached=" + cachedStamp + ", ");
                for(int j = 0; j < unsortedHandles.length; j++) {
                    PastContentHandle handle = unsortedHandles[j];
                    // The scan stops at the first null, so any handles after a null slot are
                    // ignored.
                    if(handle == null) {
                        break;
                    } else if(cachedStamp == null
                            || ((InodePastHandle) handle).getStamp().compareTo(cachedStamp) > 0) {
                        sortedHandles.add(handle);
                    }
                    // Every scanned stamp is logged, whether kept or not.
                    msg.append(((InodePastHandle) handle).getStamp() + " ");
                }
                log(msg.toString());

                // An empty list ends the search without a fetch. lookup(id, null) tells the caller
                // its cached copy is still the latest.
                if(sortedHandles.size() == 0) {
                    log("getLatestBlock: no new version");
                    // the cached version is the latest one
                    callback.lookup(id, null);
                    return;
                }

                // The nearest holder among the newer replicas is chosen, not the newest stamp. If
                // two newer versions exist, the nearer holder's copy is fetched even when it is
                // the older of the two.
                Collections.sort(sortedHandles, PROXIMITY_COMPARATOR);
                log("getLatestBlock: fetching block from handle: " + sortedHandles.get(0));

                pastWrap.fetch((PastContentHandle) sortedHandles.get(0), new Callback() {

                    public void receiveException(Throwable e) {
                        callback.receiveException(e);
                    }

                    public void receiveResult(Object result) {
                        // The fetched content is an InodePast, unwrapped to the inode before it is
                        // passed on.
                        callback.lookup(id, ((InodePast) result).getBlock());
                    }

                    public void fetch(BlockId id, Object remoteObject) {
                        // not exposed at this level
                        assert false : "not implemented";
                    }

                    public void lookup(BlockId id, Object remoteObject) {
                        // not exposed at this level
                        assert false : "not implemented";
                    }

                    public void cache(BlockId id, Object remoteObject) {
                        // not exposed at this level
                        log("getLatestBlock.cache()");
                        assert false : "not implemented";

                    }

                    public void put(BlockId id, Object remoteObject) {
                        // not exposed at this level
                        log("getLatestBlock.put()");
                        assert false : "not implemented";
                    }
                });
            }

            public void fetch(BlockId id, Object retrievedContent) {
                // not exposed at this level
                assert false : "not implemented";
            }

            public void lookup(BlockId id, Object retrievedContent) {
                // not exposed at this level
                log("getLatestBlock.lookup()");
                assert false : "not implemented";
            }

            public void cache(BlockId id, Object remoteObject) {
                // not exposed at this level
                log("getLatestBlock.cache()");
                assert false : "not implemented";

            }

            public void put(BlockId id, Object remoteObject) {
                // not exposed at this level
                log("getLatestBlock.put()");
                assert false : "not implemented";
            }

        };
        // try to lookupHandles in all replicas
        pastWrap.lookupHandles(id.getId(), replicationFactor + 1, fetchHandlesCallback);
    }

    private void getAndLockBlock(final BlockId id, final BlockStamp cachedStamp, final Callback callback) {

        log("getAndLockBlock: id=" + id);

        // called once lock has been acquired
        final Callback lockedCallback = new Callback() {

            public void receiveResult(Object result) {

                assert false;
            }

            public void receiveException(Throwable e) {

                callback.receiveException(e);
            }

            public void fetch(BlockId id, Object retrievedContent) {

                assert false;
            }

            public void lookup(BlockId id, Object retrievedContent) {

                callback.lookup(id, ((InodePast) retrievedContent).getBlock());
            }

            public void cache(BlockId id, Object remoteObject) {

                callback.cache(id, ((InodePast) remoteObject).getBlock());
            }

            public void put(BlockId id, Object remoteObject) {

                callback.put(id, ((InodePast) remoteObject).getBlock());
            }
        };

        // called once block has been locked and retrieved
        final Callback lockCallback = new Callback() {

            public void receiveResult(Object result) {

                assert false;
            }

            public void receiveException(Throwable e) {

                callback.receiveException(e);
            }

            public void fetch(BlockId id, Object retrievedContent) {

                assert false;
            }

            public void lookup(BlockId id, Object retrievedContent) {

                callback.lookup(id, ((InodePast) retrievedContent).getBlock());
            }

            public void cache(BlockId id, Object remoteObject) {

                callback.cache(id, ((InodePast) remoteObject).getBlock());
            }

            public void put(BlockId id, Object remoteObject) {

                log("getAndLockBlock: block is in put state");
                pastWrap.lock(id.getId(), lockedCallback);
            }
        };

        // Starts the lock sequence; lockCallback may issue one further lock call.
        pastWrap.lock(id.getId(), lockCallback);
    }

    private void getLatestBlockDirect(final BlockId id, final Callback callback) {
        log("getLatestBlockDirect: id=" + id);
        // The replica result is forwarded as a lookup event, not through receiveResult, so the
        // fallback's unwrapping applies to it.
        pastWrap.lookupReplicas(id.getId(), new Callback() {

            public void receiveResult(Object result) {
                callback.lookup(id, result);
            }

            public void receiveException(Throwable e) {
                callback.receiveException(e);
            }

            public void fetch(BlockId id, Object retrievedContent) {
                assert false : "not applicable";
            }

            public void lookup(BlockId id, Object retrievedContent) {
                assert false : "not applicable";
            }

            public void cache(BlockId id, Object remoteObject) {
                assert false : "not applicable";
            }

            public void put(BlockId id, Object remoteObject) {
                assert false : "not applicable";
            }
        });
    }

    /* **********************************************************************
     * ******************* PUT OPERATIONS *********************************
     * ********************************************************************* */

    private void putRegular(final Block block, final Callback callback) {

        log("putRegular: block=" + block);

        // wrapBlock throws for unsupported block types before any insert is attempted.
        pastWrap.insert(wrapBlock(block), new Callback() {

            public void receiveResult(Object result) {
                // The insert result is reported as a put event under the block's own id.
                callback.put(block.getBlockId(), result);
            }

            public void receiveException(Throwable e) {
                log("putRegular.receiveException: " + e);
                // The stack trace is printed before the exception goes to the caller.
                e.printStackTrace();
                callback.receiveException(e);
            }

            public void fetch(BlockId id, Object retrievedContent) {
                assert false : "invalid update mode ?";
            }

            public void lookup(BlockId id, Object retrievedContent) {
                assert false : "invalid update mode ?";
            }

            public void cache(BlockId id, Object remoteObject) {
                assert false : "invalid update mode ?";
            }

            public void put(BlockId id, Object remoteObject) {
                assert false : "invalid update mode ?";
            }
        });
    }

    private void putAndReleaseBlock(final Block block, final Callback callback) {

        log("putAndReleaseBlock: block=" + block);

        // The release is keyed by the block's own id and carries the freshly wrapped content.
        pastWrap.release(block.getBlockId().getId(), wrapBlock(block), new Callback() {

            public void receiveResult(Object result) {
                callback.put(block.getBlockId(), result);
            }

            public void receiveException(Throwable e) {

                log("putAndReleaseBlock.receiveException: " + e);
                e.printStackTrace();
                callback.receiveException(e);
            }

            public void fetch(BlockId id, Object retrievedContent) {
                assert false : "invalid update mode ?";
            }

            public void lookup(BlockId id, Object retrievedContent) {
                assert false : "invalid update mode ?";
            }

            public void cache(BlockId id, Object remoteObject) {
                assert false : "invalid update mode ?";
            }

            public void put(BlockId id, Object remoteObject) {
                assert false : "invalid update mode ?";
            }
        });
    }

    /* **********************************************************************
     * ************** AUXILIARY FUNCTIONS ********************************
     * ********************************************************************* */

    private PastContent wrapBlock(Block block) {

        // CHBs map to CHBPast and inodes to InodePast. Any other type throws, including a signed
        // block that is not an inode, which put will already have signed.
        if(block instanceof ContHashBlock) {
            return new CHBPast((ContHashBlock) block);
        } else if(block instanceof Inode) {
            return new InodePast((Inode) block);
        } else {
            throw new RuntimeException("unsupported block type");
        }
    }

    /* ***********************************************************************
     * *************** STATISTICS COLLECTION ********************************
     * ********************************************************************** */

    public void printStats() {
        // Prints the current-partition samples (index 0).
        printStats(0);
    }

    /**
     * print the statistics of past operations per method and block type
     * 
     * @param t index [0:current, 1:cum]
     */
    public void printStats(int t) {

        // t must be 0 or 1; other values fail on the array index.
        Trace.p("Past statistics - " + STATS_STRINGS[t]);
        for(int p = 0; p < METHODS; p++) {
            Trace.p(" " + METHOD_STRINGS[p]);
            Trace.p("  " + BLOCK_STRINGS[PKB] + ": " + stats[t][p][PKB]);
            Trace.p("  " + BLOCK_STRINGS[CHB] + ": " + stats[t][p][CHB]);
        }
    }

    /**
     * reset statistics for current partition; merged into history
     */
    public void resetStats() {

        // Current samples are merged into the cumulated ones first, so the reset below loses
        // nothing from history.
        cumulStats();

        for(int phase = 0; phase < METHODS; phase++) {
            stats[0][phase][PKB].reset();
            stats[0][phase][CHB].reset();
        }
    }

    private void cumulStats() {

        for(int phase = 0; phase < METHODS; phase++) {

            // merge data
            Sample current = stats[0][phase][PKB];
            // The current sample is added into the cumulated one and then cleared.
            stats[1][phase][PKB].add(current);
            current.reset();

            current = stats[0][phase][CHB];
            stats[1][phase][CHB].add(current);
            current.reset();
        }
    }

    /**
     * add the time that a past operation took to the current statistics
     * 
     * @param method INSERT, LOOKUP, LOOKUPHANDLES or FETCH
     * @param content the content, handle or handles that it dealt with, or null
     * @param time time it took, in ms
     */
    void addStats(int method, Object content, long time) {

        // A handle array is classified by its first element.
        if(content instanceof PastContentHandle[]) {
            content = ((PastContentHandle[]) content)[0];
        }
        // Content counts as CHB if it is a CHBPast or an anonymous class declared inside CHBPast,
        // such as its handle. PKBPast handles, InodePast, InodePastHandle and null all count as
        // PKB.
        boolean chb = content instanceof CHBPast || (content != null && content.getClass().getEnclosingClass() == CHBPast.class);
        stats[0][method][chb ? CHB : PKB].add(time);
        // For INSERT, the content must be a non-null PastContent; its id is recorded in the
        // matching collection.
        if(method == INSERT) {
            (chb ? CHBIds : PKBIds).add(((PastContent) content).getId());
        }
    }

    /**
     * accessor to PKB blocks seen so far
     * 
     * @return PKB blocks seen
     */
    public Collection<Id> getPKBIds() {
        // Returns the live set, so later inserts show through the returned collection.
        return PKBIds;
    }

    /**
     * accessor to CHB blocks seen so far
     * 
     * @return CHB blocks seen
     */
    public Collection<Id> getCHBIds() {
        // Returns the live list, not a copy.
        return CHBIds;
    }
}

/*
 * Tests PastBlockStore over a five-node PAST ring, replication two, with PastisPastPolicy on each
 * node. The tests cover storing and reading content-hash blocks and inodes, rejection of corrupt,
 * older or foreign blocks, and reads in each store mode against a replica left stale. They also
 * check locking on repeated gets and the per-method, per-block-type statistics. Answers are
 * captured in an Answer and checked by kind and value.
 */
package lip6.pastis.past;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.ContHashBlock;
import lip6.pastis.block.Inode;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.sec.SecurityController;
import lip6.util.pastry.PastryConfiguration;

import rice.p2p.past.PastRing;

public class PastBlockStoreTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own ring, key pair
     * and store.
     */
    private final PastRing ring = new PastRing(5, 2, PastisPastPolicy::new);
    private final SecurityController user = new SecurityController();
    private final PastBlockStore store = new PastBlockStore(ring.node(0), user);

    /**
     * The configuration objects are single per process, so the two settings that tests change are
     * put back to keep them from leaking into later tests.
     */
    @After
    public void restoreConfiguration() {
        PastisConfiguration.getInstance().fetchMutableBlockMethod = 1;
        PastryConfiguration.getInstance().usingSimulation = false;
    }

    private Answer put(Block block, int mode) {
        Answer answer = new Answer();
        store.put(block, mode, answer);
        return answer;
    }

    private Answer get(BlockId id, int mode, BlockStamp stamp) {
        Answer answer = new Answer();
        store.get(id, mode, stamp, answer);
        return answer;
    }

    /**
     * The inode number is fixed at 7, so every version has the same id and the versions differ
     * only in stamp and data.
     */
    private Inode inode(long version) {
        return new Inode(user.getPublicKey(), 7, new BlockStamp(version), ("version " + version).getBytes());
    }

    private static String stamp(Answer answer) {
        return answer.kind + " " + ((Inode) answer.value).getStamp();
    }

    /**
     * A put answers with one Boolean per holder; the block counts as stored if at least one holder
     * accepted it.
     */
    private static boolean stored(Answer put) {
        return Arrays.asList((Boolean[]) put.value).contains(true);
    }

    @Test
    public void chbIsStoredOnceAndReadBack() {
        ContHashBlock chb = new ContHashBlock("data".getBytes());
        assertTrue(stored(put(chb, PastBlockStore.REGULAR)));
        Answer got = get(chb.getBlockId(), PastBlockStore.REGULAR, null);
        assertEquals("lookup", got.kind);
        assertArrayEquals("data".getBytes(), ((ContHashBlock) got.value).getData());

        // The second put of an identical block is expected to answer through put rather than
        // receiveResult.
        assertEquals("put", put(chb, PastBlockStore.REGULAR).kind);
        assertEquals(false, stored(put(chb, PastBlockStore.REGULAR)));
        ContHashBlock corrupt = new ContHashBlock("other".getBytes());
        // The data array is shared with the block, so the id stays that of "other" while the data
        // no longer hashes to it.
        corrupt.getData()[0] = 'O';
        assertEquals(false, stored(put(corrupt, PastBlockStore.REGULAR)));
    }

    @Test
    public void inodeIsSignedAndOnlyNewerStampsReplaceIt() throws Exception {
        assertTrue(stored(put(inode(1), PastBlockStore.REGULAR)));
        assertEquals("lookup v1", stamp(get(inode(1).getBlockId(), PastBlockStore.REGULAR, null)));
        assertTrue(stored(put(inode(2), PastBlockStore.REGULAR)));
        assertEquals("lookup v2", stamp(get(inode(1).getBlockId(), PastBlockStore.REGULAR, null)));

        // Stamp 1 is older than the stored stamp 2, so no holder is expected to accept it.
        assertEquals(false, stored(put(inode(1), PastBlockStore.REGULAR)));
        Inode foreign = new Inode(new SecurityController().getPublicKey(), 7, new BlockStamp(1), new byte[0]);
        assertEquals(false, stored(put(foreign, PastBlockStore.REGULAR)));
        // A foreign owner's key yields a different id, and checking it for insert with no existing
        // replica is expected to give null.
        assertNull(new PKBPast(foreign).checkInsert(foreign.getBlockId().getId(), null));

        // In simulation, with blockStorageType at its default 0, the configuration says inode
        // stamps are not compared, so the older v1 is accepted again.
        PastryConfiguration.getInstance().usingSimulation = true;
        assertTrue(stored(put(inode(1), PastBlockStore.REGULAR)));
    }

    @Test
    public void idThatNobodyStoredFails() {
        BlockId unknown = new ContHashBlock("unknown".getBytes()).getBlockId();
        assertEquals("exception", get(unknown, PastBlockStore.REGULAR, null).kind);
        assertEquals("exception", get(unknown, 3, null).kind);
        PastisConfiguration.getInstance().fetchMutableBlockMethod = 2;
        assertEquals("exception", get(unknown, PastBlockStore.DIRECT, null).kind);
    }

    /* v1 then v2 stored, one holder still holds v1: returns that holder */
    private int staleReplica() {
        put(inode(1), PastBlockStore.REGULAR);
        int stale = ring.nearest(inode(1).getBlockId().getId())[1];
        ring.setOnline(stale, false);
        put(inode(2), PastBlockStore.REGULAR);
        ring.setOnline(stale, true);
        return stale;
    }

    @Test
    public void fastReadsAReplicaNotOlderThanTheStamp() {
        staleReplica();
        BlockId id = inode(1).getBlockId();
        assertEquals("lookup v2", stamp(get(id, PastBlockStore.FAST, new BlockStamp(2))));
        // No replica carries stamp 3 or above, so a FAST read with that reference fails.
        assertEquals("exception", get(id, PastBlockStore.FAST, new BlockStamp(3)).kind);
    }

    @Test
    public void directReadsTheNearestNewerReplica() {
        int stale = staleReplica();
        BlockId id = inode(1).getBlockId();
        assertEquals("lookup v2", stamp(get(id, PastBlockStore.DIRECT, new BlockStamp(1))));
        Answer latest = get(id, PastBlockStore.DIRECT, new BlockStamp(2));
        // A reference stamp equal to the latest one answers lookup with null, which Callback
        // documents as meaning the cached version is current.
        assertEquals("lookup null", latest.kind + " " + latest.value);

        // The expected version depends on whether the lowest-numbered holder is the stale one.
        int nearest = Arrays.stream(ring.nearest(id.getId())).min().getAsInt();
        String expected = nearest == stale ? "lookup v1" : "lookup v2";
        assertEquals(expected, stamp(get(id, PastBlockStore.DIRECT, null)));
        assertEquals(expected, stamp(get(id, PastBlockStore.FAST, null)));

        // Method 2 fetches every replica, so the stale v1 cannot win and v2 is returned.
        PastisConfiguration.getInstance().fetchMutableBlockMethod = 2;
        assertEquals("lookup v2", stamp(get(id, PastBlockStore.DIRECT, null)));
    }

    @Test
    public void lockOrdersUpdates() {
        staleReplica();
        BlockId id = inode(1).getBlockId();
        assertEquals("lookup v2", stamp(get(id, 3, null)));
        // The second get in mode 3 is expected to answer put instead of lookup; after the put in
        // mode 1, the same get answers lookup with v3 again.
        assertEquals("put v2", stamp(get(id, 3, null)));
        assertTrue(stored(put(inode(3), 1)));
        assertEquals("lookup v3", stamp(get(id, 3, null)));
    }

    /**
     * Swaps System.out for a buffer to capture printStats and restores it afterwards; t 0 prints
     * the current counters and t 1 the cumulated ones.
     */
    private String stats(int t) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        store.printStats(t);
        System.setOut(out);
        return printed.toString();
    }

    @Test
    public void statisticsCountOperationsPerMethodAndBlockType() {
        ContHashBlock a = new ContHashBlock("a".getBytes());
        ContHashBlock b = new ContHashBlock("b".getBytes());
        for(Block block : new Block[] { a, b, inode(1) }) {
            put(block, PastBlockStore.REGULAR);
            get(block.getBlockId(), PastBlockStore.REGULAR, null);
        }
        // Two content-hash blocks and one inode give CHB tot=2 and PKB tot=1 for both insert and
        // lookup.
        String counts = " Insert\n  PKB: tot=1,.*\n  CHB: tot=2,.*\n Lookup\n  PKB: tot=1,.*\n  CHB: tot=2,.*";
        String zeros = " Insert\n  PKB: tot=0,.*\n  CHB: tot=0,.*\n Lookup\n  PKB: tot=0,.*\n  CHB: tot=0,.*";
        assertTrue(stats(0).matches("(?s)Past statistics - current\n" + counts + ".*"));
        assertTrue(stats(1).matches("(?s)Past statistics - cumulated\n" + zeros + ".*"));
        // After a reset, the counts are expected under cumulated and the current counters at zero.
        store.resetStats();
        assertTrue(stats(1).matches("(?s).*" + counts + ".*"));
        assertTrue(stats(0).matches("(?s).*" + zeros + ".*"));

        assertEquals(Arrays.asList(a.getBlockId().getId(), b.getBlockId().getId()), store.getCHBIds());
        assertEquals(Arrays.asList(inode(1).getBlockId().getId()), Arrays.asList(store.getPKBIds().toArray()));
    }
}

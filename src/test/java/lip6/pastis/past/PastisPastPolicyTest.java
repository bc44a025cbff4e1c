/*
 * Tests the replication policy on an in-process ring of six nodes with replication factor 2, where
 * each id lives on the three closest online nodes. Each test stores blocks through a block store
 * on node 0. It then takes nodes offline or brings them back, which makes every node take or drop
 * replicas through its policy, and checks what each node holds. Ring calls answer before they
 * return, so each Answer is filled once its call returns.
 */
package lip6.pastis.past;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.ContHashBlock;
import lip6.pastis.block.Inode;
import lip6.pastis.sec.SecurityController;

import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastRing;

public class PastisPastPolicyTest {

    /**
     * Each node gets its own PastisPastPolicy instance from the supplier.
     */
    private final PastRing ring = new PastRing(6, 2, PastisPastPolicy::new);
    private final SecurityController user = new SecurityController();
    private final PastBlockStore store = new PastBlockStore(ring.node(0), user);

    private Inode inode(long version) {
        Inode inode = new Inode(user.getPublicKey(), 3, new BlockStamp(version), new byte[0]);
        store.put(inode, PastBlockStore.REGULAR, new Answer());
        return inode;
    }

    private static PastContentHandle[] handles(Past past, Id id) {
        Answer answer = new Answer();
        // The ring fills the array nearest holder first and leaves null slots when fewer than
        // three nodes hold the id.
        past.lookupHandles(id, 3, answer);
        return (PastContentHandle[]) answer.value;
    }

    /* what node i holds of the id, as "v<stamp>", "held" or null */
    private String held(int i, Id id) {
        for(PastContentHandle handle : handles(ring.node(i), id)) {
            // Identity comparison works because each ring node keeps a single NodeHandle object.
            if(handle != null && handle.getNodeHandle() == ring.node(i).getLocalNodeHandle()) {
                return handle instanceof InodePastHandle ? ((InodePastHandle) handle).getStamp().toString() : "held";
            }
        }
        return null;
    }

    @Test
    public void joiningNodeTakesTheLatestVersionAndBackupCacheGivesItBack() {
        Id id = new Inode(user.getPublicKey(), 3, new BlockStamp(0), new byte[0]).getBlockId().getId();
        int[] nearest = ring.nearest(id);
        int joining = nearest[0];
        ring.setOnline(joining, false);
        inode(1);
        int[] holders = ring.nearest(id);
        ring.setOnline(nearest[1], false);
        inode(2);
        ring.setOnline(nearest[1], true);
        // nearest[1] was offline while v2 was inserted, and the assertion expects it to hold v1
        // after rejoining.
        assertEquals("v1", held(nearest[1], id));

        ring.setOnline(joining, true);
        assertEquals("v2", held(joining, id));
        int left = holders[2];
        // The joining node pushes holders[2], the fourth-closest node, out of the replica set, so
        // the ring moves its replica into its backup cache.
        assertNull(held(left, id));

        // v3 reaches the holders, not the backup cache of the node that left
        inode(3);
        ring.setOnline(joining, false);
        // holders[2] re-enters the set without a replica, and the assertion expects v2, not v3.
        assertEquals("v2", held(left, id));
    }

    @Test
    public void replicaWithTheInitialStampIsRecovered() {
        Inode inode = new Inode(user.getPublicKey(), 4, new BlockStamp(), new byte[0]);
        store.put(inode, PastBlockStore.REGULAR, new Answer());
        Id id = inode.getBlockId().getId();
        ring.setOnline(ring.nearest(id)[0], false);
        assertNotNull(held(ring.nearest(id)[2], id));
    }

    private static Answer policyFetch(Past past, Id id) {
        Answer answer = new Answer();
        new PastisPastPolicy().fetch(id, null, null, past, answer);
        return answer;
    }

    @Test
    public void chbIsRecoveredAndUnknownIdGivesNull() {
        ContHashBlock chb = new ContHashBlock("chb".getBytes());
        store.put(chb, PastBlockStore.REGULAR, new Answer());
        Id id = chb.getBlockId().getId();
        ring.setOnline(ring.nearest(id)[0], false);
        assertEquals("held", held(ring.nearest(id)[2], id));

        // With a null source and a null backup cache, the policy can only query the ring through
        // the given Past.
        Answer unknown = policyFetch(ring.node(0), new ContHashBlock("unknown".getBytes()).getBlockId().getId());
        assertEquals("result", unknown.kind);
        assertNull(unknown.value);
    }

    private Object fetch(PastContentHandle[] handles) {
        Answer answer = new Answer();
        // Starts at index 0; the test expects the continuation to move to the next handle when
        // that holder is offline.
        ring.node(0).fetch(handles[0], new FetchContinuation(new PastisPastPolicy(), ring.node(0), handles, 0, answer));
        return answer.value;
    }

    @Test
    public void fetchFallsBackToTheNextHolderThenGivesNull() {
        inode(1);
        Id id = inode(2).getBlockId().getId();
        PastContentHandle[] handles = handles(ring.node(0), id);
        int[] holders = ring.nearest(id);
        ring.setOnline(holders[0], false);
        assertEquals("v2", ((Inode) ((InodePast) fetch(handles.clone())).getBlock()).getStamp().toString());
        ring.setOnline(holders[1], false);
        ring.setOnline(holders[2], false);
        // All three holders are now offline, so the result is expected to be null.
        assertNull(fetch(handles));
    }
}

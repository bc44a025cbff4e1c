/*
 * Runs a small demonstration against a ring of five PAST nodes: it stores and reads content-hash
 * blocks and inodes through one PastBlockStore on node 0, then prints statistics. The store
 * reports every answer to a Callback from printer, which prints the label and the kind of answer,
 * so the output shows which callback method carried each result. Each operation gets its own label
 * so its lines can be told apart.
 */
package lip6.pastis.example;

import java.util.Arrays;

import lip6.pastis.Callback;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.ContHashBlock;
import lip6.pastis.block.Inode;
import lip6.pastis.past.PastBlockStore;
import lip6.pastis.past.PastisPastPolicy;
import lip6.pastis.sec.SecurityController;

import rice.p2p.past.PastRing;

/**
 * Does the host's part: a ring of 5 PAST nodes (k = 2) with Pastis' policy on
 * each, a PastBlockStore on node 0; stores and reads blocks and prints what
 * comes back.
 */
public final class PastExample {

    /**
     * prints each answer, behind a label
     */
    private static Callback printer(final String label) {

        // Every method prints the label and then the kind of answer, so the output shows whether
        // the store answered through receiveResult, lookup, put or another method.
        return new Callback() {

            public void receiveResult(Object result) {
                System.out.println(label + ": result " + result);
            }

            public void receiveException(Throwable e) {
                System.out.println(label + ": exception " + e.getMessage());
            }

            public void fetch(BlockId id, Object retrievedContent) {
                System.out.println(label + ": fetch " + show(retrievedContent));
            }

            public void lookup(BlockId id, Object retrievedContent) {
                System.out.println(label + ": lookup " + show(retrievedContent));
            }

            public void cache(BlockId id, Object remoteObject) {
                System.out.println(label + ": cache " + show(remoteObject));
            }

            public void put(BlockId id, Object remoteObject) {
                System.out.println(label + ": put " + show(remoteObject));
            }
        };
    }

    /**
     * Boolean arrays are the per-holder answers of a put; block data is decoded with the
     * platform's default charset; anything else goes to String.valueOf, so a null answer prints
     * "null".
     */
    private static String show(Object o) {
        if(o instanceof Boolean[]) {
            return "accepted by holders " + Arrays.toString((Boolean[]) o);
        } else if(o instanceof ContHashBlock) {
            return o + " \"" + new String(((ContHashBlock) o).getData()) + "\"";
        } else if(o instanceof Inode) {
            return o + " \"" + new String(((Inode) o).getData()) + "\"";
        }
        return String.valueOf(o);
    }

    public static void main(String[] args) {

        // Five nodes with a replication factor of two; the constructor reference creates one
        // PastisPastPolicy for each node.
        PastRing ring = new PastRing(5, 2, PastisPastPolicy::new);
        SecurityController user = new SecurityController();
        PastBlockStore store = new PastBlockStore(ring.node(0), user);

        ContHashBlock chb = new ContHashBlock("hello, blocks".getBytes());
        store.put(chb, PastBlockStore.REGULAR, printer("put CHB"));
        store.get(chb.getBlockId(), PastBlockStore.REGULAR, null, printer("get CHB"));
        // Same data, so same SHA-1 id as the first put.
        store.put(chb, PastBlockStore.REGULAR, printer("put same CHB again"));
        ContHashBlock corrupt = new ContHashBlock("corrupt me".getBytes());
        // getData returns the array itself, so changing its first byte keeps the id as the hash of
        // "corrupt me" while the data no longer hashes to it, and verify returns false.
        corrupt.getData()[0] = 'C';
        store.put(corrupt, PastBlockStore.REGULAR, printer("put CHB whose data does not hash to its id"));

        // The id hashes only the owner's key and the inode number (stamp and data enter as empty
        // arrays), so v1 and v2 share one id whatever their stamps and data.
        Inode v1 = new Inode(user.getPublicKey(), 1, new BlockStamp(1), "inode, version 1".getBytes());
        store.put(v1, PastBlockStore.REGULAR, printer("put inode v1"));
        store.get(v1.getBlockId(), PastBlockStore.REGULAR, null, printer("get inode"));
        store.put(new Inode(user.getPublicKey(), 1, new BlockStamp(2), "inode, version 2".getBytes()),
                PastBlockStore.REGULAR, printer("put inode v2"));
        // v1's id reads whichever version is now stored under the shared id.
        store.get(v1.getBlockId(), PastBlockStore.REGULAR, null, printer("get inode"));
        // Stamp 1 compares below the stored stamp 2.
        store.put(v1, PastBlockStore.REGULAR, printer("put inode v1 again (older stamp)"));
        // A fresh SecurityController makes a new key pair, so this inode's owner, and thus its id,
        // differ from the user's.
        Inode foreign = new Inode(new SecurityController().getPublicKey(), 1, new BlockStamp(1), "x".getBytes());
        store.put(foreign, PastBlockStore.REGULAR, printer("put inode owned by another key"));

        // The id is computed from data that was never put.
        store.get(new ContHashBlock("never stored".getBytes()).getBlockId(), PastBlockStore.REGULAR, null,
                printer("get unknown id"));

        store.printStats();
    }
}

/*
 * Stand-in (stubs/) for the PAST overlay: an in-process ring of PAST nodes,
 * with no network, written for lip6.pastis; not the library's code.
 */
package rice.p2p.past;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.persistence.Cache;

/**
 * A ring of n PAST nodes, with replication factor k: an object lives on the
 * k+1 online nodes whose ids are closest to its id. Node i has id SHA-1("node
 * i") and proximity i; an offline node misses inserts. Calls are answered
 * before they return.
 */
public final class PastRing {

    private final Node[] nodes;
    private final int replicationFactor;

    /**
     * @param n number of nodes, all online
     * @param replicationFactor k
     * @param policies gives each node its replication policy
     */
    public PastRing(int n, int replicationFactor, Supplier<PastPolicy> policies) {
        this.replicationFactor = replicationFactor;
        nodes = new Node[n];
        for(int i = 0; i < n; i++) {
            nodes[i] = new Node(i, policies.get());
        }
    }

    /**
     * @param i index of a node
     * @return that node's Past
     */
    public Past node(int i) {
        return nodes[i];
    }

    /**
     * the k+1 online nodes closest to an id
     * 
     * @param id the id
     * @return their indexes, nearest first
     */
    public int[] nearest(Id id) {
        return replicaSet(id).stream().mapToInt(node -> node.index).toArray();
    }

    /**
     * take a node offline or bring it back, then let each node take or leave
     * the replicas that it must hold now
     * 
     * @param i index of the node
     * @param online its new state
     */
    public void setOnline(int i, boolean online) {
        nodes[i].online = online;
        Set<Id> ids = new HashSet<Id>();
        for(Node node : nodes) {
            if(node.online) {
                ids.addAll(node.store.keySet());
            }
        }
        for(Id id : ids) {
            List<Node> holders = replicaSet(id);
            for(Node node : holders) {
                if(!node.store.containsKey(id)) {
                    node.policy.fetch(id, holders.get(0).handle, node.backupCache, node, node.storing(id));
                }
            }
            for(Node node : nodes) {
                if(node.online && !holders.contains(node) && node.store.containsKey(id)) {
                    node.backupCache.cache(id, node.store.remove(id));
                }
            }
        }
    }

    /* the k+1 online nodes closest to the id, closest first */
    private List<Node> replicaSet(Id id) {
        List<Node> list = byDistance(id, false);
        return list.subList(0, Math.min(replicationFactor + 1, list.size()));
    }

    /* online nodes, holders only if asked, closest to the id first */
    private List<Node> byDistance(Id id, boolean holdersOnly) {
        List<Node> list = new ArrayList<Node>();
        for(Node node : nodes) {
            if(node.online && (!holdersOnly || node.store.containsKey(id))) {
                list.add(node);
            }
        }
        list.sort((a, b) -> ((rice.pastry.Id) a.handle.getId()).distance((rice.pastry.Id) id)
                .compareTo(((rice.pastry.Id) b.handle.getId()).distance((rice.pastry.Id) id)));
        return list;
    }

    private final class Node implements Past {

        private final int index;
        private final NodeHandle handle;
        private final PastPolicy policy;
        private final Map<Id, PastContent> store = new HashMap<Id, PastContent>();
        private final Cache backupCache = new Cache();
        private boolean online = true;

        Node(int index, PastPolicy policy) {
            this.index = index;
            this.policy = policy;
            this.handle = new NodeHandle(rice.pastry.Id.hash(("node " + index).getBytes()), index);
        }

        /* stores, through checkInsert, the content that it receives */
        Continuation storing(final Id id) {
            return new Continuation() {

                public void receiveResult(Object result) {
                    if(result != null) {
                        store(id, (PastContent) result);
                    }
                }

                public void receiveException(Exception exception) {
                }
            };
        }

        boolean store(Id id, PastContent content) {
            try {
                PastContent stored = content.checkInsert(id, store.get(id));
                if(stored != null) {
                    store.put(id, stored);
                }
                return stored != null;
            } catch(PastException e) {
                return false;
            }
        }

        public void insert(PastContent content, Continuation command) {
            if(!policy.allowInsert(content)) {
                command.receiveException(new PastException("insert not allowed: " + content));
                return;
            }
            int[] holders = nearest(content.getId());
            Boolean[] result = new Boolean[holders.length];
            for(int j = 0; j < holders.length; j++) {
                result[j] = nodes[holders[j]].store(content.getId(), content);
            }
            command.receiveResult(result);
        }

        public void lookup(Id id, Continuation command) {
            List<Node> holders = byDistance(id, true);
            command.receiveResult(holders.isEmpty() ? null : holders.get(0).store.get(id));
        }

        public void lookupHandles(Id id, int max, Continuation command) {
            PastContentHandle[] handles = new PastContentHandle[max];
            List<Node> holders = byDistance(id, true);
            for(int j = 0; j < max && j < holders.size(); j++) {
                handles[j] = holders.get(j).store.get(id).getHandle(holders.get(j));
            }
            command.receiveResult(handles);
        }

        public void fetch(PastContentHandle handle, Continuation command) {
            Node holder = null;
            for(Node node : nodes) {
                holder = node.handle == handle.getNodeHandle() ? node : holder;
            }
            if(!holder.online) {
                command.receiveException(new PastException("node offline: " + holder.handle));
            } else {
                command.receiveResult(holder.store.get(handle.getId()));
            }
        }

        public NodeHandle getLocalNodeHandle() {
            return handle;
        }

        public int getReplicationFactor() {
            return replicationFactor;
        }

        public String toString() {
            return "Past" + handle;
        }
    }
}

/*
 * Stand-in (stubs/) for the overlay library's cache, written from the calls
 * that lip6.pastis and the in-process ring make; not the library's code.
 */
package rice.persistence;

import java.util.HashMap;
import java.util.Map;

import rice.Continuation;
import rice.p2p.commonapi.Id;

/**
 * Objects kept in memory by id.
 */
public class Cache {

    private final Map<Id, Object> objects = new HashMap<Id, Object>();

    /**
     * @param id the id
     * @return whether an object is kept under it
     */
    public boolean exists(Id id) {
        return objects.containsKey(id);
    }

    /**
     * @param id the id
     * @param command receives the object kept under it, or null
     */
    public void getObject(Id id, Continuation command) {
        command.receiveResult(objects.get(id));
    }

    /**
     * keep an object
     * 
     * @param id its id
     * @param object the object
     */
    public void cache(Id id, Object object) {
        objects.put(id, object);
    }
}

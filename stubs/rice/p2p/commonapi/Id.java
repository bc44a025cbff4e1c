/*
 * Stand-in (stubs/) for the overlay library's id type, written from the calls
 * that lip6.pastis makes; not the library's code.
 */
package rice.p2p.commonapi;

/**
 * An id in the overlay's id space; ids are ordered.
 */
public interface Id extends Comparable<Id> {
}

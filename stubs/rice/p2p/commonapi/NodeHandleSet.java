/*
 * Stand-in (stubs/) for the overlay library's set of node handles, written from
 * the calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.commonapi;

/**
 * A set of node handles.
 */
public interface NodeHandleSet {
}

/*
 * Stand-in (stubs/) for the overlay library's PAST content, written from the
 * calls that lip6.pastis makes; not the library's code.
 */
package rice.p2p.past;

import rice.p2p.commonapi.Id;

/**
 * An object stored in PAST.
 */
public interface PastContent {

    /**
     * asked by each holder before it stores this content
     * 
     * @param id the id it is stored under
     * @param existingContent what the holder has under that id, or null
     * @return what to store, null to refuse
     * @throws PastException when the insert is refused
     */
    public PastContent checkInsert(Id id, PastContent existingContent) throws PastException;

    /**
     * @param past the holder
     * @return the handle of this replica on that holder
     */
    public PastContentHandle getHandle(Past past);

    /**
     * @return the content's id
     */
    public Id getId();

    /**
     * @return whether the content can be replaced
     */
    public boolean isMutable();
}

package lip6.pastis.block;

/**
 * The id of a block, an id of the overlay.
 */
public final class BlockId {

    private final rice.pastry.Id id;

    /**
     * @param id the overlay id
     */
    public BlockId(rice.pastry.Id id) {
        this.id = id;
    }

    /**
     * @return the overlay id
     */
    public rice.pastry.Id getId() {
        return id;
    }

    public boolean equals(Object o) {
        return o instanceof BlockId && id.equals(((BlockId) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id.toString();
    }
}

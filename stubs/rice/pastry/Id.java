/*
 * Stand-in (stubs/) for the overlay library's 160-bit id, written from the
 * calls that lip6.pastis makes; not the library's code.
 */
package rice.pastry;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A 160-bit id, made from a SHA-1 digest.
 */
public final class Id implements rice.p2p.commonapi.Id {

    private static final BigInteger SPACE = BigInteger.ONE.shiftLeft(160);

    private final byte[] digest;

    /**
     * @param digest a SHA-1 digest, 20 bytes
     */
    public Id(byte[] digest) {
        this.digest = digest.clone();
    }

    /**
     * the id of some material
     * 
     * @param material bytes to digest
     * @return the id made from their SHA-1 digest
     */
    public static Id hash(byte[] material) {
        try {
            return new Id(MessageDigest.getInstance("SHA-1").digest(material));
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * distance on the ring of ids, both ways round
     * 
     * @param other another id
     * @return the shorter way round from this id to the other
     */
    public BigInteger distance(Id other) {
        BigInteger d = new BigInteger(1, digest).subtract(new BigInteger(1, other.digest)).mod(SPACE);
        return d.min(SPACE.subtract(d));
    }

    public int compareTo(rice.p2p.commonapi.Id other) {
        return Arrays.compareUnsigned(digest, ((Id) other).digest);
    }

    public boolean equals(Object o) {
        return o instanceof Id && Arrays.equals(digest, ((Id) o).digest);
    }

    public int hashCode() {
        return Arrays.hashCode(digest);
    }

    public String toString() {
        return String.format("<%040x>", new BigInteger(1, digest)).substring(0, 11) + ">";
    }
}

package lip6.pastis.block;

import java.security.PublicKey;

import lip6.pastis.sec.SecurityController;

/**
 * A block signed by its writer.
 */
public abstract class SignedBlock implements Block {

    private byte[] signature;

    /**
     * sign the block
     * 
     * @param securityController holds the writer's key pair
     */
    public void sign(SecurityController securityController) {
        signature = securityController.sign(getSignedData());
    }

    /**
     * @param id the expected id
     * @return true if the block has that id and is signed by its owner
     */
    public abstract boolean verify(rice.pastry.Id id);

    /**
     * @param key public key of the expected signer
     * @return true if the block is signed by that key
     */
    protected boolean verifySignature(PublicKey key) {
        return signature != null && SecurityController.verify(key, getSignedData(), signature);
    }

    /**
     * @return the bytes that the signature covers
     */
    protected abstract byte[] getSignedData();
}

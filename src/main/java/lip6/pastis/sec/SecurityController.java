package lip6.pastis.sec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Holds a user's key pair and signs with it.
 */
public final class SecurityController {

    private static final String ALGORITHM = "Ed25519";

    private final KeyPair keyPair;

    /**
     * constructor, makes a new key pair
     */
    public SecurityController() {
        try {
            keyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
        } catch(GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the public key
     */
    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    /**
     * sign data with the private key
     * 
     * @param data the data
     * @return the signature
     */
    public byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch(GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * check a signature
     * 
     * @param key public key of the signer
     * @param data the signed data
     * @param signature the signature
     * @return true if the signature of the data is the key's
     */
    public static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch(GeneralSecurityException e) {
            return false;
        }
    }
}

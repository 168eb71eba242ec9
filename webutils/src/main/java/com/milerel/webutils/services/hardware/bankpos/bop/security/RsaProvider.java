package com.milerel.webutils.services.hardware.bankpos.bop.security;

import com.milerel.webutils.services.hardware.bankpos.BankPosException;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class will provide the POS RSA key pair and the RSA decryption of the AES session key.
 */
public class RsaProvider {

    private static final Logger log = Logger.getLogger( RsaProvider.class.getName() );

    private static final String ALGO = "RSA/ECB/PKCS1Padding";

    private static final int KEY_SIZE = 2048;

    /**
     * Generated on first use and kept for the life of the process.
     */
    private static KeyPair keyPair;

    static {
        Security.addProvider( new BouncyCastleProvider() );
    }

    private RsaProvider() {
    }

    private static synchronized KeyPair getKeyPair() {
        if (keyPair == null) {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
                generator.initialize( KEY_SIZE );
                keyPair = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException( "RSA is not available", e );
            }
        }
        return keyPair;
    }

    /**
     * @return The POS public key, X.509 encoded in Base64; it is sent to the terminal in the init
     * request.
     */
    public static String getPublicKey() {
        return Base64.getEncoder().encodeToString( getKeyPair().getPublic().getEncoded() );
    }

    /**
     * @return The POS private key, PKCS#8 encoded in Base64, of the same pair as getPublicKey.
     */
    public static String getPrivateKey() {
        return Base64.getEncoder().encodeToString( getKeyPair().getPrivate().getEncoded() );
    }

    /**
     * Decrypt the AES session key that the terminal encrypted with the POS public key.
     *
     * @param encryptedKey Encrypted AES key, Base64 encoded.
     * @param privateKey   POS private key, PKCS#8 encoded in Base64.
     *
     * @return The AES key, Base64 encoded, as AesProvider.decrypt takes it.
     *
     * @throws BankPosException Known exception.
     */
    public static String decrypt(final String encryptedKey, final String privateKey) throws BankPosException {
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec( Base64.getDecoder().decode( privateKey ) );
            PrivateKey rsaPrivateKey = KeyFactory.getInstance( "RSA", "BC" ).generatePrivate( spec );
            final Cipher cipher = Cipher.getInstance( ALGO, "BC" );
            cipher.init( Cipher.DECRYPT_MODE, rsaPrivateKey );
            return Base64.getEncoder().encodeToString( cipher.doFinal( Base64.getDecoder().decode( encryptedKey ) ) );
        } catch (final Exception e) {
            log.log( Level.SEVERE, "Can't decrypt AES key using RSA", e );
            throw new BankPosException( "BOP", BankPosException.BankPosExceptionCodes.OPERATION_FAIL );
        }
    }
}

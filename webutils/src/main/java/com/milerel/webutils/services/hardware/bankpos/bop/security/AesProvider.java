package com.milerel.webutils.services.hardware.bankpos.bop.security;

import com.milerel.webutils.services.hardware.bankpos.BankPosException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class will provide encryption functionality for the AES algorithm.
 */
public class AesProvider {

    private static final Logger log = Logger.getLogger( AesProvider.class.getName() );

    private SecretKey secretKey;

    private static final String ALGO = "AES/ECB/PKCS7Padding";

    static {
        Security.addProvider( new BouncyCastleProvider() );
    }

    /**
     * Constructor method.
     */
    public AesProvider() {
        try {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance( "AES", "BC" );
            keyGenerator.init( 256 );
            secretKey = keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
        }
    }

    /**
     * This method will decrypt the given text and then return decrypted value of it.
     *
     * @param encryptedText  Text need to decrypt.
     * @param encodedAESCode AES encoded key.
     *
     * @return Decrypted text value.
     *
     * @throws BankPosException Known exception.
     */
    public static String decrypt(final String encryptedText, final String encodedAESCode) throws BankPosException {
        try {
            final Cipher cipher = Cipher.getInstance( ALGO, "BC" );
            final SecretKey keyspec = new SecretKeySpec( Base64.getDecoder().decode( encodedAESCode ), "AES" );
            cipher.init( Cipher.DECRYPT_MODE, keyspec );
            return new String( cipher.doFinal( Base64.getDecoder().decode( encryptedText ) ), StandardCharsets.UTF_8 );
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            log.log( Level.SEVERE, "Can't decrypt using AES", e );
            throw new BankPosException( "BOP", BankPosException.BankPosExceptionCodes.OPERATION_FAIL );
        }
    }

    /**
     * Encrypt the AES session key using the RSA public key.
     *
     * @param publicKey RSA public key.
     *
     * @return Encrypted AES session key.
     *
     * @throws BankPosException Known exception.
     */
    public String encryptAesUsingRsa(final String publicKey) throws BankPosException {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec( Base64.getDecoder().decode( publicKey ) );
            KeyFactory factory = KeyFactory.getInstance( "RSA", "BC" );
            PublicKey rsaPublicKey = factory.generatePublic( spec );
            final Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "BC" );
            cipher.init( Cipher.ENCRYPT_MODE, rsaPublicKey );
            byte[] ciphertextBytes = cipher.doFinal( secretKey.getEncoded() );
            return Base64.getEncoder().encodeToString( ciphertextBytes );
        } catch (final Exception exception) {
            log.log( Level.SEVERE, "Can't encrypt AES", exception );
            throw new BankPosException( "BOP", BankPosException.BankPosExceptionCodes.FAILED_TO_CONNECT );
        }
    }

    /**
     * Encrypt the json using the generated AES session key.
     *
     * @param jsonString The json as a string.
     *
     * @return The encrypted json, Base64 encoded.
     */
    public String encryptJsonUsingAes(final String jsonString) {
        try {
            final Cipher cipher = Cipher.getInstance( ALGO, "BC" );
            cipher.init( Cipher.ENCRYPT_MODE, secretKey );
            byte[] cipherTextBytes = cipher.doFinal( jsonString.getBytes( StandardCharsets.UTF_8 ) );
            return Base64.getEncoder().encodeToString( cipherTextBytes );
        } catch (final NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchProviderException exception) {
            exception.printStackTrace();
            throw new RuntimeException();
        } catch (final Exception e) {
            throw new RuntimeException( e );
        }
    }
}

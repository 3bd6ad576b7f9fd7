/*
 * Turns PEM text into RSA keys and uses them to encrypt, decrypt, fingerprint and check
 * signatures. The string-based entry points parse PEM through one lazily built RSA KeyFactory,
 * then pass the resulting Key to the Key-based methods. Those methods create a new Cipher,
 * Signature or MessageDigest on every call, so no per-operation state is shared between threads.
 * The async variants submit the matching synchronous method to the CryptoUtils executor unchanged,
 * so a thrown exception reaches the caller wrapped in an ExecutionException from Future.get(). A
 * missing algorithm becomes an unchecked exception, while unreadable key text or a padding failure
 * on decrypt becomes an InvalidKeyException.
 */
package nielsen.metersdk.utilities.crypto;

import androidx.annotation.NonNull;

import nielsen.metersdk.utilities.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Static RSA helpers: PEM key parsing, PKCS#1 v1.5 encryption and decryption, and SHA-512
 * signature checks; some have a variant that runs on the shared crypto executor and returns a
 * Future.
 */
public final class AsymmetricCrypto
{
    /**
     * With this mode, encryption uses the public key; CRYPT_MODE_SIGNATURE uses the private key.
     * No other mode value is accepted.
     */
    public static final int CRYPT_MODE_DATASECURING = 0;
    public static final int CRYPT_MODE_SIGNATURE = 1;

    /**
     * Volatile so a thread that sees a non-null value also sees a fully built factory under the
     * double-checked locking below; both key parsers share this single instance.
     */
    private static volatile KeyFactory keyFactory;
    private static KeyFactory keyFactoryInstance()
    {
        if (keyFactory == null)
        {
            synchronized (AsymmetricCrypto.class)
            {
                // Checked again under the lock because another thread may have created the factory
                // while this one waited.
                if (keyFactory == null)
                {
                    try
                    {
                        keyFactory = KeyFactory.getInstance("RSA");
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        // The field stays null on failure, so the next call tries the lookup again
                        // instead of caching the error.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return keyFactory;
    }

    /**
     * Reads only the first PEM block, whose decoded body must be a PKCS#8 private key; text with
     * no PEM block yields a null object and is reported with the same message as a malformed key.
     */
    public static PrivateKey privateRsaKeyFromPemString(@NonNull final String pemString) throws InvalidKeyException
    {
        final StringReader stringReader = new StringReader(pemString);
        try (final PemReader pemReader = new PemReader(stringReader))
        {
            final PemObject pemObject = pemReader.readPemObject();
            if (pemObject == null)
            {
                throw new InvalidKeyException("wrong private key format");
            }

            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pemObject.getContent());
            return keyFactoryInstance().generatePrivate(keySpec);
        }
        catch (InvalidKeySpecException e)
        {
            // Key-spec errors are mapped to InvalidKeyException so callers handle bad key text
            // through one checked exception type.
            throw new InvalidKeyException("wrong private key format", e);
        }
        catch (IOException e)
        {
            // The reader wraps an in-memory string, so an IOException here is not expected and is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static Future<PrivateKey> privateRsaKeyFromPemStringAsync(@NonNull final String pemString)
    {
        // Parsing runs on the shared crypto executor; an InvalidKeyException thrown inside call()
        // surfaces from Future.get() as the cause of an ExecutionException.
        return CryptoUtils.getAsyncExecService().submit(new Callable<PrivateKey>()
        {
            @Override
            public PrivateKey call() throws InvalidKeyException
            {
                return privateRsaKeyFromPemString(pemString);
            }
        });
    }

    /**
     * Same flow as the private-key parser, but the PEM body must be an X.509 SubjectPublicKeyInfo
     * structure.
     */
    public static PublicKey publicRsaKeyFromPemString(@NonNull String pemString) throws InvalidKeyException
    {
        final StringReader stringReader = new StringReader(pemString);
        try (final PemReader pemReader = new PemReader(stringReader))
        {
            final PemObject pemObject = pemReader.readPemObject();
            if (pemObject == null)
            {
                throw new InvalidKeyException("wrong public key format");
            }

            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pemObject.getContent());
            return keyFactoryInstance().generatePublic(keySpec);
        }
        catch (InvalidKeySpecException e)
        {
            throw new InvalidKeyException("wrong public key format", e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Future<PublicKey> publicRsaKeyFromPemStringAsync(@NonNull final String pemString)
    {
        return CryptoUtils.getAsyncExecService().submit(new Callable<PublicKey>()
        {
            @Override
            public PublicKey call() throws InvalidKeyException
            {
                return publicRsaKeyFromPemString(pemString);
            }
        });
    }

    public static String getSha256Fingerprint(@NonNull String publicKey) throws InvalidKeyException
    {
        // Throws InvalidKeyException before hashing if the PEM text does not parse.
        return getSha256Fingerprint(publicRsaKeyFromPemString(publicKey));
    }

    public static String getSha256Fingerprint(@NonNull PublicKey publicKey)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // Hashes the key's DER encoding, so the same key gives the same fingerprint whether it
            // was parsed from PEM or obtained another way.
            return Base64.encode(messageDigest.digest(publicKey.getEncoded()));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key text is parsed again on every call; an unknown mode throws IllegalArgumentException
     * before any parsing is attempted.
     */
    public static byte[] encryptWithRsa(
            int mode,
            @NonNull String publicKeyOrPrivateKey,
            @NonNull byte[] data,
            int dataOffset,
            int dataLength) throws InvalidKeyException, IllegalBlockSizeException
    {
        Key key = null;
        if (mode == CRYPT_MODE_DATASECURING)
        {
            key = publicRsaKeyFromPemString(publicKeyOrPrivateKey);
        }
        else if (mode == CRYPT_MODE_SIGNATURE)
        {
            key = privateRsaKeyFromPemString(publicKeyOrPrivateKey);
        }
        else
        {
            throw new IllegalArgumentException("Bad crypt mode");
        }

        return encryptWithRsa(key, data, dataOffset, dataLength);
    }

    public static byte[] encryptWithRsa(@NonNull Key key, @NonNull byte[] data, int dataOffset, int dataLength)
            throws InvalidKeyException, IllegalBlockSizeException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS#1 v1.5 padding, the input must be at most the modulus size minus 11 bytes.
            // For example, a 2048-bit key accepts at most 256 - 11 = 245 bytes; longer input
            // throws the declared IllegalBlockSizeException.
            return cipher.doFinal(data, dataOffset, dataLength);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException e)
        {
            // BadPaddingException is not expected in encrypt mode and is rethrown unchecked
            // together with the lookup failures.
            throw new RuntimeException(e);
        }
    }

    public static byte[] decryptWithRsa(
            @NonNull Key key,
            @NonNull byte[] encodedData,
            int encodedDataOffset,
            int encodedDataLength) throws InvalidKeyException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input length must equal the key's modulus size, which is 256 bytes for a 2048-bit
            // key.
            return cipher.doFinal(encodedData, encodedDataOffset, encodedDataLength);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e)
        {
            throw new RuntimeException(e);
        }
        catch (BadPaddingException e)
        {
            // A padding check failure means the data was not encrypted with the matching key or
            // was altered, so it is reported as a key error.
            throw new InvalidKeyException("wrong key", e);
        }
    }
    public static Future<byte[]> decryptWithRsaAsync(
            @NonNull final Key key,
            @NonNull final byte[] encodedData,
            final int encodedDataOffset,
            final int encodedDataLength)
    {
        // The key and byte array are captured by reference, so the caller should not change the
        // array until the Future completes.
        return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
        {
            @Override
            public byte[] call() throws InvalidKeyException
            {
                return decryptWithRsa(key, encodedData, encodedDataOffset, encodedDataLength);
            }
        });
    }

    public static boolean verifySignature(
            @NonNull PublicKey publicKey,
            @NonNull byte[] data,
            int dataOffset,
            int dataLength,
            @NonNull byte[] signature,
            int signatureOffset,
            int signatureLength)
    {
        try
        {
            // A new Signature object is created for each check, so concurrent verifications do not
            // share update state.
            Signature signatureObj = Signature.getInstance("SHA512WITHRSA");
            signatureObj.initVerify(publicKey);
            signatureObj.update(data, dataOffset, dataLength);
            return signatureObj.verify(signature, signatureOffset, signatureLength);
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm is the only failure that propagates, because this catch comes
            // before the general one.
            throw new RuntimeException(e);
        }
        catch (Exception e)
        {
            // Any other failure, such as an unsuitable key, a malformed signature or out-of-range
            // offsets, is reported as an unverified signature rather than thrown.
            return false;
        }
    }
}

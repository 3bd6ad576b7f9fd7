package nielsen.metersdk.utilities.crypto;

import android.util.Pair;

import androidx.annotation.NonNull;

import nielsen.metersdk.utilities.Base64;
import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.ThreadUtils;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Static RSA helpers: key generation, PEM conversion, PKCS#1 v1.5 encryption and SHA-512
 * signatures, each with a variant that runs on the shared crypto executor and returns a Future.
 */
public final class AsymmetricCrypto
{
    /**
     * With this mode, encryption uses the public key and decryption the private key;
     * CRYPT_MODE_SIGNATURE swaps the two. No other mode value is accepted.
     */
    public static final int CRYPT_MODE_DATASECURING = 0;
    public static final int CRYPT_MODE_SIGNATURE = 1;
    private static final int RSA_KEY_SIZE = 2048;

    private static KeyFactory keyFactory;
    /**
     * Creates the KeyFactory on first use and then reuses it for every later parse. A platform
     * without RSA is treated as unrecoverable and reported unchecked.
     */
    private static KeyFactory keyFactoryInstance()
    {
        if (keyFactory == null)
        {
            synchronized (AsymmetricCrypto.class)
            {
                if (keyFactory == null)
                {
                    try
                    {
                        keyFactory = KeyFactory.getInstance("RSA");
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return keyFactory;
    }

    /**
     * The first element of the pair is the private key and the second the public key, both as PEM
     * text.
     */
    public static Pair<String/*priv key*/, String/*pub key*/> generateRsaKeyPairPem()
    {
        final KeyPair keyPair = generateRsaKeyPair();
        return new Pair<>(
                privateRsaKeyToPemString(keyPair.getPrivate()),
                publicRsaKeyToPemString(keyPair.getPublic()));
    }

    /**
     * Both PEM conversions are chained onto the same key pair future, so they encode halves of one
     * pair. The result is built only after both have finished, keeping the private-then-public
     * order of the synchronous version.
     */
    public static Future<Pair<String, String>> generateRsaKeyPairPemAsync()
    {
        final Future<KeyPair> getKeyPairFuture = generateRsaKeyPairAsync();
        final Future<String> makeKeysPubFuture = ThreadUtils.then(getKeyPairFuture, new ICallable<KeyPair, String>()
        {
            @Override
            public String call(final KeyPair keyPair)
            {
                return publicRsaKeyToPemString(keyPair.getPublic());
            }
        });
        final Future<String> makeKeyPrivFuture = ThreadUtils.then(getKeyPairFuture, new ICallable<KeyPair, String>()
        {
            @Override
            public String call(final KeyPair keyPair)
            {
                return privateRsaKeyToPemString(keyPair.getPrivate());
            }
        });
        return ThreadUtils.then(ThreadUtils.allOf(makeKeyPrivFuture, makeKeysPubFuture),
            new Callable<Pair<String, String>>()
            {
                @Override
                public Pair<String, String> call() throws ExecutionException, InterruptedException
                {
                    return new Pair<>(makeKeyPrivFuture.get(), makeKeysPubFuture.get());
                }
            });
    }

    public static KeyPair generateRsaKeyPair()
    {
        try
        {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(RSA_KEY_SIZE, CryptoUtils.getRandomGenerator());
            return keyPairGenerator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a SpongyCastle key pair rather than a JCA KeyPair, so the PEM helpers here cannot
     * take its keys directly.
     */
    public static org.spongycastle.crypto.AsymmetricCipherKeyPair generateRsaKeyPairNew()
    {
        org.spongycastle.crypto.generators.RSAKeyPairGenerator keyPairGenerator;
        keyPairGenerator = new org.spongycastle.crypto.generators.RSAKeyPairGenerator();
        keyPairGenerator.init(new org.spongycastle.crypto.KeyGenerationParameters(CryptoUtils.getRandomGenerator(),
         RSA_KEY_SIZE));

        return keyPairGenerator.generateKeyPair();
    }

    public static Future<KeyPair> generateRsaKeyPairAsync()
    {
        return CryptoUtils.getAsyncExecService().submit(new Callable<KeyPair>()
        {
            @Override
            public KeyPair call()
            {
                return generateRsaKeyPair();
            }
        });
    }
 
    public static String publicRsaKeyToPemString(@NonNull final PublicKey publicKey)
    {
        // getEncoded() gives the X.509 SubjectPublicKeyInfo bytes, which is the form
        // publicRsaKeyFromPemString parses back.
        return CryptoUtils.pemToString(new PemObject("RSA PUBLIC KEY", publicKey.getEncoded()));
    }

    public static String privateRsaKeyToPemString(@NonNull final PrivateKey privateKey)
    {
        // getEncoded() gives PKCS#8 bytes, matching the PKCS8EncodedKeySpec used when reading the
        // key back.
        return CryptoUtils.pemToString(new PemObject("RSA PRIVATE KEY", privateKey.getEncoded()));
    }

    public static PrivateKey privateRsaKeyFromPemString(@NonNull final String pemString) throws InvalidKeyException
    {
        final StringReader stringReader = new StringReader(pemString);
        try (final PemReader pemReader = new PemReader(stringReader))
        {
            // Returns null when the text holds no PEM block, for example an empty string. The
            // block's label is not checked; only its content has to parse.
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
            throw new InvalidKeyException("wrong private key format", e);
        }
        catch (IOException e)
        {
            // The reader only reads an in-memory string, so an I/O error here is unexpected and is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static Future<PrivateKey> privateRsaKeyFromPemStringAsync(@NonNull final String pemString)
    {
        return CryptoUtils.getAsyncExecService().submit(new Callable<PrivateKey>()
        {
            @Override
            public PrivateKey call() throws InvalidKeyException
            {
                return privateRsaKeyFromPemString(pemString);
            }
        });
    }

    public static PublicKey publicRsaKeyFromPemString(@NonNull String pemString) throws InvalidKeyException
    {
        final StringReader stringReader = new StringReader(pemString);
        try (final PemReader pemReader = new PemReader(stringReader))
        {
            // As with the private key, a null result means no PEM block was found, and the label
            // is ignored.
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
        return getSha256Fingerprint(publicRsaKeyFromPemString(publicKey));
    }

    /**
     * Hashes the DER encoding of the key, so the same key always gives the same value whatever PEM
     * text it came from. The digest is 32 bytes before Base64 encoding.
     */
    public static String getSha256Fingerprint(@NonNull PublicKey publicKey)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return Base64.encode(messageDigest.digest(publicKey.getEncoded()));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * A mode other than the two constants throws IllegalArgumentException before any key is
     * parsed.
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

    /**
     * The mode is checked on the calling thread, so a bad mode throws here instead of failing the
     * returned Future.
     */
    public static Future<byte[]> encryptWithRsaAsync(
            int mode,
            @NonNull String publicKeyOrPrivateKey, @NonNull final byte[] data,
            final int dataOffset,
            final int dataLength)
    {
        final Future<? extends Key> keyFuture;
        if (mode == CRYPT_MODE_DATASECURING)
        {
            keyFuture = publicRsaKeyFromPemStringAsync(publicKeyOrPrivateKey);
        }
        else if (mode == CRYPT_MODE_SIGNATURE)
        {
            keyFuture = privateRsaKeyFromPemStringAsync(publicKeyOrPrivateKey);
        }
        else
        {
            throw new IllegalArgumentException("Bad crypt mode");
        }

        // This callback is given the key future itself and calls get() on it. A key that fails to
        // parse therefore shows up as an ExecutionException.
        return ThreadUtils.then(keyFuture, new ICallable<Future<? extends Key>, byte[]>()
        {
            @Override
            public byte[] call(Future<? extends Key> id) throws
                    ExecutionException,
                    InterruptedException,
                    InvalidKeyException,
                    IllegalBlockSizeException
            {
                return encryptWithRsa(id.get(), data, dataOffset, dataLength);
            }
        }, 7);
    }

    /**
     * With PKCS#1 v1.5 padding, a 2048-bit key takes at most 256 - 11 = 245 bytes of input per
     * call, and longer input throws IllegalBlockSizeException. The output is always 256 bytes.
     */
    public static byte[] encryptWithRsa(@NonNull Key key, @NonNull byte[] data, int dataOffset, int dataLength)
            throws InvalidKeyException, IllegalBlockSizeException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data, dataOffset, dataLength);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Future<byte[]> encryptWithRsaAsync(
            @NonNull final Key key,
            @NonNull final byte[] data,
            final int dataOffset,
            final int dataLength)
    {
        return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
        {
            @Override
            public byte[] call() throws InvalidKeyException, IllegalBlockSizeException
            {
                return encryptWithRsa(key, data, dataOffset, dataLength);
            }
        });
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
            // The input length must equal the key's modulus size, which is 256 bytes for keys made
            // here.
            return cipher.doFinal(encodedData, encodedDataOffset, encodedDataLength);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e)
        {
            throw new RuntimeException(e);
        }
        catch (BadPaddingException e)
        {
            throw new InvalidKeyException("wrong key", e);
        }
    }
    public static Future<byte[]> decryptWithRsaAsync(
            @NonNull final Key key,
            @NonNull final byte[] encodedData,
            final int encodedDataOffset,
            final int encodedDataLength)
    {
        return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
        {
            @Override
            public byte[] call() throws InvalidKeyException
            {
                return decryptWithRsa(key, encodedData, encodedDataOffset, encodedDataLength);
            }
        });
    }

    public static byte[] decryptWithRsa(
            int mode,
            @NonNull String publicKeyOrPrivateKey,
            @NonNull byte[] encodedData,
            int encodedDataOffset,
            int encodedDataLength) throws InvalidKeyException
    {
        // DATASECURING data was encrypted with the public key, so it is decrypted with the private
        // key. SIGNATURE mode is the reverse.
        Key key = null;
        if (mode == CRYPT_MODE_DATASECURING)
        {
            key = privateRsaKeyFromPemString(publicKeyOrPrivateKey);
        }
        else if (mode == CRYPT_MODE_SIGNATURE)
        {
            key = publicRsaKeyFromPemString(publicKeyOrPrivateKey);
        }
        else
        {
            throw new IllegalArgumentException("Bad crypt mode");
        }

        return decryptWithRsa(key, encodedData, encodedDataOffset, encodedDataLength);
    }

    public static Future<byte[]> decryptWithRsaAsync(
            int mode,
            @NonNull String publicKeyOrPrivateKey,
            @NonNull final byte[] encodedData,
            final int encodedDataOffset,
            final int encodedDataLength)
    {
        final Future<? extends Key> keyFuture;
        if (mode == CRYPT_MODE_DATASECURING)
        {
            keyFuture = privateRsaKeyFromPemStringAsync(publicKeyOrPrivateKey);
        }
        else if (mode == CRYPT_MODE_SIGNATURE)
        {
            keyFuture = publicRsaKeyFromPemStringAsync(publicKeyOrPrivateKey);
        }
        else
        {
            throw new IllegalArgumentException("Bad crypt mode");
        }

        // Unlike the encrypt variant, this callback receives the parsed key value and not the
        // future.
        return ThreadUtils.then(keyFuture, new ICallable<Key, byte[]>()
        {
            @Override
            public byte[] call(Key id) throws InvalidKeyException
            {
                return decryptWithRsa(id, encodedData, encodedDataOffset, encodedDataLength);
            }
        });
    }

    public static byte[] sign(@NonNull String privateKey, @NonNull byte[] data, int dataOffset, int dataLength)
            throws InvalidKeyException
    {
        return sign(privateRsaKeyFromPemString(privateKey), data, dataOffset, dataLength);
    }

    public static byte[] sign(@NonNull PrivateKey privateKey, @NonNull byte[] data, int dataOffset, int dataLength)
            throws InvalidKeyException
    {
        try
        {
            // Hashes the selected range with SHA-512 and signs the hash. The signature is as long
            // as the modulus, 256 bytes for a 2048-bit key.
            Signature signature = Signature.getInstance("SHA512WITHRSA");
            signature.initSign(privateKey, CryptoUtils.getRandomGenerator());
            signature.update(data, dataOffset, dataLength);
            return signature.sign();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (SignatureException e)
        {
            throw new InvalidKeyException("cannot sign data", e);
        }
    }

    public static Future<byte[]> signAsync(
            @NonNull String privateKey,
            @NonNull final byte[] data,
            final int dataOffset,
            final int dataLength)
    {
        // The key is parsed on the executor, and the callback then calls get() on that future, so
        // parse failures arrive as ExecutionException.
        return ThreadUtils.then(privateRsaKeyFromPemStringAsync(privateKey),
                new ICallable<Future<? extends PrivateKey>, byte[]>()
        {
            @Override
            public byte[] call(Future<? extends PrivateKey> f)
                    throws ExecutionException, InterruptedException, InvalidKeyException
            {
                return sign(f.get(), data, dataOffset, dataLength);
            }
        }, 7);
    }

    public static Future<byte[]> signAsync(
            @NonNull final PrivateKey privateKey,
            @NonNull final byte[] data,
            final int dataOffset,
            final int dataLength)
    {
        return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
        {
            @Override
            public byte[] call() throws InvalidKeyException
            {
                return sign(privateKey, data, dataOffset, dataLength);
            }
        });
    }

    /**
     * Returns true only when the signature matches the data range under this key. Any failure,
     * including a malformed key, bad offsets or an unreadable signature, gives false, so a failed
     * check cannot be told apart from a broken input.
     */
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
            Signature signatureObj = Signature.getInstance("SHA512WITHRSA");
            signatureObj.initVerify(publicKey);
            signatureObj.update(data, dataOffset, dataLength);
            return signatureObj.verify(signature, signatureOffset, signatureLength);
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm is the one failure that is not turned into false.
            throw new RuntimeException(e);
        }
        catch (Exception e)
        {
            return false;
        }
    }
}

package nielsen.metersdk.utilities.crypto;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.IllegalBlockSizeException;

import nielsen.metersdk.utilities.Base64;
import nielsen.metersdk.utilities.threading.FaultedFuture;
import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.ThreadUtils;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * 2-step encoding static class.
 */
public final class CryptoUtils {
    /**
     * Global random generator.
     */
    private static volatile SecureRandom rndGen;

    /**
     * Shared pool for decryptWith2StepEncodingBase64Async. It is created on first use under the
     * class lock, so concurrent first callers all get the same instance. A cached pool starts
     * threads on demand and reuses idle ones.
     */
    private static volatile ExecutorService asyncExec;
    public static ExecutorService getAsyncExecService() {
        if (asyncExec == null) {
            synchronized (CryptoUtils.class) {
                if (asyncExec == null) {
                    asyncExec = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
                }
            }
        }

        return asyncExec;
    }

    /**
     * Encode a PEM object to a string representation.
     * @return String representation of a PEM object.
     */
    public static String pemToString(@NonNull PemObject object) {
        // PemWriter buffers its output, so the flush must come before writer.toString(). The
        // return value is computed before try-with-resources closes the PemWriter, so without the
        // flush the text could be incomplete.
        StringWriter writer = new StringWriter();

        try (PemWriter pemWriter = new PemWriter(writer)) {
            pemWriter.writeObject(object);
            pemWriter.flush();
            return writer.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure gives an empty string, not an exception, so callers must treat "" as
            // meaning no PEM text.
            return "";
        }
    }

    /**
     * Obtain the global random number generator.
     * @return Global RND generator.
     */
    public static SecureRandom getRandomGenerator() {
        // Created once under the class lock; every caller then shares the same generator instance.
        if (rndGen == null) {
            synchronized (CryptoUtils.class) {
                if (rndGen == null) {
                    rndGen = new SecureRandom();
                }
            }
        }

        return rndGen;
    }

    /**
     * Encrypt data using 2-step asymmetric-symmetric encoding method.
     * @param rsaPublicKey RSA public key to encode the symmetric key with
     * @param data Buffer with data to encode
     * @param dataOffset Source data offset
     * @param dataLength Source data length
     * @return Encoded data
     * @throws InterruptedException  if the current thread was interrupted while waiting
     * @throws CancellationException if the computation was cancelled
     * @throws IllegalArgumentException if the source buffer is invalid
     */
    public static byte[] encryptWith2StepEncoding(@NonNull final PublicKey rsaPublicKey,
            @NonNull final byte[] data, final int dataOffset, final int dataLength)
            throws InterruptedException {
        // Generate Rijndael key
        Future<Key> keyEntropy = SymmetricCrypto.generateRijndaelKeyAsync();

        // Start encrypting the message
        Future<byte[]> fRijndaelEncrypted = ThreadUtils.then(keyEntropy, new ICallable<Key, byte[]>() {
            @Override
            public byte[] call(Key key) {
                // Both continuations hang off the same key future. The message and the RSA-wrapped
                // key therefore use one Rijndael key, and the two steps run in parallel.
                return SymmetricCrypto.encryptWithRijndael(key, data, dataOffset, dataLength);
            }
        });

        // Start encrypting Rijndael key
        Future<byte[]> fKeyEncrypted = ThreadUtils.then(keyEntropy, new ICallable<Key, byte[]>() {
            @Override
            public byte[] call(Key key) throws IllegalBlockSizeException, InvalidKeyException {
                byte[] encoded = key.getEncoded();
                // Only the encoded symmetric key goes through RSA, so the RSA input is the key's
                // encoded length whatever the size of the data.
                return AsymmetricCrypto.encryptWithRsa(rsaPublicKey, encoded, 0, encoded.length);
            }
        });

        // Output layout: a 4-byte little-endian length of the RSA block, then the RSA block, then
        // the Rijndael ciphertext. Integer.SIZE / Byte.SIZE is 32 / 8 = 4. A 256-byte RSA block
        // and a 100-byte ciphertext give 4 + 256 + 100 = 360 bytes. The decrypt methods read this
        // layout back, so byte order and field order must stay in step with them.
        try {
            // Wait for everything to go smoothly
            ThreadUtils.allOf(fRijndaelEncrypted, fKeyEncrypted).get();
            byte[] keyEncoded = fKeyEncrypted.get();
            byte[] rjnEncoded = fRijndaelEncrypted.get();

            // Pack the encoded RIJ key and encoded message
            return ByteBuffer.allocate(keyEncoded.length + rjnEncoded.length + Integer.SIZE / Byte.SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(keyEncoded.length)
                .put(keyEncoded)
                .put(rjnEncoded)
                .array();
        } catch (ExecutionException ex) {
            // A failure in either step reaches the caller as IllegalArgumentException, with the
            // original cause kept.
            throw new IllegalArgumentException(ex.getCause());
        }
    }

    /**
     * Asynchronously encrypt data using 2-step asymmetric-symmetric encoding method.
     * @param rsaPublicKey RSA public key to encode the symmetric key with
     * @param data Buffer with data to encode
     * @param dataOffset Source data offset
     * @param dataLength Source data length
     * @return Future representing pending results of encoding
     */
    public static Future<byte[]> encryptWith2StepEncodingAsync(
            @NonNull final PublicKey rsaPublicKey, @NonNull final byte[] data,
            final int dataOffset, final int dataLength) {
        // Generate Rijndael key
        Future<Key> keyEntropy = SymmetricCrypto.generateRijndaelKeyAsync();

        // Start encrypting the message
        final Future<byte[]> fRijndaelEncrypted = ThreadUtils.then(keyEntropy, new ICallable<Key, byte[]>() {
            @Override
            public byte[] call(Key key) {
                return SymmetricCrypto.encryptWithRijndael(key, data, dataOffset, dataLength);
            }
        });

        // Start encrypting Rijndael key
        final Future<byte[]> fKeyEncrypted = ThreadUtils.then(keyEntropy, new ICallable<Key, byte[]>() {
            @Override
            public byte[] call(Key key) throws IllegalBlockSizeException, InvalidKeyException {
                byte[] encoded = key.getEncoded();
                return AsymmetricCrypto.encryptWithRsa(rsaPublicKey, encoded, 0, encoded.length);
            }
        });

        // Packs the same layout as the blocking version once both parts are done. A failed part
        // makes get() throw inside this callback, so the returned future fails as well.
        return ThreadUtils.then(ThreadUtils.allOf(fRijndaelEncrypted, fKeyEncrypted), new Callable<byte[]>() {
            @Override
            public byte[] call() throws ExecutionException, InterruptedException {
                // Wait for everything to go smoothly
                byte[] keyEncoded = fKeyEncrypted.get();
                byte[] rjnEncoded = fRijndaelEncrypted.get();

                // Pack the encoded RIJ key and encoded message
                return ByteBuffer.allocate(keyEncoded.length + rjnEncoded.length + Integer.SIZE / Byte.SIZE)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(keyEncoded.length)
                    .put(keyEncoded)
                    .put(rjnEncoded)
                    .array();
            }
        });
    }

    /**
     * Encrypt data using 2-step asymmetric-symmetric encoding method and Base-64 encoding.
     * @param rsaPublicKey RSA public key to encode the symmetric key with
     * @param data Buffer with data to encode
     * @param dataOffset Source data offset
     * @param dataLength Source data length
     * @return Encoded data Base-64 string
     * @throws InterruptedException if the current thread was interrupted while waiting
     */
    public static String encryptWith2StepEncodingBase64(@NonNull final PublicKey rsaPublicKey,
            @NonNull final byte[] data, final int dataOffset, final int dataLength)
            throws InterruptedException {
        return Base64.encode(encryptWith2StepEncoding(rsaPublicKey, data, dataOffset, dataLength));
    }

    /**
     * Encrypt data using 2-step asymmetric-symmetric encoding method and Base-64 encoding.
     * @param rsaPublicKey RSA public key to encode the symmetric key with
     * @param data Buffer with data to encode
     * @param dataOffset Source data offset
     * @param dataLength Source data length
     * @return Future of encoding pending result
     */
    public static Future<String> encryptWith2StepEncodingBase64Async(@NonNull final PublicKey rsaPublicKey,
            @NonNull final byte[] data, final int dataOffset, final int dataLength) {
        // The Base64 step runs on the payload future. An encryption failure surfaces here as the
        // ExecutionException thrown by fPayload.get().
        return ThreadUtils.then(
            encryptWith2StepEncodingAsync(rsaPublicKey, data, dataOffset, dataLength),
            new ICallable<Future<? extends byte[]>, String>() {
                public String call(Future<? extends byte[]> fPayload) throws ExecutionException, InterruptedException {
                    return Base64.encode(fPayload.get());
                }
            },
            7);
    }

    /**
     * Decrypt data using 2-step asymmetric-symmetric encoding method.
     * @param rsaPrivateKey RSA private key to decode the symmetric key with
     * @param encodedData Buffer with data to decode
     * @param dataOffset Source data offset
     * @param dataLength Source data length
     * @return Decoded data
     * @throws InvalidCipherTextException if data is corrupted
     * @throws InvalidKeyException if supplied RSA private key turned out to be invalid
     */
    public static byte[] decryptWith2StepEncoding(@NonNull PrivateKey rsaPrivateKey,
            @NonNull byte[] encodedData, int dataOffset, int dataLength)
            throws InvalidCipherTextException, InvalidKeyException {
        // ByteBuffer.wrap with an offset leaves arrayOffset() at 0 and sets position to
        // dataOffset. So arrayOffset() + position() below is an absolute index into encodedData,
        // and remaining() never runs past dataOffset + dataLength. Byte order must match the
        // encrypt side: bytes 00 01 00 00 read as 256 little-endian but 65536 big-endian.
        ByteBuffer bb = ByteBuffer.wrap(encodedData, dataOffset, dataLength)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Sanity check
        if (bb.remaining() < Integer.SIZE / Byte.SIZE) {
            // Fewer than 4 bytes cannot hold the key-length prefix.
            throw new InvalidCipherTextException();
        }

        // Read encoded Rijndael key size
        int keySize = bb.getInt();

        // Verify sizes
        if (keySize <= 0 || keySize > bb.remaining()) {
            // Rejects a zero or negative length, and one that runs past the end of the range. A
            // length equal to remaining() passes and leaves an empty ciphertext for Rijndael.
            // After RSA decryption the position moves past the key, so the rest of the range is
            // the message.
            throw new InvalidCipherTextException();
        }

        // Decrypt Rijndael key
        byte[] key = AsymmetricCrypto
                .decryptWithRsa(rsaPrivateKey, bb.array(), bb.arrayOffset() + bb.position(), keySize);
        ((Buffer) bb).position(bb.position() + keySize);

        // Unpack Rijndael key
        Key rijKey = SymmetricCrypto.rijndaelKeyFromEncoded(key);

        // Decrypt message using Rijndael
        return SymmetricCrypto.decryptWithRijndael(rijKey, bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
    }

    /**
     * Decrypt data using 2-step asymmetric-symmetric encoding method.
     * @param rsaPrivateKey RSA private key to decode the symmetric key with
     * @param encodedData Buffer with data to decode
     * @param dataOffset Source data offset
     * @param dataLength Source data length
     * @return Future of decoded data
     */
    public static Future<byte[]> decryptWith2StepEncodingAsync(@NonNull final PrivateKey rsaPrivateKey,
            @NonNull final byte[] encodedData, final int dataOffset, final int dataLength) {
        // The header checks run on the calling thread. Malformed input comes back as an
        // already-failed future, not as a thrown exception.
        final ByteBuffer bb = ByteBuffer.wrap(encodedData, dataOffset, dataLength)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Sanity check
        if (bb.remaining() < Integer.SIZE / Byte.SIZE) {
            return new FaultedFuture<>(new InvalidCipherTextException("Insufficient buffer size"));
        }

        // Read encoded Rijndael key size
        int keySize = bb.getInt();

        // Verify sizes
        if (keySize <= 0 || keySize > bb.remaining()) {
            // Same message as the short-buffer case, also used for a zero or negative length.
            return new FaultedFuture<>(new InvalidCipherTextException("Insufficient buffer size"));
        }

        // Decrypt Rijndael key
        Future<byte[]> fKey = AsymmetricCrypto.decryptWithRsaAsync(rsaPrivateKey, bb.array(),
                bb.arrayOffset() + bb.position(), keySize);

        // Move to the position after the key
        ((Buffer) bb).position(bb.position() + keySize);

        // Decrypt message at position
        return ThreadUtils.then(fKey, new ICallable<Future<? extends byte[]>, byte[]>() {
            // The callback reads bb later, on another thread. Its position must already sit past
            // the key when this is registered, and bb must not be moved after this point.
            public byte[] call(Future<? extends byte[]> fKey) throws ExecutionException, InterruptedException, InvalidCipherTextException {
                // Unpack Rijndael key
                Key rijKey = SymmetricCrypto.rijndaelKeyFromEncoded(fKey.get());

                // Decrypt message using Rijndael
                return SymmetricCrypto.decryptWithRijndael(rijKey, bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
            }
        }, 7);
    }

    /**
     * Decrypt data using 2-step asymmetric-symmetric encoding method and Base-64 decoding.
     * @param rsaPrivateKey RSA private key to decode the symmetric key with
     * @param encodedDataBase64 Buffer with data to decode
     * @return Decoded data
     * @throws InvalidCipherTextException if data is corrupted
     * @throws InvalidKeyException if supplied RSA private key turned out to be invalid
     */
    public static byte[] decryptWith2StepEncodingBase64(@NonNull PrivateKey rsaPrivateKey,
            @NonNull String encodedDataBase64)
            throws InvalidCipherTextException, InvalidKeyException {
        // The whole decoded array is one payload; the Base64 text has no offset or length
        // arguments.
        byte[] encodedData = Base64.decode(encodedDataBase64);
        return decryptWith2StepEncoding(rsaPrivateKey, encodedData, 0, encodedData.length);
    }

    /**
     * Decrypt data using 2-step asymmetric-symmetric encoding method and Base-64 decoding.
     * @param rsaPrivateKey RSA private key to decode the symmetric key with
     * @param encodedDataBase64 Buffer with data to decode
     * @return Future of decoded data
     */
    public static Future<byte[]> decryptWith2StepEncodingBase64Async(@NonNull final PrivateKey rsaPrivateKey,
        @NonNull final String encodedDataBase64) {
        // Runs the blocking Base64 decrypt on the shared pool. InvalidCipherTextException or
        // InvalidKeyException reaches the caller wrapped in the ExecutionException from get().
        return getAsyncExecService().submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws InvalidCipherTextException, InvalidKeyException {
                return decryptWith2StepEncodingBase64(rsaPrivateKey, encodedDataBase64);
            }
        });
    }
}

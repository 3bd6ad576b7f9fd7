package com.torvetia.odm.companion.util.crypto;

import androidx.annotation.NonNull;

import nielsen.metersdk.utilities.Base64;
import nielsen.metersdk.utilities.crypto.CryptoUtils;
import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.ThreadUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.RijndaelEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.BlockCipherPadding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.paddings.ZeroBytePadding;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * Class that handles symmetrical encryption methods
 */
public final class SymmetricCrypto {
    // /////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // /////////////////////////////////////////////////////////////////////////////

    /** Size of Rijndael encryption key */
    private static final int RIJNDAEL_KEY_SIZE = 256;

    /** Size of Rijndael block */
    private static final int RIJNDAEL_BLOCK_SIZE = 128;

    /** IV size in bytes for Rijndael in CBC mode */
    private static final int RIJNDAEL_IV_SIZE_BYTES = RIJNDAEL_BLOCK_SIZE / Byte.SIZE;

    // /////////////////////////////////////////////////////////////////////////////
    // METHODS
    // /////////////////////////////////////////////////////////////////////////////

    /** generates a new {@code Rijndael} key in PEM format */
    @NonNull
    public static String generateRijndaelKeyPem() {
        // The PEM label is written here and in rijndaelKeyToPemString. rijndaelKeyFromPemString
        // reads only the content and never checks the label.
        return CryptoUtils.pemToString(new PemObject("AES SECRET KEY", generateRijndaelKey().getEncoded()));
    }

    /**
     * generates a new {@code Rijndael} key
     *
     * @return {@code Key} Rijndael secret key
     */
    @NonNull
    static Key generateRijndaelKey() {
        // Produces a 256-bit key, so getEncoded() yields 32 raw bytes. AES is Rijndael with a
        // 128-bit block, which matches RIJNDAEL_BLOCK_SIZE used by the ciphers below.
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(RIJNDAEL_KEY_SIZE, CryptoUtils.getRandomGenerator());
            return keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            // A missing AES provider is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * asynchronously generates a new {@code Rijndael} key in PEM format
     *
     * @return a task which can be awaited; the result is of the
     * type {@code String} and represents the key in PEM format
     */
    public static Future<String> generateRijndaelKeyPemAsync() {
        return ThreadUtils.then(
                generateRijndaelKeyAsync(),
                new ICallable<Key, String>() {
                    @Override
                    public String call(Key input) {
                        return rijndaelKeyToPemString(input);
                    }
                });
    }

    /**
     * asynchronously generates a {@code Rijndael} key
     *
     * @return a task which can be awaited; the result is of {@code Key} type and represents secret Rijndael key
     */
    public static Future<Key> generateRijndaelKeyAsync() {
        // Runs on the shared executor from CryptoUtils. Any exception from key generation reaches
        // the caller as an ExecutionException from get().
        return CryptoUtils.getAsyncExecService().submit(new Callable<Key>() {
            @Override
            public Key call() {
                return generateRijndaelKey();
            }
        });
    }

    /**
     * Converts a {@code Rijndael} secret key into a PEM {@code String}
     *
     * @param key the secret Rijndael key
     * @return a {@code String} containing the key in PEM format
     */
    public static String rijndaelKeyToPemString(@NonNull Key key) {
        return CryptoUtils.pemToString(new PemObject("AES SECRET KEY", key.getEncoded()));
    }

    /**
     * Converts a {@code Rijndael} secret key from its raw encoded bytes
     *
     * @param keyEncoded encoded {@code Rijndael} key
     * @return the {@code Rijndael} key
     */
    static Key rijndaelKeyFromEncoded(@NonNull byte[] keyEncoded) {
        // The bytes are wrapped as they are, with no length check. SecretKeySpec rejects an empty
        // array with IllegalArgumentException.
        return new SecretKeySpec(keyEncoded, "AES");
    }

    /**
     * Converts Rijndael secret key from a PEM-encoded string
     *
     * @param pemKeyStr PEM encoded Rijndael key
     * @return {@code Key}
     * @throws InvalidKeyException if fails to parse {@code String} as PEM-encoded Rijndael key
     */
    public static Key rijndaelKeyFromPemString(@NonNull String pemKeyStr) throws InvalidKeyException {
        byte[] keyEncoded;
        // Only the first PEM object is read and its type label is not checked, so the payload of
        // any PEM block becomes the key bytes.
        try (PemReader rdr = new PemReader(new StringReader(pemKeyStr))) {
            PemObject obj = rdr.readPemObject();
            // readPemObject returns null when no BEGIN line is found, for example in a string that
            // is not PEM.
            if (obj == null) throw new InvalidKeyException("wrong Rijndael key format");
            keyEncoded = obj.getContent();
        } catch (IOException e) {
            // An IOException from the reader, such as a missing END line, is reported as
            // InvalidKeyException.
            throw new InvalidKeyException("wrong Rijndael key format", e);
        }
        return rijndaelKeyFromEncoded(keyEncoded);
    }

    /**
     * Asynchronously converts a Rijndael key from PEM text
     *
     * @param pemKeyStr PEM encoded Rijndael key
     * @return a task which can be awaited; the result is of {@code Key} type and represents Rijndael key
     */
    public static Future<Key> rijndaelKeyFromPemStringAsync(@NonNull final String pemKeyStr) {
        return CryptoUtils.getAsyncExecService().submit(new Callable<Key>() {
            @Override
            public Key call() throws InvalidKeyException {
                return rijndaelKeyFromPemString(pemKeyStr);
            }
        });
    }

    /**
     * Generates new IV for {@code Rijndael} symmetrical cipher in {@code CBC} mode
     *
     * @return new IV {@code byte[]}
     */
    private static byte[] generateRijndaelIv() {
        // 16 bytes, one 128-bit Rijndael block, as CBC needs. A fresh random IV per message gives
        // different ciphertexts for the same plaintext and key.
        byte[] iv = new byte[RIJNDAEL_IV_SIZE_BYTES];
        CryptoUtils.getRandomGenerator().nextBytes(iv);
        return iv;
    }

    /**
     * Encrypts data via {@code Rijndael} algorithm
     *
     * @param key the symmetrical key to encrypt data with
     * @param data the data to encrypt
     * @param offset the offset in a data buffer to start reading from
     * @param length the length of data
     * @return {@code ByteBuffer} containing the IV followed by the encrypted data
     */
    private static ByteBuffer encryptWithRijndaelRaw(@NonNull Key key, @NonNull byte[] data, int offset, int length) {
        // Zero-byte padding fills the last block with 0x00. Decryption must be given a matching
        // padding to strip it again.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new RijndaelEngine(RIJNDAEL_BLOCK_SIZE)),
                new ZeroBytePadding());
        byte[] iv = generateRijndaelIv();
        //add an IV
        cipher.init(true, new ParametersWithIV(new KeyParameter(key.getEncoded()), iv));
        // getOutputSize rounds up to a full block and adds a whole block when the input is already
        // block-aligned: 20 bytes give 32, 16 give 32, 0 give 16. With the 16-byte IV, 20 bytes of
        // data need a 48-byte buffer. The IV goes first so decryption can read it from the front.
        ByteBuffer encryptedBuffer = ByteBuffer.allocate(cipher.getOutputSize(length) + iv.length).put(iv);
        // The cipher writes straight into the backing array after the IV, and ByteBuffer does not
        // see those writes, so its position is advanced by hand. The casts to Buffer bind
        // position(int) to the Buffer method, which exists on every runtime, instead of
        // ByteBuffer's override that only exists from Java 9.
        int len = cipher.processBytes(data, offset, length, encryptedBuffer.array(), encryptedBuffer.position());
        ((Buffer) encryptedBuffer).position(encryptedBuffer.position() + len);
        try {
            // doFinal writes the padded last block. Afterwards position equals the capacity
            // computed above.
            len = cipher.doFinal(encryptedBuffer.array(), encryptedBuffer.position());
            ((Buffer) encryptedBuffer).position(encryptedBuffer.position() + len);
            return encryptedBuffer;
        } catch (InvalidCipherTextException e) {
            // Not expected when encrypting; it is wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts data via {@code Rijndael} algorithm
     *
     * @param key the symmetrical key to encrypt data with
     * @param data the data to encrypt
     * @param offset the offset in a data buffer to start reading from
     * @param length the length of data
     * @return {@code byte[]} containing the IV followed by the encrypted data
     */
    public static byte[] encryptWithRijndael(@NonNull Key key, @NonNull byte[] data, int offset, int length) {
        ByteBuffer encryptedBuffer = encryptWithRijndaelRaw(key, data, offset, length);
        // Normally true because the buffer is sized exactly, and then the backing array is
        // returned without copying. Otherwise only the written prefix is copied.
        if (encryptedBuffer.remaining() == 0) return encryptedBuffer.array();
        byte[] result = new byte[encryptedBuffer.position()];
        ((Buffer) encryptedBuffer).position(0);
        encryptedBuffer.get(result);
        return result;
    }

    /**
     * Asynchronously encrypts data via {@code Rijndael} algorithm
     *
     * @param key the symmetrical key to encrypt data with
     * @param data the data to encrypt
     * @param offset the offset in a data buffer to start reading from
     * @param length the length of data
     * @return a task which can be awaited; the result is of the
     * type {@code byte[]} and represents encrypted data
     */
    public static Future<byte[]> encryptWithRijndaelAsync(
            @NonNull final Key key,
            @NonNull final byte[] data,
            final int offset,
            final int length) {
        return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>() {
            @Override
            public byte[] call() {
                return encryptWithRijndael(key, data, offset, length);
            }
        });
    }

    /** encrypts and converts to Base64 string */
    public static String encryptWithRijndaelBase64(@NonNull Key key, @NonNull byte[] data, int offset, int length) {
        ByteBuffer encryptedBuffer = encryptWithRijndaelRaw(key, data, offset, length);
        // position() is the count of bytes written, IV plus ciphertext.
        return Base64.encode(encryptedBuffer.array(), encryptedBuffer.position());
    }

    /**
     * Encrypts the data using supplied {@code key}
     *
     * @param key PEM encoded Rijndael key used to encrypt the data
     * @param data data to encrypt
     * @param offset starting offset for data
     * @param length size of data
     * @return Base64 {@code string} of encrypted data
     * @throws InvalidKeyException if the key cannot be parsed
     */
    public static String encryptWithRijndaelBase64(@NonNull String key, @NonNull byte[] data, int offset, int length)
            throws InvalidKeyException {
        // The PEM string is parsed on every call. Callers encrypting repeatedly can parse once and
        // use the Key overload.
        Key rijndaelKey = rijndaelKeyFromPemString(key);
        return encryptWithRijndaelBase64(rijndaelKey, data, offset, length);
    }

    /** asynchronously encrypts and converts to Base64 string */
    public static Future<String> encryptWithRijndaelBase64Async(
            @NonNull final Key key,
            @NonNull final byte[] data,
            final int offset,
            final int length) {
        return CryptoUtils.getAsyncExecService().submit(new Callable<String>() {
            @Override
            public String call() {
                return encryptWithRijndaelBase64(key, data, offset, length);
            }
        });
    }

    /**
     * Encrypts the data using supplied {@code key}
     *
     * @param key PEM encoded Rijndael key used to encrypt the data
     * @param data data to encrypt
     * @param offset starting offset for data
     * @param length size of data
     * @return a task which can be awaited; the result is {@code Base64}
     * {@code string} of encrypted data; not expected to throw any
     * exceptions; in case of errors faulted task will contain
     * {@code InvalidKeyException}
     */
    public static Future<String> encryptWithRijndaelBase64Async(
            @NonNull String key,
            @NonNull final byte[] data,
            final int offset,
            final int length) {
        // The continuation receives the parse future itself. Its get() rethrows a parse failure,
        // such as InvalidKeyException, wrapped in ExecutionException.
        return ThreadUtils.then(
                rijndaelKeyFromPemStringAsync(key),
                new ICallable<Future<? extends Key>, String>() {
                    @Override
                    public String call(Future<? extends Key> input) throws ExecutionException, InterruptedException {
                        return encryptWithRijndaelBase64(input.get(), data, offset, length);
                    }
                },
                7);
    }

    /**
     * Decrypt data which were encrypted with
     * {@link SymmetricCrypto#encryptWithRijndael(Key, byte[], int, int)}
     *
     * @param encryptionKey PEM encoded Rijndael key
     * @param encryptedData Base64 encoded encrypted data
     * @param blockCipherPadding padding for block cipher
     * @return {@code byte[]} of raw data
     * @throws InvalidKeyException if the key cannot be parsed
     * @throws InvalidCipherTextException if the data format is wrong
     */
    public static byte[] decryptWithRijndaelBase64(
            @NonNull String encryptionKey,
            @NonNull String encryptedData,
            BlockCipherPadding blockCipherPadding)
            throws InvalidKeyException, InvalidCipherTextException {
        return decryptWithRijndaelBase64(
                rijndaelKeyFromPemString(encryptionKey),
                encryptedData,
                blockCipherPadding);
    }

    /**
     * Decrypt data which were encrypted with
     * {@link SymmetricCrypto#encryptWithRijndael(Key, byte[], int, int)}
     *
     * @param encryptionPassword PEM encoded Rijndael key
     * @param encryptedData encrypted data
     * @param blockCipherPadding padding for block cipher
     * @return {@code byte[]} of raw data
     * @throws InvalidKeyException if the key cannot be parsed
     * @throws InvalidCipherTextException if the data format is wrong
     */
    public static byte[] decryptWithRijndael(
            @NonNull String encryptionPassword,
            @NonNull byte[] encryptedData,
            BlockCipherPadding blockCipherPadding)
            throws InvalidKeyException, InvalidCipherTextException {
        // encryptionPassword is parsed as a PEM key, like the key argument of the other overloads.
        // The whole array, IV included, is passed on.
        return decryptWithRijndael(
                rijndaelKeyFromPemString(encryptionPassword),
                encryptedData,
                0,
                encryptedData.length,
                blockCipherPadding);
    }

    /**
     * Decrypt data which were encrypted with
     * {@link SymmetricCrypto#encryptWithRijndael(Key, byte[], int, int)}
     *
     * @param key decryption key
     * @param encryptedDataB64 Base64 encoded encrypted data
     * @param blockCipherPadding padding for block cipher
     * @return {@code byte[]} of raw data
     * @throws InvalidCipherTextException if the data format is wrong
     */
    public static byte[] decryptWithRijndaelBase64(
            @NonNull Key key,
            @NonNull String encryptedDataB64,
            BlockCipherPadding blockCipherPadding)
            throws InvalidCipherTextException {
        //get the base-64 decoded from the message
        byte[] encryptedData = Base64.decode(encryptedDataB64);
        // The decoded bytes must be the IV followed by ciphertext, the layout written by
        // encryptWithRijndaelRaw.
        return decryptWithRijndael(key, encryptedData, 0, encryptedData.length, blockCipherPadding);
    }

    /**
     * Decrypt data which were encrypted with
     * {@link SymmetricCrypto#encryptWithRijndael(Key, byte[], int, int)}
     *
     * @param key decryption key
     * @param encryptedData encrypted data, prefixed with the IV
     * @param offset offset in the data buffer
     * @param length size of data
     * @param blockCipherPadding padding for block cipher
     * @return {@code byte[]} of raw data
     * @throws InvalidCipherTextException if the data format is wrong
     */
    public static byte[] decryptWithRijndael(
            @NonNull Key key,
            @NonNull byte[] encryptedData,
            int offset,
            int length,
            BlockCipherPadding blockCipherPadding)
            throws InvalidCipherTextException {
        // The padding must match the one used to encrypt. Data from encryptWithRijndaelRaw needs
        // ZeroBytePadding.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                new CBCBlockCipher(new RijndaelEngine(RIJNDAEL_BLOCK_SIZE)),
                blockCipherPadding);
        // The IV is taken from the first 16 bytes at offset, so the input must be laid out as IV
        // then ciphertext.
        cipher.init(
                false,
                new ParametersWithIV(
                        new KeyParameter(key.getEncoded()),
                        encryptedData,
                        offset,
                        RIJNDAEL_IV_SIZE_BYTES));
        // length must be at least 16, and the part after the IV must be whole 16-byte blocks, or
        // the cipher rejects it. For example, 48 bytes in give 32 bytes of ciphertext.
        int encryptedLength = length - RIJNDAEL_IV_SIZE_BYTES;
        // When decrypting, getOutputSize is an upper bound that still counts padding. 32 bytes of
        // ciphertext give a 32-byte buffer even if the plaintext was 20 bytes.
        byte[] rv = new byte[cipher.getOutputSize(encryptedLength)];
        int len = cipher.processBytes(encryptedData, offset + RIJNDAEL_IV_SIZE_BYTES, encryptedLength, rv, 0);
        // doFinal strips the padding and returns only the bytes kept, so len can be less than
        // rv.length. A padding that finds invalid padding raises InvalidCipherTextException.
        len += cipher.doFinal(rv, len);
        //trim the unused tail of the output buffer
        if (len < rv.length) {
            byte[] resized = new byte[len];
            System.arraycopy(rv, 0, resized, 0, len);
            rv = resized;
        }
        return rv;
    }
}

/*
 * Encrypts and decrypts SDK data with AES in CBC mode with PKCS5 padding. The key is the 16-byte
 * MD5 digest of a device hardware ID followed by a fixed secret suffix. getKey hashes the current
 * hardware ID, while getKeyLegacy hashes an older hardware ID once and caches the Base64 form of
 * the digest in the OLD_KEY preference. The wrap methods handle streams and put a fresh random
 * 16-byte IV ahead of the ciphertext. The encodeBuffer and decodeBuffer methods handle strings as
 * Base64 text that either starts with a random IV or relies on the fixed CONST_IV, and they reuse
 * ciphers and keys kept in static fields under the class monitor.
 */
package nielsen.metersdk.utilities;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nielsen.metersdk.fdl.FDL;

public class EncryptUtils
{
	/**
	 * Fixed IV used whenever a caller passes useConstantIV. With it no IV is stored in the output,
	 * so encoding the same text with the same key gives the same result, and decoding must pass
	 * the same flag.
	 */
	private static final byte[]       CONST_IV        ={ -72, 102, -105, -87, -123, -116, -72, 1, -104, 29, -24, 79, -88, -22, -93, -119 };
	/**
	 * Appended to the hardware ID before hashing, so changing it changes every derived key and
	 * leaves existing ciphertext undecodable.
	 */
	private static final String       NIELSEN_SECRET  = "NsenScred";
	private static final String       AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
	private static final String       AES                  = "AES";
	private static final String       MD5             = "MD5";
	private static final String       LOG_TAG                    = "EncryptUtils";
	private static final String       AES_NOT_SUPPORTED          = "AES encryption not supported";
	private static final String       PKCS5PADDING_NOT_SUPPORTED = "PKCS5Padding not supported";
	private static final String       ERROR_GENERATING_KEY       = "Error while generating the key";
	private static final String       INVALID_KEY                = "Invalid key";
	private static final String       INVALID_CIPHER_PARAMS      = "Invalid Cipher parameters";
	private static final String       ARRAY_NEEDED_WAS_LARGER_THAN_DEFAULT_MAX_SIZE = "Array needed was larger than default max size: ";
	private static final String       BUFFER_STRING_NULL                             = "bufferString is null";
	private static final String       ILLEGAL_BLOCK_SIZE                             = "Illegal block size";
	private static final String       BAD_PADDING                                    = "Bad padding";
	private static final String       ERROR_DECODING                                 = "Error decoding: ";
	/**
	 * Equals the size of the shared bytes buffer, 102400.
	 */
	public static final int           MAX_BYTES                                      = 100 * 1024;
	public static final boolean       ENCRYPT_ENABLED                                = true;
	/**
	 * Preference key under which getKeyLegacy stores the Base64 form of the legacy key digest.
	 */
	public static final String        OLD_KEY = "old_key";
	/**
	 * Guards the shared ivBytes and bytes buffers used by the short encodeBuffer overloads.
	 */
	private static final Object lock      = new Object();
	/**
	 * Scratch IV for random-IV encoding. It is overwritten on every such call, so only one encode
	 * may use it at a time.
	 */
	private static final byte[]       ivBytes = new byte[16];
	/**
	 * Shared 100 KiB output buffer. Results larger than this get a new array instead.
	 */
	private static final byte[]       bytes   = new byte[100 * 1024];
	/**
	 * getBasicKey returns this very array rather than a copy, so a caller that writes into it
	 * changes it for every later caller.
	 */
	private static final byte[] cryptKey =
	{
	  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Cipher and key caches for the buffer methods, created on first use and kept for the life of
	 * the process. The normal and legacy encode and decode paths each keep their own pair. Each
	 * call re-inits the cipher with its own key and IV, which is why the methods using them are
	 * synchronized.
	 */
	private static Cipher mEncodeCipher                                 = null;
	private static SecretKeySpec mEncodeKey                             = null;
	private static Cipher mEncodeCipherLegacy                           = null;
	private static SecretKeySpec mEncodeKeyLegacy                       = null;
	private static Cipher mDecodeCipher                                 = null;
	private static SecretKeySpec mDecodeKey                             = null;
	private static Cipher mDecodeCipherLegacy                           = null;
	private static SecretKeySpec mDecodeKeyLegacy                       = null;

	/**
	 * Returns the raw 16-byte MD5 digest of the string's bytes in the platform default charset.
	 * Returns null for null input or when MD5 is unavailable.
	 */
	private static byte[] pureMd5(final String input)
	{
		if (input == null)
			return null;
		try
		{
			final MessageDigest messageDigest = MessageDigest.getInstance(MD5);
			return messageDigest.digest(input.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			// MD5 unavailable
		}
		return null;
	}

	/**
	 * A null digest makes SecretKeySpec throw IllegalArgumentException, which every caller logs
	 * and turns into a failure.
	 */
	private static byte[] getKey(Context context)
	{
		final String hardwareID = Utility.getHardwareID(context);
		return pureMd5(new StringBuilder(hardwareID).append(NIELSEN_SECRET).toString());
	}

	public static byte[] getBasicKey()
	{
		return EncryptUtils.cryptKey;
	}

	/**
	 * Loops because one read may return fewer bytes than asked. At end of stream it stops early,
	 * leaving the remaining IV bytes zero without reporting the short read.
	 */
	private static void readIV(final InputStream in, final byte[] iv) throws IOException
	{
		int off = 0;
		while (off < iv.length)
		{
			final int n = in.read(iv, off, iv.length - off);
			if (n < 0)
				break;
			off += n;
		}
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex digits. BigInteger with signum 1 treats the
	 * digest as positive, and toString(16) drops leading zeros, so the loop restores them. For
	 * example, a digest starting with byte 0x0a gives 31 characters and gains one '0'.
	 */
	public static String hashMd5(final String value)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			final MessageDigest messageDigest = MessageDigest.getInstance(MD5);
			final byte[] digest = messageDigest.digest(value.getBytes());
			final BigInteger bigInt = new BigInteger(1, digest);
			String hashText = bigInt.toString(16);
			while (hashText.length() < 32)
			{
				hashText = new StringBuilder("0").append(hashText).toString();
			}
			return hashText;
		}
		catch (NoSuchAlgorithmException e)
		{
			ExceptionUtil.getInstance();
			FDL.w(LOG_TAG, "Exception", e);
		}
		return null;
	}

	/**
	 * Returns a stream that encrypts everything written to it with the current key, after writing
	 * the IV to out in the clear; wrapInputStream reads this layout back. Every setup failure is
	 * logged and rethrown as a SecurityException.
	 */
	public static OutputStream wrapOutputStream(Context context, final OutputStream out) throws SecurityException, IOException
	{
		final Cipher cipher;
		try
		{
			cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		}
		catch (NoSuchAlgorithmException e)
		{
			FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
			throw new SecurityException();
		}
		catch (NoSuchPaddingException e)
		{
			FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
			throw new SecurityException();
		}
		final SecureRandom random = new SecureRandom();
		final byte[] iv = new byte[16];
		random.nextBytes(iv);
		final IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		// The IV is written before the key is built, so a key failure still leaves these 16 bytes
		// in out.
		out.write(iv);
		SecretKeySpec skeySpec;
		try
		{
			skeySpec = new SecretKeySpec(getKey(context), AES);
		}
		catch (IllegalArgumentException e2)
		{
			FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e2);
			throw new SecurityException();
		}
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			throw new SecurityException();
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			throw new SecurityException();
		}
		// The caller must close the returned stream so the final padded block is flushed to out.
		return new CipherOutputStream(out, cipher);
	}

	/**
	 * Same layout as wrapOutputStream but with the legacy key. Here a failed cipher lookup or key
	 * build returns null, while init failures still throw SecurityException, so callers must
	 * handle both outcomes.
	 */
	public static OutputStream wrapLegacyOutputStream(Context context, final OutputStream out) throws SecurityException, IOException
	{
		final Cipher cipher;
		try
		{
			cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		}
		catch (NoSuchAlgorithmException e)
		{
			FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
			return null;
		}
		catch (NoSuchPaddingException e)
		{
			FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
			return null;
		}
		SecretKeySpec skeySpec;
		try
		{
			skeySpec = new SecretKeySpec(getKeyLegacy(context), AES);
		}
		catch (IllegalArgumentException e2)
		{
			FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e2);
			return null;
		}
		// Unlike wrapOutputStream, the key is built before the IV is written, so a key failure
		// returns null with nothing written to out.
		final SecureRandom random = new SecureRandom();
		final byte[] iv = new byte[16];
		random.nextBytes(iv);
		final IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		out.write(iv);
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			throw new SecurityException();
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			throw new SecurityException();
		}
		return new CipherOutputStream(out, cipher);
	}

	/**
	 * Decrypts a stream written by wrapOutputStream, using the current key and the IV stored at
	 * its head.
	 */
	public static InputStream wrapInputStream(Context context, final InputStream in) throws SecurityException, IOException
	{
		final Cipher cipher;
		try
		{
			cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		}
		catch (NoSuchAlgorithmException e)
		{
			FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
			throw new SecurityException();
		}
		catch (NoSuchPaddingException e)
		{
			FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
			throw new SecurityException();
		}
		final byte[] iv = new byte[16];
		// Consumes the IV from in, so the returned stream starts at the first ciphertext byte. A
		// stream shorter than 16 bytes leaves the rest of the IV zero.
		readIV(in, iv);
		final IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		SecretKeySpec skeySpec;
		try
		{
			skeySpec = new SecretKeySpec(getKey(context), AES);
		}
		catch (IllegalArgumentException e2)
		{
			FDL.e(LOG_TAG, ERROR_GENERATING_KEY);
			throw new SecurityException();
		}
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			throw new SecurityException();
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			throw new SecurityException();
		}
		return new CipherInputStream(in, cipher);
	}

	/**
	 * Legacy-key counterpart of wrapInputStream, with the same split between returning null and
	 * throwing as wrapLegacyOutputStream.
	 */
	public static InputStream wrapLegacyInputStream(Context context, final InputStream in) throws SecurityException, IOException
	{
		final Cipher cipher;
		try
		{
			cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
		}
		catch (NoSuchAlgorithmException e)
		{
			FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
			return null;
		}
		catch (NoSuchPaddingException e)
		{
			FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
			return null;
		}
		SecretKeySpec skeySpec;
		try
		{
			skeySpec = new SecretKeySpec(getKeyLegacy(context), AES);
		}
		catch (IllegalArgumentException e2)
		{
			FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e2);
			return null;
		}
		// The key is built before the IV is read, so a key failure returns null without consuming
		// any input.
		final byte[] iv = new byte[16];
		readIV(in, iv);
		final IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			throw new SecurityException();
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			throw new SecurityException();
		}
		return new CipherInputStream(in, cipher);
	}

	/**
	 * Encodes with the current device key into the shared scratch buffers. lock keeps those
	 * buffers to one user at a time.
	 */
	public synchronized static String encodeBuffer(final Context context, final String bufferString, final boolean useConstantIV)
	{
		synchronized (lock)
		{
			return encodeBuffer(context, bufferString, useConstantIV, ivBytes, bytes);
		}
	}

	/**
	 * Encodes with a caller-supplied raw key instead of the device key. The key must have an AES
	 * length such as 16 bytes, otherwise init fails and null is returned.
	 */
	public synchronized static String encodeBuffer(final Context context, final String bufferString, final boolean useConstantIV, final byte[] key)
	{
		synchronized (lock)
		{
			final SecretKeySpec skeySpec = new SecretKeySpec(key, AES);
			return encodeBuffer(context, bufferString, useConstantIV, ivBytes, bytes, skeySpec);
		}
	}

	/**
	 * Derives and caches the current device key on the first call. Later calls reuse mEncodeKey
	 * whatever context they pass.
	 */
	public synchronized static String encodeBuffer(final Context context, final String bufferString, final boolean useConstantIV, final byte[] ivBytes, final byte[] bytes)
	{
		if (mEncodeKey == null)
		{
			try
			{
				mEncodeKey = new SecretKeySpec(getKey(context), AES);
			}
			catch (IllegalArgumentException e)
			{
				FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e);
				return null;
			}
		}
		return encodeBuffer(context, bufferString, useConstantIV, ivBytes, bytes, mEncodeKey);
	}

	/**
	 * Core encoder: encrypts the string's default-charset bytes with key, puts the IV in front
	 * unless useConstantIV is set, and Base64-encodes the result. The caller's ivBytes and bytes
	 * arrays serve as scratch space.
	 */
	public synchronized static String encodeBuffer(final Context context, final String bufferString, final boolean useConstantIV, final byte[] ivBytes, byte[] bytes, final SecretKeySpec key)
	{
		if (bufferString == null)
		{
			FDL.e(LOG_TAG, BUFFER_STRING_NULL);
			return null;
		}
		final byte[] rawText = bufferString.getBytes();
		if (mEncodeCipher == null)
		{
			try
			{
				mEncodeCipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
			}
			catch (NoSuchAlgorithmException e)
			{
				FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
				return null;
			}
			catch (NoSuchPaddingException e)
			{
				FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
				return null;
			}
		}
		final IvParameterSpec ivParamSpec;
		boolean appendIV;
		if (useConstantIV)
		{
			appendIV = false;
			ivParamSpec = new IvParameterSpec(CONST_IV);
		}
		else
		{
			// The random IV is written into the caller's ivBytes array, so that array's contents
			// change on every call.
			final SecureRandom random = new SecureRandom();
			random.nextBytes(ivBytes);
			ivParamSpec = new IvParameterSpec(ivBytes);
			appendIV = true;
		}
		try
		{
			mEncodeCipher.init(Cipher.ENCRYPT_MODE, key, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			return null;
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			return null;
		}
		byte[] cipherText;
		try
		{
			cipherText = mEncodeCipher.doFinal(rawText);
		}
		catch (IllegalBlockSizeException e5)
		{
			FDL.e(LOG_TAG, ILLEGAL_BLOCK_SIZE, e5);
			return null;
		}
		catch (BadPaddingException e6)
		{
			FDL.e(LOG_TAG, BAD_PADDING, e6);
			return null;
		}
		// With PKCS5 padding the ciphertext is the input length rounded up to the next multiple of
		// 16, plus a whole block when the input is already a multiple of 16. A 20-byte string
		// gives 32 bytes of ciphertext, and with the IV finalBytesLength becomes 48.
		int finalBytesLength = cipherText.length;
		if (appendIV)
		{
			finalBytesLength = ivBytes.length + cipherText.length;
			// Only a result larger than the buffer, above 102400 bytes for the shared one, gets a
			// fresh array. The caller's buffer is left untouched in that case.
			if (bytes.length < finalBytesLength)
			{
				FDL.d(LOG_TAG, new StringBuilder(ARRAY_NEEDED_WAS_LARGER_THAN_DEFAULT_MAX_SIZE).append(finalBytesLength).toString());
				System.arraycopy(ivBytes, 0, bytes = new byte[finalBytesLength], 0, ivBytes.length);
				System.arraycopy(cipherText, 0, bytes, ivBytes.length, cipherText.length);
			}
			else
			{
				System.arraycopy(ivBytes, 0, bytes, 0, ivBytes.length);
				System.arraycopy(cipherText, 0, bytes, ivBytes.length, cipherText.length);
			}
		}
		else
		{
			// Without an IV the output is just the ciphertext, copied into the buffer or into a
			// larger new array.
			if (bytes.length < finalBytesLength)
				bytes = new byte[finalBytesLength];
			System.arraycopy(cipherText, 0, bytes, 0, cipherText.length);
		}
		// The length is passed because bytes may be longer than the result and hold leftover data
		// from earlier calls past it.
		return Base64.encode(bytes, finalBytesLength);
	}

	/**
	 * Same as the three-argument encodeBuffer but with the legacy key.
	 */
	public synchronized static String encodeBufferLegacy(final Context context, final String bufferString, final boolean useConstantIV)
	{
		synchronized (lock)
		{
			return encodeBufferLegacy(context, bufferString, useConstantIV, ivBytes, bytes);
		}
	}

	/**
	 * Legacy copy of the core encoder. It uses the cached legacy key rather than taking one as an
	 * argument.
	 */
	public synchronized static String encodeBufferLegacy(final Context context, final String bufferString, final boolean useConstantIV, final byte[] ivBytes, byte[] bytes)
	{
		if (bufferString == null)
		{
			FDL.e(LOG_TAG, BUFFER_STRING_NULL);
			return null;
		}
		final byte[] rawText = bufferString.getBytes();
		if (mEncodeCipherLegacy == null)
		{
			try
			{
				mEncodeCipherLegacy = Cipher.getInstance(AES_CBC_PKCS5PADDING);
			}
			catch (NoSuchAlgorithmException e)
			{
				FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
				return null;
			}
			catch (NoSuchPaddingException e)
			{
				FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
				return null;
			}
		}
		// The legacy key is derived once per process and reused on every later call.
		if (mEncodeKeyLegacy == null)
		{
			try
			{
				mEncodeKeyLegacy = new SecretKeySpec(getKeyLegacy(context), AES);
			}
			catch (IllegalArgumentException e2)
			{
				FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e2);
				return null;
			}
		}
		final IvParameterSpec ivParamSpec;
		boolean appendIV;
		if (useConstantIV)
		{
			appendIV = false;
			ivParamSpec = new IvParameterSpec(CONST_IV);
		}
		else
		{
			final SecureRandom random = new SecureRandom();
			random.nextBytes(ivBytes);
			ivParamSpec = new IvParameterSpec(ivBytes);
			appendIV = true;
		}
		try
		{
			mEncodeCipherLegacy.init(Cipher.ENCRYPT_MODE, mEncodeKeyLegacy, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			return null;
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			return null;
		}
		byte[] cipherText;
		try
		{
			cipherText = mEncodeCipherLegacy.doFinal(rawText);
		}
		catch (IllegalBlockSizeException e5)
		{
			FDL.e(LOG_TAG, ILLEGAL_BLOCK_SIZE, e5);
			return null;
		}
		catch (BadPaddingException e6)
		{
			FDL.e(LOG_TAG, BAD_PADDING, e6);
			return null;
		}
		int finalBytesLength = cipherText.length;
		if (appendIV)
		{
			finalBytesLength = ivBytes.length + cipherText.length;
			if (bytes.length < finalBytesLength)
			{
				FDL.d(LOG_TAG, new StringBuilder(ARRAY_NEEDED_WAS_LARGER_THAN_DEFAULT_MAX_SIZE).append(finalBytesLength).toString());
				System.arraycopy(ivBytes, 0, bytes = new byte[finalBytesLength], 0, ivBytes.length);
				System.arraycopy(cipherText, 0, bytes, ivBytes.length, cipherText.length);
			}
			else
			{
				System.arraycopy(ivBytes, 0, bytes, 0, ivBytes.length);
				System.arraycopy(cipherText, 0, bytes, ivBytes.length, cipherText.length);
			}
		}
		else
		{
			if (bytes.length < finalBytesLength)
				bytes = new byte[finalBytesLength];
			System.arraycopy(cipherText, 0, bytes, 0, cipherText.length);
		}
		return Base64.encode(bytes, finalBytesLength);
	}

	/**
	 * Reverses encodeBuffer with the current device key. It Base64-decodes the input, takes the IV
	 * from the first 16 bytes unless useConstantIV is set, decrypts the rest and builds a string
	 * in the default charset. useConstantIV must match the value used when encoding, and any
	 * failure returns null.
	 */
	public synchronized static String decodeBuffer(final Context context, final String encodedBufferString, final boolean useConstantIV)
	{
		if (mDecodeCipher == null)
		{
			try
			{
				mDecodeCipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
			}
			catch (NoSuchAlgorithmException e)
			{
				FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
				return null;
			}
			catch (NoSuchPaddingException e)
			{
				FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
				return null;
			}
		}
		if (mDecodeKey == null)
		{
			try
			{
				mDecodeKey = new SecretKeySpec(getKey(context), AES);
			}
			catch (IllegalArgumentException e2)
			{
				FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e2);
				return null;
			}
		}
		// A null decode result is treated as malformed input and logged together with the input
		// text.
		byte[] encryptionBytes = Base64.decode(encodedBufferString);
		if (encryptionBytes == null)
		{
			FDL.e(LOG_TAG, new StringBuilder(ERROR_DECODING).append(encodedBufferString).toString());
			return null;
		}
		final IvParameterSpec ivParamSpec;
		int start = 0;
		if (useConstantIV)
		{
			ivParamSpec = new IvParameterSpec(CONST_IV);
		}
		else
		{
			// Input too short to hold an IV returns null without logging; for example, 10 decoded
			// bytes cannot hold the 16-byte IV.
			if (encryptionBytes.length < 16)
			{
				return null;
			}
			ivParamSpec = new IvParameterSpec(encryptionBytes, 0, 16);
			start = 16;
		}
		try
		{
			mDecodeCipher.init(Cipher.DECRYPT_MODE, mDecodeKey, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			return null;
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			return null;
		}
		byte[] plainText;
		try
		{
			// In the random-IV layout the ciphertext starts at offset 16. A remainder that is not
			// a multiple of 16 raises IllegalBlockSizeException.
			plainText = mDecodeCipher.doFinal(encryptionBytes, start, encryptionBytes.length - start);
		}
		catch (IllegalBlockSizeException e5)
		{
			FDL.e(LOG_TAG, ILLEGAL_BLOCK_SIZE, e5);
			return null;
		}
		catch (BadPaddingException e6)
		{
			FDL.e(LOG_TAG, BAD_PADDING, e6);
			return null;
		}
		return new String(plainText);
	}

	/**
	 * Legacy-key twin of decodeBuffer, reading the layout written by encodeBufferLegacy.
	 */
	public synchronized static String decodeBufferLegacy(final Context context, final String encodedBufferString, final boolean useConstantIV)
	{
		if (mDecodeCipherLegacy == null)
		{
			try
			{
				mDecodeCipherLegacy = Cipher.getInstance(AES_CBC_PKCS5PADDING);
			}
			catch (NoSuchAlgorithmException e)
			{
				FDL.e(LOG_TAG, AES_NOT_SUPPORTED, e);
				return null;
			}
			catch (NoSuchPaddingException e)
			{
				FDL.e(LOG_TAG, PKCS5PADDING_NOT_SUPPORTED, e);
				return null;
			}
		}
		if (mDecodeKeyLegacy == null)
		{
			try
			{
				mDecodeKeyLegacy = new SecretKeySpec(getKeyLegacy(context), AES);
			}
			catch (IllegalArgumentException e2)
			{
				FDL.e(LOG_TAG, ERROR_GENERATING_KEY, e2);
				return null;
			}
		}
		byte[] encryptionBytes = Base64.decode(encodedBufferString);
		if (encryptionBytes == null)
		{
			FDL.e(LOG_TAG, new StringBuilder(ERROR_DECODING).append(encodedBufferString).toString());
			return null;
		}
		final IvParameterSpec ivParamSpec;
		int start = 0;
		if (useConstantIV)
		{
			ivParamSpec = new IvParameterSpec(CONST_IV);
		}
		else
		{
			if (encryptionBytes.length < 16)
			{
				return null;
			}
			ivParamSpec = new IvParameterSpec(encryptionBytes, 0, 16);
			start = 16;
		}
		try
		{
			mDecodeCipherLegacy.init(Cipher.DECRYPT_MODE, mDecodeKeyLegacy, ivParamSpec);
		}
		catch (InvalidKeyException e3)
		{
			FDL.e(LOG_TAG, INVALID_KEY, e3);
			return null;
		}
		catch (InvalidAlgorithmParameterException e4)
		{
			FDL.e(LOG_TAG, INVALID_CIPHER_PARAMS, e4);
			return null;
		}
		byte[] plainText;
		try
		{
			plainText = mDecodeCipherLegacy.doFinal(encryptionBytes, start, encryptionBytes.length - start);
		}
		catch (IllegalBlockSizeException e5)
		{
			FDL.e(LOG_TAG, ILLEGAL_BLOCK_SIZE, e5);
			return null;
		}
		catch (BadPaddingException e6)
		{
			FDL.e(LOG_TAG, BAD_PADDING, e6);
			return null;
		}
		return new String(plainText);
	}

	/**
	 * Prefers the digest already stored under OLD_KEY, and recomputes it from the old hardware ID
	 * only when that preference is missing or fails to decode. The result is then stored, so later
	 * calls keep the same key even if that ID changes.
	 */
	private static byte[] getKeyLegacy(final Context context)
	{
		byte[] md5hash = null;

		final String cryptKeyStr = MeterSdkParams.getInstance().getStringPref(context, OLD_KEY);
		if (cryptKeyStr != null)
		{
			md5hash = Base64.decode(cryptKeyStr);
		}

		if (md5hash == null)
		{
			String str2 = LegacyUtility.getInstance().getOldEMMHardwareID(context, true);
			md5hash = pureMd5(new StringBuilder(str2).append(NIELSEN_SECRET).toString());

			str2 = Base64.encode(md5hash);
			MeterSdkParams.getInstance().putStringPref(context, OLD_KEY, str2);
			FDL.d(LOG_TAG, OLD_KEY);
		}

		return md5hash;
	}

}

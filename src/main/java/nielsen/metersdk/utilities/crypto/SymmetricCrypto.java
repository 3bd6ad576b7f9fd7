/*
 * Generates Rijndael keys, turns them to and from PEM text, and encrypts and decrypts byte arrays
 * with Rijndael in CBC mode with zero-byte padding, using the spongycastle lightweight API. Each
 * encryption draws a new 16-byte IV from CryptoUtils' random generator and puts it in front of the
 * ciphertext. Decryption reads the IV back from those first 16 bytes, so both sides depend on that
 * layout. The PEM-string and Base64 overloads parse or encode, then hand off to the Key-based
 * methods. Each Async variant runs the same work on CryptoUtils' shared executor and returns a
 * Future.
 */
package nielsen.metersdk.utilities.crypto;

import androidx.annotation.NonNull;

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

import nielsen.metersdk.utilities.Base64;
import nielsen.metersdk.utilities.threading.ICallable;
import nielsen.metersdk.utilities.threading.ThreadUtils;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.RijndaelEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.paddings.ZeroBytePadding;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

public final class SymmetricCrypto
{
	/**
	 * Key length in bits given to the KeyGenerator; 256 bits makes getEncoded() return 32 bytes.
	 */
	private static final int RIJNDAEL_KEY_SIZE = 256;

	/**
	 * Block size in bits for RijndaelEngine; 128 bits means 16-byte cipher blocks, which the IV
	 * size below must match.
	 */
	private static final int RIJNDAEL_BLOCK_SIZE = 128;

	/**
	 * CBC needs an IV of exactly one block, 128 / 8 = 16 bytes; decryption also skips this many
	 * bytes of prefix.
	 */
	private static final int RIJNDAEL_IV_SIZE_BYTES = 16;

	@NonNull
	public static String generateRijndaelKeyPem
	()
	{
		// Round trip: the PEM text returned here is what rijndaelKeyFromPemString accepts.
		return rijndaelKeyToPemString(generateRijndaelKey());
	}

	@NonNull
	static Key generateRijndaelKey
	()
	{
		try
		{
			// The JCA generator only supplies random key bytes; encryption and decryption use
			// those bytes through RijndaelEngine.
			final KeyGenerator keyGen = KeyGenerator.getInstance("AES");

			// Key material comes from the shared generator in CryptoUtils, the same source used
			// for IVs.
			keyGen.init(RIJNDAEL_KEY_SIZE, CryptoUtils.getRandomGenerator());

			return keyGen.generateKey();
		}
		catch (final NoSuchAlgorithmException e)
		{
			// should never happen;
			throw new RuntimeException(e);
		}
	}

	public static Future<String> generateRijndaelKeyPemAsync
	()
	{
		// The ICallable receives the generated Key and converts it to PEM, so the returned Future
		// yields the PEM string.
		return ThreadUtils.then(generateRijndaelKeyAsync(), new ICallable<Key, String>()
		{
			@Override
			public String call(final Key key)
			{
				return rijndaelKeyToPemString(key);
			}
		});
	}

	public static Future<Key> generateRijndaelKeyAsync
	()
	{
		return CryptoUtils.getAsyncExecService().submit(new Callable<Key>()
		{
			@Override
			public Key call
			()
			{
				return generateRijndaelKey();
			}
		});
	}

	public static String rijndaelKeyToPemString
	(
		@NonNull
		final Key key
	)
	{
		// The PEM content is the raw encoded key, 32 bytes for a key made by generateRijndaelKey.
		return CryptoUtils.pemToString(new PemObject("AES SECRET KEY", key.getEncoded()));
	}

	static Key rijndaelKeyFromEncoded
	(
		@NonNull
		final byte[] encodedKey
	)
	{
		// No length check here; RijndaelEngine rejects key lengths it does not support when a
		// cipher is initialised with the key.
		return new SecretKeySpec(encodedKey, "AES");
	}

	public static Key rijndaelKeyFromPemString
	(
		@NonNull
		final String keyString
	)
		throws InvalidKeyException
	{
		final StringReader stringReader = new StringReader(keyString);

		try (PemReader pemReader = new PemReader(stringReader))
		{
			// readPemObject returns null when no PEM block is found. The block's type label is not
			// compared with "AES SECRET KEY", so the content of any PEM block is used as the key.
			final PemObject pemObject = pemReader.readPemObject();

			if (null == pemObject)
			{
				throw new InvalidKeyException("wrong Rijndael key format");
			}

			return rijndaelKeyFromEncoded(pemObject.getContent());
		}
		catch (final IOException e)
		{
			// An IOException from the reader, such as a missing END line, is reported as
			// InvalidKeyException.
			throw new InvalidKeyException("wrong Rijndael key format", e);
		}
	}

	public static Future<Key> rijndaelKeyFromPemStringAsync
	(
		@NonNull
		final String keyString
	)
	{
		// An InvalidKeyException from parsing comes out of Future.get() wrapped in an
		// ExecutionException.
		return CryptoUtils.getAsyncExecService().submit(new Callable<Key>()
		{
			@Override
			public Key call
			()
				throws InvalidKeyException
			{
				return rijndaelKeyFromPemString(keyString);
			}
		});
	}

	private static byte[] generateRijndaelIv
	()
	{
		// A fresh random IV on every call means encrypting the same data twice gives different
		// output.
		final byte[] iv = new byte[RIJNDAEL_IV_SIZE_BYTES];

		CryptoUtils.getRandomGenerator().nextBytes(iv);

		return iv;
	}

	private static ByteBuffer encryptWithRijndaelRaw
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] data,
		final int offset,
		final int length
	)
	{
		// A new cipher is built on every call, so calls running on the executor share no cipher
		// state.
		final PaddedBufferedBlockCipher paddedBufferedBlockCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RijndaelEngine(RIJNDAEL_BLOCK_SIZE)), new ZeroBytePadding());

		final byte[] iv = generateRijndaelIv();

		// true selects encryption; the key bytes and the new IV go in together.
		paddedBufferedBlockCipher.init(true, new ParametersWithIV(new KeyParameter(rijndaelKey.getEncoded()), iv));

		// Layout is IV then ciphertext. For 20 input bytes, getOutputSize rounds up to 32 with
		// 16-byte blocks, so the buffer is 16 + 32 = 48 bytes and put leaves position at 16.
		final ByteBuffer output = ByteBuffer.allocate(paddedBufferedBlockCipher.getOutputSize(length) + iv.length).put(iv);

		// Writing through array() does not move the buffer, so position is advanced by hand to the
		// end of what processBytes wrote.
		final int bytesProcessed = paddedBufferedBlockCipher.processBytes(data, offset, length, output.array(), output.position());

		((Buffer) output).position(output.position() + bytesProcessed);

		try
		{
			// Finalising the encrypted data
			final int bytesFinished =  paddedBufferedBlockCipher.doFinal(output.array(), output.position());

			((Buffer) output).position(output.position() + bytesFinished);

			// Position now marks the end of IV plus ciphertext; callers use position() as the
			// length, not the array length.
			return output;
		}
		catch (final InvalidCipherTextException e)
		{
			// this should never happen
			throw new RuntimeException(e);
		}
	}

	public static byte[] encryptWithRijndael
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] data,
		final int offset,
		final int length
	)
	{
		// The buffer holds IV and ciphertext with position at the end of the written bytes.
		final ByteBuffer encryptedData = encryptWithRijndaelRaw(rijndaelKey, data, offset, length);

		// When the cipher filled the whole allocation, the backing array is already the exact
		// result and no copy is made.
		if (0 == encryptedData.remaining())
		{
			// no unused buffer
			return encryptedData.array();
		}

		// Otherwise only the written prefix, IV plus ciphertext, is copied out.
		final byte[] output = new byte[encryptedData.position()];

		((Buffer) encryptedData).position(0);
		// The rewind above is needed so get reads from index 0 rather than from the end of the
		// data.
		encryptedData.get(output);

		return output;
	}

	public static Future<byte[]> encryptWithRijndaelAsync
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] data,
		final int dataOffset,
		final int dataLength
	)
	{
		return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
		{
			@Override
			public byte[] call
			()
			{
				return encryptWithRijndael(rijndaelKey, data, dataOffset, dataLength);
			}
		});
	}

	public static String encryptWithRijndaelBase64
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] data,
		final int offset,
		final int length
	)
	{
		final ByteBuffer encryptedData = encryptWithRijndaelRaw(rijndaelKey, data, offset, length);

		// The written length, position(), is passed with the backing array because the array may
		// be longer than what the cipher produced.
		return Base64.encode(encryptedData.array(), encryptedData.position());
	}

	public static Future<String> encryptWithRijndaelBase64Async
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] data,
		final int dataOffset,
		final int dataLength
	)
	{
		return CryptoUtils.getAsyncExecService().submit(new Callable<String>()
		{
			@Override
			public String call
			()
			{
				return encryptWithRijndaelBase64(rijndaelKey, data, dataOffset, dataLength);
			}
		});
	}

	public static String encryptWithRijndaelBase64
	(
		@NonNull
		final String rijndaelKeyPem,
		@NonNull
		final byte[] data,
		final int offset,
		final int length
	)
		throws InvalidKeyException
	{
		// The PEM text is parsed on every call; InvalidKeyException reaches the caller before any
		// encryption starts.
		return encryptWithRijndaelBase64(rijndaelKeyFromPemString(rijndaelKeyPem), data, offset, length);
	}

	public static Future<String> encryptWithRijndaelBase64Async
	(
		@NonNull
		final String rijndaelKeyPem,
		@NonNull
		final byte[] data,
		final int dataOffset,
		final int dataLength
	)
	{
		// The ICallable gets the key Future itself and blocks on get(); a PEM parse failure
		// surfaces there as ExecutionException.
		return ThreadUtils.then(rijndaelKeyFromPemStringAsync(rijndaelKeyPem), new ICallable<Future<? extends Key>, String>()
		{
			@Override
			public String call(final Future<? extends Key> rijndaelKeyF)
				throws ExecutionException, InterruptedException
			{
				return encryptWithRijndaelBase64(rijndaelKeyF.get(), data, dataOffset, dataLength);
			}
		}, 7);
	}

	public static byte[] decryptWithRijndaelBase64
	(
		@NonNull
		final String rijndaelKeyPem,
		@NonNull
		final String encodedData
	)
		throws InvalidKeyException, InvalidCipherTextException
	{
		// Parses the PEM key first, then decrypts through the Key overload.
		return decryptWithRijndaelBase64(rijndaelKeyFromPemString(rijndaelKeyPem), encodedData);
	}

	public static Future<byte[]> decryptWithRijndaelBase64Async
	(
		@NonNull
		final String rijndaelKeyPem,
		@NonNull
		final String encodedData
	)
	{
		// As with encryption, a bad PEM key surfaces as ExecutionException from the Future's
		// get().
		return ThreadUtils.then(rijndaelKeyFromPemStringAsync(rijndaelKeyPem), new ICallable<Future<? extends Key>, byte[]>()
		{
			@Override
			public byte[] call(final Future<? extends Key> rijndaelKeyF)
				throws ExecutionException, InterruptedException, InvalidCipherTextException
			{
				return decryptWithRijndaelBase64(rijndaelKeyF.get(), encodedData);
			}
		}, 7);
	}

	public static byte[] decryptWithRijndaelBase64
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final String encodedData
	)
		throws InvalidCipherTextException
	{
		// The decoded bytes must be a 16-byte IV followed by ciphertext, the layout
		// encryptWithRijndaelRaw produces.
		final byte[] decodedData = Base64.decode(encodedData);

		return decryptWithRijndael(rijndaelKey, decodedData, 0, decodedData.length);
	}

	public static Future<byte[]> decryptWithRijndaelBase64Async
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final String encodedData
	)
	{
		return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
		{
			@Override
			public byte[] call
			()
				throws InvalidCipherTextException
			{
				return decryptWithRijndaelBase64(rijndaelKey, encodedData);
			}
		});
	}

	public static byte[] decryptWithRijndael
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] encodedData,
		final int encodedDataOffset,
		final int encodedDataLength
	)
		throws InvalidCipherTextException
	{
		// setup cipher parameters with key and IV
		final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RijndaelEngine(RIJNDAEL_BLOCK_SIZE)), new ZeroBytePadding());

		// Must hold the same key bytes used for encryption.
		final KeyParameter keyParam	= new KeyParameter(rijndaelKey.getEncoded());

		// The IV is read from the first 16 bytes at encodedDataOffset, so encodedDataLength must
		// be at least 16; the ciphertext follows directly.
		final CipherParameters params = new ParametersWithIV(keyParam, encodedData, encodedDataOffset, RIJNDAEL_IV_SIZE_BYTES);

		// init cipher
		cipher.init(false, params);

		// alloc return buffer
		final int outputSize = cipher.getOutputSize(encodedDataLength - RIJNDAEL_IV_SIZE_BYTES);

		// Sized from the ciphertext length without the IV: 48 encoded bytes give 32.
		byte[] output = new byte[outputSize];

		// decode data
		int length = cipher.processBytes(encodedData, encodedDataOffset + RIJNDAEL_IV_SIZE_BYTES, encodedDataLength - RIJNDAEL_IV_SIZE_BYTES, output, 0);

		// For decryption, doFinal strips trailing zero bytes through ZeroBytePadding. A 20-byte
		// message padded to 32 therefore ends with length 20.
		length += cipher.doFinal(output, length);

		// When padding was removed, the result is copied into an array of exactly length bytes.
		if (outputSize > length)
		{
			// adjust length
			final byte[] newOutput = new byte[length];

			// Copies the 20 useful bytes of the 32-byte example into the new array.
			System.arraycopy(output, 0, newOutput, 0, length);

			output = newOutput;
		}

		return output;
	}

	public static Future<byte[]> decryptWithRijndaelAsync
	(
		@NonNull
		final Key rijndaelKey,
		@NonNull
		final byte[] encodedData,
		final int encodedDataOffset,
		final int encodedDataLength
	)
	{
		return CryptoUtils.getAsyncExecService().submit(new Callable<byte[]>()
		{
			@Override
			public byte[] call
			()
				throws InvalidCipherTextException
			{
				return decryptWithRijndael(rijndaelKey, encodedData, encodedDataOffset, encodedDataLength);
			}
		});
	}
}

package com.raldenor.andmob;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP (RFC 4226) and OCRA (RFC 6287) on HMAC-SHA1, as Profile uses them.
 */
public class OneTimePasswordAlgorithm {

	// Luhn check digit over the low digits of num, doubling from the rightmost digit
	public static int calcChecksum(long num, int digits) {
		boolean doubleDigit = true;
		int total = 0;
		while (0 < digits--) {
			int digit = (int) (num % 10);
			num /= 10;
			if (doubleDigit) {
				digit = 2 * digit;
				if (digit > 9)
					digit -= 9;
			}
			total += digit;
			doubleDigit = !doubleDigit;
		}
		int result = total % 10;
		if (result > 0)
			result = 10 - result;
		return result;
	}

	// the value as 8 bytes, big-endian
	public static byte[] SerializeInt(long value) {
		byte[] text = new byte[8];
		for (int i = text.length - 1; i >= 0; i--) {
			text[i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return text;
	}

	public static String generateOTP(byte[] secret, long movingFactor, int codeDigits,
			boolean addChecksum, int truncationOffset) {
		return generateOTP(secret, SerializeInt(movingFactor), codeDigits, addChecksum, truncationOffset);
	}

	public static String generateOTP(byte[] secret, byte[] text, int codeDigits,
			boolean addChecksum, int truncationOffset) {
		byte[] hash = hmacSha1(secret, text);
		// an offset outside the hash takes dynamic truncation
		int offset = hash[hash.length - 1] & 0xf;
		if ((0 <= truncationOffset) && (truncationOffset < (hash.length - 4)))
			offset = truncationOffset;
		long otp = truncate(hash, offset) % pow10(codeDigits);
		int digits = codeDigits;
		if (addChecksum) {
			otp = (otp * 10) + calcChecksum(otp, codeDigits);
			digits++;
		}
		return pad(Long.toString(otp), digits);
	}

	/**
	 * OCRA for suites "OCRA-1:HOTP-SHA1-d:[C-]QNxx[-P][-Sxxx][-T]": the data is the suite, a 0 byte,
	 * the counter (C), the numeric question as hex padded to 128 bytes, the SHA-1 of the PIN (P),
	 * the session (S) and the minutes since the epoch (T).
	 */
	public static String generateOCRA(String suite, byte[] key, int counter, String question,
			String pin, String session, long time) {
		String[] parts = suite.split(":");
		String function = parts[1];
		int codeDigits = Integer.parseInt(function.substring(function.lastIndexOf('-') + 1));

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] suiteBytes = suite.getBytes();
		data.write(suiteBytes, 0, suiteBytes.length);
		data.write(0);
		for (String input : parts[2].split("-")) {
			byte[] b;
			if (input.equals("C"))
				b = SerializeInt(counter);
			else if (input.startsWith("Q"))
				b = questionBytes(question);
			else if (input.startsWith("P"))
				b = Encryptor.doSHA1(pin.getBytes());
			else if (input.startsWith("S"))
				b = session.getBytes();
			else if (input.startsWith("T"))
				b = SerializeInt(time / 60000);
			else
				continue;
			data.write(b, 0, b.length);
		}

		byte[] hash = hmacSha1(key, data.toByteArray());
		long otp = truncate(hash, hash[hash.length - 1] & 0xf) % pow10(codeDigits);
		return pad(Long.toString(otp), codeDigits);
	}

	// a numeric question in hex, zero-padded on the right to 128 bytes
	private static byte[] questionBytes(String question) {
		String hex = new BigInteger(question.equals("") ? "0" : question, 10).toString(16);
		StringBuffer padded = new StringBuffer(hex);
		while (padded.length() < 256)
			padded.append('0');
		byte[] b = new byte[128];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(padded.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static byte[] hmacSha1(byte[] key, byte[] text) {
		try {
			Mac hmac = Mac.getInstance("HmacSHA1");
			hmac.init(new SecretKeySpec(key, "RAW"));
			return hmac.doFinal(text);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long truncate(byte[] hash, int offset) {
		return ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
	}

	private static long pow10(int digits) {
		long power = 1;
		for (int i = 0; i < digits; i++)
			power *= 10;
		return power;
	}

	private static String pad(String s, int digits) {
		StringBuffer result = new StringBuffer(s);
		while (result.length() < digits)
			result.insert(0, '0');
		return result.toString();
	}
}

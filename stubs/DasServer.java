/*
 * Stand-in for the authentication service that andmob downloads and synchronises tokens with. The
 * real service can't be had here; this small replacement answers the three calls the app makes
 * (das.downloadToken, das.activateToken, das.syncToken) on TextRPC's text wire, from the token
 * records of a tokens file, and computes the token bytes, RC4 and HOTPs itself. Its state (which
 * tokens are active, their counters) lives in memory while it runs. It listens on 127.0.0.1 only.
 *
 * Usage: java stubs/DasServer.java PORT TOKENS-FILE
 *   PORT 0 takes a free port. The first line printed is the service URL to give the app.
 *
 * Tokens file: one token a line, fields split by '|', lines starting with '#' ignored:
 *   serial|activation code|type|counter|timer|sleep|digits|checksum (0/1)|two-way (0/1)|sync size|
 *   client key (40 hex digits)|server key (40 hex digits)|token name|user name|app name|app id|app URL|
 *   expiry (seconds since 1970, -1 for none)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DasServer {
	// how far ahead of its counter a token's OTPs are looked for when it is synchronised
	static final int SYNC_WINDOW = 20;

	static class Token {
		String serial, activationCode, tokenName, userName, appName, appId, appUrl;
		int type, counter, timer, sleep, digits, syncSize, expiry;
		boolean checksum, twoWay, active;
		byte[] clientKey, serverKey;
	}

	static final Map<String, Token> tokens = new HashMap<>();
	static String serviceUrl;

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			Token t = new Token();
			t.serial = f[0];
			t.activationCode = f[1];
			t.type = Integer.parseInt(f[2]);
			t.counter = Integer.parseInt(f[3]);
			t.timer = Integer.parseInt(f[4]);
			t.sleep = Integer.parseInt(f[5]);
			t.digits = Integer.parseInt(f[6]);
			t.checksum = f[7].equals("1");
			t.twoWay = f[8].equals("1");
			t.syncSize = Integer.parseInt(f[9]);
			t.clientKey = hex(f[10]);
			t.serverKey = hex(f[11]);
			t.tokenName = f[12];
			t.userName = f[13];
			t.appName = f[14];
			t.appId = f[15];
			t.appUrl = f[16];
			t.expiry = Integer.parseInt(f[17]);
			tokens.put(t.serial, t);
		}

		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println(serviceUrl);
	}

	// request: the method's name on a line, then a line per parameter; reply: the result word,
	// then a line per returned value
	static String answer(String body) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : body.split("\r?\n"))
			if (!line.isEmpty())
				lines.add(line);
		List<Object> params = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			params.add(value(line));

		switch (lines.get(0)) {
		case "das.downloadToken": {
			Token t = tokens.get((String) params.get(0));
			String error = check(t, (byte[]) params.get(1));
			if (error != null)
				return reply(str(error));
			byte[] encrypted = rc4(md5(t.activationCode.getBytes()), tokenBytes(t));
			return reply(str("OK"), "B64=" + Base64.getEncoder().encodeToString(encrypted));
		}
		case "das.activateToken": {
			Token t = tokens.get((String) params.get(0));
			String error = check(t, (byte[]) params.get(1));
			if (error != null)
				return reply(str(error));
			t.active = true;
			return reply(str("OK"));
		}
		case "das.syncToken": {
			Token t = tokens.get((String) params.get(0));
			if (t == null)
				return reply(str("C-TSN-NOT-FOUND"));
			if (!t.active)
				return reply(str("S-TOKEN-INACTIVE"));
			if (t.type != 0 && t.type != 4)
				return reply(str("C-OTP-TYPE"));
			String[] otps = ((String) params.get(1)).split(",");
			for (int start = t.counter; start <= t.counter + SYNC_WINDOW; start++) {
				int n = 0;
				while (n < otps.length && otps[n].equals(hotp(t, start + n)))
					n++;
				if (n == otps.length) {
					t.counter = start + n;
					return reply(str("OK"));
				}
			}
			return reply(str("S-TOKEN-OUT-SYNC"));
		}
		default:
			return "UNKNOWN-METHOD\r\n";
		}
	}

	static String check(Token t, byte[] acHash) {
		if (t == null)
			return "C-TSN-NOT-FOUND";
		if (!Arrays.equals(sha1(t.activationCode.getBytes()), acHash))
			return "C-TAC";
		return null;
	}

	static Object value(String line) {
		int pos = line.indexOf('=');
		String type = line.substring(0, pos), v = line.substring(pos + 1);
		switch (type) {
		case "STR":
			return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
		case "INT":
			return Integer.valueOf(v);
		case "BOOL":
			return v.equals("1");
		default:
			return Base64.getDecoder().decode(v);
		}
	}

	static String str(String s) {
		return "STR=\"" + s + "\"";
	}

	static String reply(String... values) {
		StringBuilder sb = new StringBuilder("OK\r\n");
		for (String v : values)
			sb.append(v).append("\r\n");
		return sb.toString();
	}

	// the token as the app's Profile.Init reads it
	static byte[] tokenBytes(Token t) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeByte('{');
		dos.writeByte(t.type);
		dos.writeInt(t.counter);
		dos.writeShort(t.timer);
		dos.writeShort(t.sleep);
		dos.writeByte(t.digits);
		dos.writeByte((t.checksum ? 1 : 0) | (t.twoWay ? 2 : 0));
		dos.writeByte(t.syncSize);
		dos.writeInt(t.expiry);
		dos.write(t.clientKey);
		dos.write(t.serverKey);
		for (String s : new String[] { t.serial, serviceUrl, t.tokenName, t.userName, t.appName, t.appId })
			writeString(dos, s);
		dos.writeShort(0); // no app icon
		writeString(dos, t.appUrl);
		dos.writeByte('}');
		return bos.toByteArray();
	}

	static void writeString(DataOutputStream dos, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		dos.writeByte(b.length);
		dos.write(b);
	}

	// RFC 4226 HOTP with dynamic truncation, and the Luhn digit appended for checksum tokens
	static String hotp(Token t, long counter) {
		byte[] hash;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(t.clientKey, "RAW"));
			hash = mac.doFinal(new byte[] { (byte) (counter >> 56), (byte) (counter >> 48), (byte) (counter >> 40),
					(byte) (counter >> 32), (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8),
					(byte) counter });
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		int off = hash[19] & 0xf;
		long code = ((hash[off] & 0x7fL) << 24) | ((hash[off + 1] & 0xffL) << 16) | ((hash[off + 2] & 0xffL) << 8)
				| (hash[off + 3] & 0xffL);
		code %= (long) Math.pow(10, t.digits);
		int digits = t.digits;
		if (t.checksum) {
			int sum = 0;
			long n = code;
			for (int i = 0; i < t.digits; i++, n /= 10) {
				int d = (int) (n % 10) * (i % 2 == 0 ? 2 : 1);
				sum += d > 9 ? d - 9 : d;
			}
			code = code * 10 + (10 - sum % 10) % 10;
			digits++;
		}
		return String.format("%0" + digits + "d", code);
	}

	// RC4 over the data, as the app's Encryptor undoes it
	static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int tmp = s[i]; s[i] = s[j]; s[j] = tmp;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int tmp = s[i]; s[i] = s[j]; s[j] = tmp;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	static byte[] md5(byte[] b) {
		return digest("MD5", b);
	}

	static byte[] sha1(byte[] b) {
		return digest("SHA-1", b);
	}

	static byte[] digest(String algorithm, byte[] b) {
		try {
			return MessageDigest.getInstance(algorithm).digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}

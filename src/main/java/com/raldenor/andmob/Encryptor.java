/*
 * Encrypts and decrypts byte arrays with the RC4 stream cipher, using keys made by hashing.
 * Encrypt builds a key string from the first set system property in a fixed list plus the stored
 * PIN, hashes it with SHA-1, and runs RC4 over the data. The one-argument Decrypt calls Encrypt,
 * because RC4 undoes itself with the same key. The single shared instance holds the PIN, so SetPin
 * must run before Encrypt if the key is to include it.
 */
package com.raldenor.andmob;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class Encryptor {

	static Encryptor _instance = null;
	/**
	 * Stays null until SetPin or getLockFactor fills it, and both use the same default string in
	 * place of a missing PIN.
	 */
	String m_strPin = null;
    
	private Encryptor() {        
	}

	public static Encryptor getInstance() {
		if (_instance == null) {
			_instance = new Encryptor();
		}
		return _instance;
	}
    
	public void SetPin(String pin) {    
		// A null or empty pin falls back to a fixed default, so the key string never holds null.
		if (pin != null && pin.equals("") == false)
			m_strPin = pin;
		else
			m_strPin = "S_SET_PIN";
	} 

	public byte[] Decrypt(byte[] byteEncrypted, byte[] byteKey) throws Exception
	{
		// A new engine on each call starts the keystream from its beginning, so matching calls
		// with one key give matching output.
		StreamCipher streamCipher = new RC4Engine();
		KeyParameter kp = new KeyParameter(byteKey);
		streamCipher.init(false, kp);        
            
		int byteEncryptedLength = byteEncrypted.length;      
		byte[] bA = new byte[byteEncryptedLength];
		streamCipher.processBytes(byteEncrypted, 0, byteEncryptedLength, bA, 0);
        
		return bA;
	} 

	public byte[] Decrypt(byte[] bEncrypted, String strAC) throws Exception
	{
		// The MD5 digest makes a 16-byte RC4 key, built from the string's bytes in the platform
		// default charset.
		byte[] bKey = doMD5(strAC.getBytes());        
		return Decrypt(bEncrypted, bKey);
	}

	public byte[] Decrypt(byte[] byteEncrypted) throws Exception {
		return Encrypt(byteEncrypted);
	} 

	public byte[] Encrypt(byte[] byteText) throws Exception
	{
		String strLocked = getLockFactor();       
		byte[] byteLockFactor = strLocked.getBytes();
		// The SHA-1 digest makes a 20-byte RC4 key.
		byte[] bKey = doSHA1(byteLockFactor);
		return Decrypt(byteText, bKey);
	} 

	public static byte[] doSHA1(byte[] b) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}        
		md.reset();
		md.update(b);
		return md.digest();
	}
    
	public static byte[] doMD5(byte[] b) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {   
			e.printStackTrace();
		}        
		md.reset();
		md.update(b);
		return md.digest();
	}

	// MD5 digest zero-padded to 20 bytes
	public static byte[] doMD5_20L(byte[] b) {
		byte[] bTmp = doMD5(b);

		// The result is the 16 MD5 bytes followed by four zero bytes at indexes 16 to 19.
		byte bufReturn[] = new byte[20];
    
		System.arraycopy(bTmp, 0, bufReturn, 0, bTmp.length);

		for(int k = 0; k < 4; ++k) {
			bufReturn[16 + k] = 0;
		}
		return (bufReturn) ;
	}
    
	// Key material: first available system property followed by the PIN
	private String getLockFactor() {
		String strPlat = null;
		String strHl = null;

		String[] vProps = {                    
			"com.nokia.mid.imei",
			"com.nokia.IMEI",
			"com.siemens.IMEI",
			"com.sonyericsson.imei",
			"IMEI",
			"phone.imei",
			"phone.mcc",
			"phone.cid",
			"phone.mnc",
			"phone.lai",
			"microedition.platform",
			"microedition.encoding",
			"microedition.configuration",
			"microedition.profiles",
			"microedition.locale",
			"microedition.io.file.FileConnection.version",
			"file.separator",
			"microedition.pim.version",
			"microedition.commports",
			"microedition.hostname",
			"microedition.smartcardslots",
			"microedition.location.version",
			"microedition.sip.version",
			"microedition.m3g.version",
			"microedition.jtwi.version",
			"wireless.messaging.sms.smsc",
			"wireless.messaging.mms.mmsc",
			"CHAPI-Version",
			"java.version",
			"java.vm.name",
			"java.vendor",
			"java.vm.version",
			"os.name",
			"os.arch",
			"os.version",
			"user.name"
			};

                    
		// The list order sets priority, and the first property that is not null wins.
		for (int i = 0; i < vProps.length; i++) {
			strPlat = System.getProperty(vProps[i]);
			if (strPlat != null)
				break;
		}

		// If no property is set, the key material is only the PIN.
		if (strPlat == null) {
			strPlat = "";
		}
    
		if (m_strPin == null)
			m_strPin = "S_SET_PIN";
		// For example, property value "abc" with PIN "1234" gives "abc1234".
		strHl = strPlat + m_strPin;
        
		return strHl;
	}

}

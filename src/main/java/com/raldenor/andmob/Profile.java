/*
 * Holds one OTP token's settings, keys and service details, and produces one-time passwords and
 * signatures from them. A profile is filled in one of three ways: decrypting an SMS payload and
 * parsing its braced binary layout in Init, decoding an 18-digit seed string, or decode() on bytes
 * earlier produced by encode() for local storage. The GenerateOTP and Sign methods pick an
 * algorithm from m_nTokenType and combine the key with the counter, a time step or caller data.
 * m_bModified and m_nID record whether the item must be written out and whether it was ever
 * stored.
 */
package com.raldenor.andmob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

//This class contains all the data of current Token.
public class Profile 
{
	/**
	 * Set by Init, the seed constructor and Use(); cleared only through SetModified(false).
	 */
	private boolean m_bModified = false;   // when set, will be stored to local storage

	/**
	 * Stays -1 until storage assigns an ID; IsNewItem() tests exactly this value.
	 */
	public int m_nID = -1; // unique ID of this profile item, only available after saved to local storage

	// About Token itself
	public int m_nTokenType;			// event based(hotp - 0), time based(totp - 1), two factors(ocra - 3), 
										// event based ocra use challenge as counter factor(ocra-4),time based ocra use epoch counter as timer factor(ocra - 5)
	public boolean m_bChecksum;			// checksum flag passed to OTP generation
	public boolean m_bTwoWay;			// if has sever otp mechanism
	public boolean m_bLockToDevice;	// bind with one specified device
	public int m_nDigits;				// number of digits to generate
	public int m_nSleep;				// authentication code refresh rate
	public int m_nTimer;				// OTP refresh rate
	public int m_nSyncSize;		// allowed moving window range when step periodically
	public int m_nCounter;				// counter of this token
	
	
	// About Service Provider
	public String m_strAppName;		// service provider name
	public String m_strAppID;			// service provider id
	public String m_strServiceURL;	// URL Address to access the target service
	public Date m_expiryDate; 			// the expired date of this profile
	public String m_strTokenSN;	// unique identifier to this token.
	public String m_strTokenName;		// the name of token.
	public String m_strUserName;		// user id provide by service provider
	public String m_strAppURL;			// URL Address to hint user how to access target service 
	public String m_strLabel;			// user friendly label to represent target service to user
	public byte[] m_byteAppIcon;		// app icon
	
	//About Algorithm
	public byte[] m_byteClientKey;  // key used for client OTP
	public byte[] m_byteServerKey;	// key used for server OTP

	public Profile()
	{
		m_bModified = false;
		m_nID = -1;
	}

	/**
	 * Reads a string prefixed by one unsigned length byte, so 0 to 255 bytes, decoded with the
	 * platform default charset.
	 */
	protected String readString(DataInputStream dis) throws IOException
	{
		int nLen = dis.readUnsignedByte();

		byte[] b = new byte[nLen];
		dis.read(b);

		return new String(b);
	}

	/**
	 * Parses '{', type byte, counter int, timer short, sleep short, digits byte, flag byte, sync
	 * byte, expiry int, two 20-byte keys, six length-prefixed strings, an icon with an
	 * unsigned-short length, the app URL, then '}'; the fields must be read in exactly this order.
	 */
	public void Init (byte[] byteToken) throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(byteToken);
		DataInputStream dis = new DataInputStream(bais);
	
		// check '{'
		if ((char)dis.readByte() != '{')
			throw new Exception("Construct profile from bytes failed.");
		
		m_nTokenType = dis.readByte();
		m_nCounter = dis.readInt();
		m_nTimer = dis.readShort();
		m_nSleep = dis.readShort();
		m_nDigits = dis.readByte();
		// Flag byte bits: 0x01 checksum, 0x02 two-way, 0x04 device lock; e.g. 0x05 sets checksum
		// and device lock only.
		int nCtl = dis.readByte();
		m_bChecksum = (nCtl & 0x01) != 0;
		m_bTwoWay = (nCtl & 0x02) != 0;
		m_bLockToDevice = (nCtl & 0x04) != 0;
		m_nSyncSize = dis.readByte();
		
		// Expired Date, in seconds
		long nTime =  dis.readInt();
		// The int is sign-extended, so only a stored 0xFFFFFFFF matches -1 and maps to the fixed
		// constant date; other values are seconds and are scaled to milliseconds.
		if (nTime == -1)
			m_expiryDate = new Date(253392447600000l);
		else
		    m_expiryDate = new Date(nTime * 1000);
		
		// Client Key
	    m_byteClientKey = new byte[20];
	    dis.read(m_byteClientKey);
	    
	    // Server Key
	    m_byteServerKey = new byte[20];
	    dis.read(m_byteServerKey);
	
		// TokenSN
	    m_strTokenSN = readString(dis);
	    
		// ServiceURL
		m_strServiceURL = readString(dis);
		
		// token name
		m_strTokenName = readString(dis);
		
		// UserName
		m_strUserName = readString(dis);
		
		// Application name
		m_strAppName = readString(dis);
	
		// Application id
		m_strAppID = readString(dis);
		
		// AppIcon
		int nLen = dis.readUnsignedShort();
		m_byteAppIcon = new byte[nLen];
		dis.read(m_byteAppIcon);
		
		// AppURL
		m_strAppURL = readString(dis);

		// Must follow the reads of app name, token name and user name, since generateLabel builds
		// the label from them.
		m_strLabel = generateLabel();
		// check '}'
		if ((char)dis.readByte() != '}')
			throw new Exception("Construct profile from bytes failed.");
	
       // A freshly parsed token is flagged modified and left without an ID so it is saved as a new
       // item.
       m_bModified = true;
       m_nID = -1;
	}

	/**
	 * Decrypts the SMS bytes with the hashed activation code; a null result is turned into an
	 * exception rather than parsed.
	 */
	public Profile (byte[] byteSMS, byte[] byteACHash) throws Exception
	{
		byte[] byteToken = Encryptor.getInstance().Decrypt(byteSMS, byteACHash);
		if (byteToken != null)
		{
			Init(byteToken);
		}
		else
			throw new Exception("Construct profile from bytes failed.");
		      
	}

	public Profile (byte[] byteSMS, String strActivateCode) throws Exception
	{
		int nSMSLen = byteSMS.length;
		int nDecrypted=-1;
		byte[] byteToken = Encryptor.getInstance().Decrypt(byteSMS, strActivateCode);
		if (byteToken != null)
		{
			Init(byteToken);
		}
		else
		{
			throw new Exception("Construct profile failed.SMSLen="+nSMSLen + "Decrypted="+nDecrypted);
		}
	}
	
	/**
	 * Seed layout: digit 0 version (0 or 1), digit 1 serial checksum, digits 2-6 decimal
	 * properties, digits 7-16 key material, digit 17 checksum over the first 17 digits.
	 */
	public Profile(String strName, String strSN, String strSeed) throws Exception
	{
		if (strSeed.length() != 18)
		{
			throw new Exception("S_ERR_SEED_LENGTH");
		}
		
		int nVersion = Integer.parseInt(strSeed.substring(0, 1));
		if (nVersion != 0 && nVersion != 1)
		{
			throw new Exception("S_ERR_SEED_VERSION");
		}
		
		int nSerial = Integer.parseInt(strSN);
		int nCheckSum = OneTimePasswordAlgorithm.calcChecksum(nSerial, strSN.length());
		int nSNCheckSum = Integer.parseInt(strSeed.substring(1, 2));
		if (nSNCheckSum != nCheckSum)
		{
			throw new Exception("S_ERR_SEED_SN_CHECKSUM");
		}
		int nSeedCheckSum = Integer.parseInt(strSeed.substring(17, 18));
		// Seventeen decimal digits stay below 10^17, so the value fits in a long.
		nCheckSum = OneTimePasswordAlgorithm.calcChecksum(Long.parseLong(strSeed.substring(0, 17)), 17);
		if (nSeedCheckSum != nCheckSum)
		{
			throw new Exception("S_ERR_SEED_CHECKSUM");
		}
		
		// Properties
		int nTokenProperties = Integer.parseInt(strSeed.substring(2, 7));
		int nVal = nTokenProperties & 0x03;  // bit 0, 1
		if (nVersion == 1)
		{
			if (nVal == Constant.OTPTYPE_CB)
				nVal = Constant.OTPTYPE_HOTP;
			else if (nVal == Constant.OTPTYPE_TB)
				nVal = Constant.OTPTYPE_TOTP;
		}
		m_nTokenType = nVal;
		m_bChecksum = (nTokenProperties & 0x04)!=0; // bit 2
		m_bTwoWay = (nTokenProperties & 0x08)!=0; // bit 3
		m_bLockToDevice = (nTokenProperties & 0x10)!=0;// bit 4
		nVal = (nTokenProperties & 0xE0) >> 5; // bit 5-7
		m_nDigits = nVal + 5;
		nVal = (nTokenProperties & 0x300) >> 8; // bit 8-9
		// Bits 8-9 map 0,1,2,3 to 5,10,15,30.
		m_nSleep = nVal == 3 ? 30 : (nVal + 1) * 5;
		nVal = (nTokenProperties & 0xc00) >> 10; // bit 10-11
		// Bits 10-11 give 60, 120, 180 or 240.
		m_nTimer = (nVal + 1) * 60;
		nVal = (nTokenProperties & 0x3000) >> 12; // bit 12-13
		m_nSyncSize = nVal + 2;
		
		// Other
		m_nCounter = 1; 
		m_strAppName = "";
		m_strAppID = "";
		m_strServiceURL = "";
		m_expiryDate = new Date(253392447600000l);
		m_strTokenSN = strSN;
		m_strTokenName = strName;
		m_strUserName = "";
		m_strAppURL = "";
		m_strLabel = strName;
		// Seed tokens have no icon, so a fixed marker byte sequence is stored instead.
		m_byteAppIcon = new byte[] { 'n', 'o', 'i', 'c', 'o', 'n' };
		
		// Keys
		String strPrivKey = strSeed.substring(7, 17);
		// The ten key digits' bytes feed both digests, so client and server keys come from the
		// same material.
		byte[] keyBytes = strPrivKey.getBytes(); 
		m_byteClientKey = Encryptor.doSHA1(keyBytes);
		m_byteServerKey = Encryptor.doMD5_20L(keyBytes);

		// Set Modified
		m_bModified = true;
		m_nID = -1;
	}
	
	public void SetModified()
	{
		m_bModified = true;
	}
	
    public boolean IsModified()
    {
       return m_bModified;
    }
    
    public boolean IsNewItem()
    {
       return   m_nID == -1;
    }
    
    /**
     * Serialises every field in a fixed order that decode() must mirror exactly; returns null if
     * any write throws.
     */
    public byte[] encode()
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);    	
    	byte[] result;
    	try
    	{
	    	// writeUTF throws on a null string, which the catch below turns into a null result.
	    	dos.writeUTF(m_strAppName);
			dos.writeUTF(m_strServiceURL);
			dos.writeUTF(m_strAppID);
			dos.writeUTF(m_strTokenSN);
	    	dos.writeUTF(m_strTokenName);
	    	dos.writeUTF(m_strUserName);
	    	dos.writeInt(m_nTokenType);
	    	dos.writeInt(m_nCounter);
	    	dos.writeInt(m_nDigits);
	    	dos.writeBoolean(m_bChecksum);
	    	dos.writeInt(m_nSyncSize );
	    	dos.writeBoolean(m_bTwoWay);
	    	dos.writeInt(m_nTimer);
	    	dos.writeInt(m_nSleep);
	    	dos.writeInt(m_byteClientKey.length);
	    	dos.write(m_byteClientKey);
	    	dos.writeInt(m_byteServerKey.length);
	    	dos.write(m_byteServerKey);
	    	dos.writeBoolean(m_bLockToDevice);
	    	dos.writeLong(m_expiryDate.getTime()/1000);
			dos.writeInt(m_byteAppIcon.length);
			dos.write(m_byteAppIcon);
			
			// AppURL may be null
			if (m_strAppURL == null) m_strAppURL = "";
			dos.writeUTF(m_strAppURL);
	    	dos.writeUTF(m_strLabel);
			
			result = bos.toByteArray();

			dos.close();
	    	bos.close();	    	
	    	
    	}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			result = null;
		}
    	return result;
    }
    
    /**
     * Reads back the layout written by encode(); returns false on any exception, and fields
     * assigned before the failure keep their new values.
     */
    public boolean decode(byte[] data)
    {
    	boolean bSuccess  = false;
    	int nLen;
    	byte[] buf;
    	long nTime;
    	
    	try
    	{

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			
			m_strAppName = dis.readUTF();
			m_strServiceURL = dis.readUTF();
			m_strAppID = dis.readUTF();
			m_strTokenSN = dis.readUTF();
	    	m_strTokenName = dis.readUTF();
	    	m_strUserName = dis.readUTF();
	    	m_nTokenType = dis.readInt();
	    	m_nCounter =  dis.readInt();
	    	m_nDigits = dis.readInt();
	    	m_bChecksum = dis.readBoolean();
	    	m_nSyncSize = dis.readInt();
	    	m_bTwoWay = dis.readBoolean();
	    	m_nTimer = dis.readInt();
	    	m_nSleep = dis.readInt();

			// Keys are length-prefixed, and each is adopted only when read() returns the full
			// count.
			nLen = dis.readInt();
	    	buf = new byte[nLen];
	    	if (dis.read(buf) == nLen)
	    		m_byteClientKey = buf;
			
			nLen = dis.readInt();
	    	buf = new byte[nLen];
	    	if (dis.read(buf) == nLen)
	    		m_byteServerKey = buf;
	    	
			m_bLockToDevice = dis.readBoolean();
	    	nTime = dis.readLong();
	    	// Expiry is stored in seconds and scaled back to milliseconds.
	    	m_expiryDate = new Date(1000 * nTime);
	    	nLen = dis.readInt();
	    	m_byteAppIcon =  new byte[nLen];
	    	dis.read(m_byteAppIcon);
	    	
	    	m_strAppURL = dis.readUTF();
	    	
			m_strLabel =  dis.readUTF();

	    	dis.close();
			bis.close();
			bSuccess = true;
    	}
    	catch (Exception e)
    	{

    	}
    	return bSuccess;
    }

	public void SetModified(boolean b)
	{
		m_bModified = b;
	}

	/**
	 * Advances the event counter after a code is shown and marks the profile so the new counter
	 * gets saved.
	 */
	public void Use()
	{
		m_nCounter++;
		m_bModified = true;
	}
	
	//Genrate OTP out of token seed and current timer
	public String GenerateOTP(byte[] key, long nCurrentTime)
	{
		String strOTP;
		if (m_nTokenType == Constant.OTPTYPE_CB || m_nTokenType == Constant.OTPTYPE_HOTP) // Event based
		{
			strOTP = OneTimePasswordAlgorithm.generateOTP(key, m_nCounter, m_nDigits, m_bChecksum, Constant.INT_TRUNCATION_OFFSET);
		}
		else if (m_nTokenType == Constant.OTPTYPE_TB) // Time based
		{
			long nTime = nCurrentTime / 1000;
			long nFactor = nTime / ((m_nTimer == 0 ? Constant.INT_DEFAULT_TIMER : m_nTimer) / 2);
			strOTP = OneTimePasswordAlgorithm.generateOTP(key, nFactor, m_nDigits, m_bChecksum, Constant.INT_TRUNCATION_OFFSET);
		}
		else if (m_nTokenType == Constant.OTPTYPE_TOTP) // Time based v2
		{
			long nTime = nCurrentTime / 1000;
			long nFactor = nTime / (m_nTimer == 0 ? Constant.INT_DEFAULT_TIMER : m_nTimer);
			strOTP = OneTimePasswordAlgorithm.generateOTP(key, nFactor, m_nDigits, m_bChecksum, Constant.INT_TRUNCATION_OFFSET);
		}
		else if (m_nTokenType == Constant.OTPTYPE_CT) // Event + time
		{
			// The event-plus-time type hashes the serialised counter followed by the serialised
			// time factor as one message.
			byte[] byte1 = OneTimePasswordAlgorithm.SerializeInt(m_nCounter);
			long nTime = nCurrentTime / 1000;
			long nFactor = nTime / ((m_nTimer == 0 ? Constant.INT_DEFAULT_TIMER : m_nTimer) / 2);
			byte[] byte2 = OneTimePasswordAlgorithm.SerializeInt(nFactor);
			byte[] byteText = new byte[byte1.length + byte2.length];
			System.arraycopy(byte1, 0, byteText, 0, byte1.length);
			System.arraycopy(byte2, 0, byteText, byte1.length, byte2.length);
			strOTP = OneTimePasswordAlgorithm.generateOTP(key, byteText, m_nDigits, m_bChecksum, Constant.INT_TRUNCATION_OFFSET);
		}
		else
		{
			// Any other type yields this text rather than a code.
			strOTP = "Server OTP unavailable";
		}
	
		return strOTP;
	}
	
	public String GenerateOTP(byte[] key, byte[] text)
	{
		return OneTimePasswordAlgorithm.generateOTP(key, text, m_nDigits, m_bChecksum, Constant.INT_TRUNCATION_OFFSET);
	}
	
	public String GenerateClientOTP()
	{
		// Passes time 0, so time-based types use factor 0 here.
		return GenerateOTP(m_byteClientKey, 0);
	}
	
	public String GenerateClientOTP(long nCurrentTime)
	{
		return GenerateOTP(m_byteClientKey, nCurrentTime);
	}

	public String GenerateServerOTP(long nCurrentTime)
	{
		// Returns an empty string when the token is not two-way, whereas the byte[] overload
		// returns the "Server OTP unavailable" text.
		return m_bTwoWay ? GenerateOTP(m_byteServerKey, nCurrentTime) : "";
	}

	public String GenerateClientOTP(byte[] text)
	{
		return GenerateOTP(m_byteClientKey, text);
	}

	public String GenerateServerOTP(byte[] text)
	{
		return m_bTwoWay ? GenerateOTP(m_byteServerKey, text) : "Server OTP unavailable";
	}

	/**
	 * An empty or null stored label falls back to a freshly built one without storing it.
	 */
	public String getLabel()
	{
		if (m_strLabel == null || m_strLabel.equals(""))
		{
			return generateLabel();
		}
		else
		{
			return m_strLabel;
		}
	}
	  
	// generate default label as "AppName - TokenName - UserName"
	private String generateLabel()
	{
		// Example: app "Bank", token "Main", user "" gives "Bank - Main"; empty parts add no
		// separator.
		StringBuffer strLabel = new StringBuffer(m_strAppName);
		if ((m_strTokenName != null) && (m_strTokenName.length() != 0))
		{
			strLabel.append(" - ");
			strLabel.append(m_strTokenName);
		}
		if ((m_strUserName != null) && (m_strUserName.length() != 0))
		{
			strLabel.append(" - ");
			strLabel.append(m_strUserName);
		}
		return strLabel.toString();
	 }
	
	/**
	 * Builds an OCRA suite string; e.g. 6 digits, HOTP, PIN "1234" gives
	 * "OCRA-1:HOTP-SHA1-6:C-QN08-P", and TOTP without PIN gives "OCRA-1:HOTP-SHA1-6:QN08-T".
	 */
	private String DoSign(byte[] key, String strData, String strPin, long nCurrentTime)
	{
		String strSuite = "OCRA-1:HOTP-SHA1-" + m_nDigits + ":";
		if (m_nTokenType == Constant.OTPTYPE_HOTP) strSuite += "C-";
		strSuite += "QN08";
		if ((strPin != null) && !strPin.equals("")) strSuite += "-P";
		if (m_nTokenType == Constant.OTPTYPE_TOTP) strSuite += "-T";
		return OneTimePasswordAlgorithm.generateOCRA(strSuite, key, m_nCounter, strData, strPin, "", nCurrentTime);
	
	}

	public String SignClient(String strData, String strPin, long nCurrentTime)
	{
		// Only HOTP and TOTP types sign through OCRA; other types return a plain OTP over the
		// data's default-charset bytes.
		return (m_nTokenType == Constant.OTPTYPE_HOTP || m_nTokenType == Constant.OTPTYPE_TOTP) ? DoSign(m_byteClientKey, strData, strPin, nCurrentTime) : GenerateClientOTP(strData.getBytes());
	}

	public String SignServer(String strData, String strPin, long nCurrentTime)
	{
		// Same choice as SignClient but with the server key, so a non-two-way profile of another
		// type returns the unavailable text.
		return (m_nTokenType == Constant.OTPTYPE_HOTP || m_nTokenType == Constant.OTPTYPE_TOTP) ? DoSign(m_byteServerKey, strData, strPin, nCurrentTime) : GenerateServerOTP(strData.getBytes());
	}

	public boolean hasAppURL()
	{
		 return ((m_strAppURL != null) && !m_strAppURL.equals(""));
	}
}

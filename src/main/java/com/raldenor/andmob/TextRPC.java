/*
 * Sends a line-based text RPC as an HTTP POST and turns the reply into typed values. execute
 * builds the body with GenerateRequestBody, which writes the method name and then one TYPE=value
 * line per parameter through writeValue. It then posts the body, through the proxy set by SetProxy
 * if there is one, and hands the response to ParseResult. ParseResult reads lines with readLine
 * and passes each to parseLine, which keeps the first non-empty line in m_strResult and turns
 * later lines into a Vector of values. m_con holds the connection so that cancel can disconnect
 * it.
 */
package com.raldenor.andmob;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import net.iharder.Base64;

public class TextRPC 
{
	/**
	 * Holds a trimmed line and whether the stream ended while reading it, so a last line with no
	 * newline is still parsed.
	 */
	class RdReturn
	{
		public String strLine;
		public boolean bEOF = false;
	}
	
	String m_strProxyHost = null;
	int m_nProxyPort = 0;
	String m_strProxyUserName = null;
	String m_strProxyPassword = null;
	String m_strURL;
	/**
	 * Set by parseLine to the first non-empty response line.
	 */
	String m_strResult = null;
	
	HttpURLConnection m_con = null;
	
	public TextRPC(String strURL)
	{
		m_strURL = strURL;
	}
	
	public void SetProxy(String strHost, int nPort, String strUserName, String strPassword)
	{
		m_strProxyHost = strHost;
		m_nProxyPort = nPort;
		m_strProxyUserName = strUserName;
		m_strProxyPassword = strPassword;
	}
	
	public Object execute(String method, Vector params) throws Exception 
	{
		InputStream in = null;
		Object result;
		// Cleared so that the first line of this response, not one from an earlier call, becomes
		// the result line.
		m_strResult = null;
		
		try 
		{
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    // GenerateRequestBody flushes the writer, so bos holds the whole body before its
		    // length is taken.
		    GenerateRequestBody(new OutputStreamWriter(bos), method, params);
		    
		    //show the request for debugging only
		    System.out.println(bos.toString());
		    byte[] request = bos.toByteArray();
		    // Content-Length must match the bytes written below: for example, "echo\r\nINT=5\r\n"
		    // is 13 bytes.
		    int messageLength = request.length;
			{
			    URL url = new URL(m_strURL);
			    
			    // SetProxy's proxy, if one is set, carries the call
			    URLConnection conn = m_strProxyHost == null ? url.openConnection()
			    		: url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(m_strProxyHost, m_nProxyPort)));
				
				m_con = (HttpURLConnection)conn;
				if (m_strProxyHost != null && m_strProxyUserName != null)
					m_con.setRequestProperty("Proxy-Authorization", "Basic "
							+ Base64.encodeBytes((m_strProxyUserName + ":" + m_strProxyPassword).getBytes()));
	
			    //connect
			    m_con.setDoInput(true);
			    m_con.setDoOutput(true);
			    m_con.setUseCaches(false);
			    m_con.setRequestMethod("POST");
			    m_con.setRequestProperty("Content-Length", Integer.toString(messageLength));
				m_con.setRequestProperty("Content-Type", "text/plain");
				m_con.setRequestProperty("Accept", "text/plain");
				
				// getOutputStream connects, so every request property has to be set above this
				// line.
				DataOutputStream out = new DataOutputStream(m_con.getOutputStream());
				out.write(request);
				
				//get the response
				in = m_con.getInputStream();
			}
		    result = ParseResult(new InputStreamReader(in));
		} 
		catch (Exception e) 
		{
			// Any failure is kept until the finally block has disconnected, and is then rethrown.
			result = e;
		}
		finally
		{
			if (m_con != null)
				m_con.disconnect();
		}
		
	    if (result instanceof Exception) 
	    {
	      throw (Exception) result;
	    }
	    return result;
	}
	
	/**
	 * Reads to the end of the stream. The result line, empty lines and lines of unknown type add
	 * nothing, so "OK\nINT=7\nSTR=\"a\"\n" yields [7, "a"].
	 */
	Object ParseResult(InputStreamReader in) throws IOException
	{
		Vector v = new Vector();
		Object o;
		RdReturn s;
		
		boolean bEOF = false;
		while (!bEOF)
		{
			s = readLine(in);
			bEOF = s.bEOF;
			o = parseLine(s.strLine);
			if (o != null)
			{
				v.addElement(o);
			}
		}
		
		return v;
	}
    //parse a line into a typed value; the first non-empty line holds the result
	Object parseLine(String s) throws IOException
	{
		//for debug only
		System.out.println(s);	
		int nPos;
		Object o = null;

		if (s.equals(""))
			return o;
		
		if (m_strResult == null)
		{
			m_strResult = s;
			return o;	//first line is the result, not a value
		}
		else
		{
			// Splits at the first '=', so "STR=a=b" gives type STR and value "a=b".
			nPos = s.indexOf('=');
			if (nPos == -1)
				return o;
			else
			{
				String strType = s.substring(0, nPos);
				String strValue = s.substring(nPos+1);
				
				o = parseValue(strType, strValue);
			}
		}
		
		return o;
	}
	/**
	 * Removes a leading double quote and, if there is one, a trailing one: "\"abc\"" and "\"abc"
	 * both give abc. The string must not be empty, because charAt(0) throws on an empty string.
	 */
	String removeQuote(String s)
	{
		String s1;
		if (s.charAt(0) != 0x22)
			s1 = s;
		else
		{
			int nLen = s.length();
			if (s.charAt(nLen - 1) != 0x22)
				s1 = s.substring(1);
			else
				s1 = s.substring(1, nLen-1);
		}
		
		return s1;
	}
	/**
	 * Unknown tags give null, which ParseResult drops. INT throws NumberFormatException on text
	 * that is not a number. BOOL is true only for "1" or "true".
	 */
	Object parseValue(String strType, String strValue) throws IOException
	{
		Object o = null; 
        if (strType.equals("STR"))
        	o = removeQuote(strValue);
        else if (strType.equals("INT"))
        	o = Integer.valueOf(strValue);
        else if (strType.equals("BOOL"))
        {
        	boolean b = false;
        	if (strValue.equals("1") || strValue.equals("true"))
        		b = true;
        	else
        		b = false;
            
        	o = new Boolean(b);
        }
        else if (strType.equals("B64"))
        {
        	try
        	{
        		return Base64.decode(strValue);
        	}
        	catch (java.io.IOException e)
        	{
        		// a value that doesn't decode fails the call, so no later value moves up in its place
        		throw e;
        	}
        }
        
        return o;
	}
	/**
	 * Drops every '\r', so CRLF and LF line endings give the same line. The trim also removes
	 * leading and trailing spaces from values.
	 */
	RdReturn readLine(InputStreamReader in) throws IOException
	{
		char c;
		int i;
		StringBuffer s = new StringBuffer();
		RdReturn r = new RdReturn();
		r.bEOF = false;	//assume we will not reach the end
		
		do
		{
			i = in.read();
			if (i == -1)
			{
				r.bEOF = true;
				break;				
			}
			c = (char)i;
			if (c == '\r')	//just ignore that char
				continue;
			else if (c == '\n')
				break;
			else
				s.append(c);
		}while(i != -1);
		
		r.strLine = s.toString();
		r.strLine = r.strLine.trim();
		
		return r;
	}
    /**
     * Writes the same tags that parseValue reads. Any other type, including null, throws
     * IOException.
     */
    void writeValue(OutputStreamWriter osw, Object value) throws IOException
    {
        if (value instanceof String)
        {
        	osw.write("STR=\"");
        	osw.write((String)value);
        	osw.write("\"");
        }
        else if (value instanceof Integer)
        {
        	osw.write("INT=");
        	osw.write("" + ((Integer)value).intValue());
        }
        else if (value instanceof Boolean)
        {
        	osw.write("BOOL=");
        	osw.write(((Boolean)value).booleanValue()?"1":"0");
        }
        else if (value instanceof byte[])
        {
        	osw.write("B64=");
        	osw.write(Base64.encodeBytes((byte[]) value));
        }
        else
        {
            throw new IOException("Unknown data type: "+value);
        }
    }

	/**
	 * For example, method "add" with [2, true] gives "add\r\nINT=2\r\nBOOL=1\r\n".
	 */
	boolean GenerateRequestBody(OutputStreamWriter osw, String method, Vector params) throws IOException
	{
		osw.write(method);
		osw.write("\r\n");
        
		//go thru all objects to generate data for rpc exchange
		int nCount = params.size();
		
        for (int nIndex = 0; nIndex < nCount; nIndex++)
        {
        	Object value = params.elementAt(nIndex);
        	writeValue (osw, value);
        	osw.write("\r\n");
        }
        osw.flush();
		
		return true;
	}
	/**
	 * Disconnects the current or most recent connection and ignores any error.
	 */
	public void cancel() 
	{
	    if (m_con != null)
	    {
	    	try
	    	{
	    		m_con.disconnect();
	    	} 
	    	catch (Exception ignore) 
	    	{
	    	}
	    }
	}



}

package com.cisco.nm.lib.cmdsvc.common;

/**
 * Shows bytes as ASCII text for logs: printable characters, CR, LF and TAB
 * as they are, every other byte as \xNN.
 */
public class Ascii {
	public static String str(byte[] b)
	{
		if (b == null)
			return "null";

		StringBuffer buf = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++)
		{
			int c = b[i] & 0xff;
			if ((c >= 32 && c <= 126) || c == '\r' || c == '\n' || c == '\t')
				buf.append((char)c);
			else
				buf.append(c < 16 ? "\\x0" : "\\x").append(Integer.toHexString(c));
		}
		return buf.toString();
	}
}

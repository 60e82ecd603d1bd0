package com.cisco.nm.util;

import java.util.Properties;
import java.util.Vector;

/**
 * Static string helpers: quoting, splitting, escaping and padding.
 */
public class Str
{
	/** Returns s in double quotes, with '"', '\' and control characters
	* backslash-escaped; null gives <code>null</code> without quotes. */
	public static String quoted(String s)
		{
		if (s == null)
			return	"null";

		StringBuffer sb = new StringBuffer(s.length()+2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':	sb.append("\\\""); break;
			case '\\':	sb.append("\\\\"); break;
			case '\n':	sb.append("\\n"); break;
			case '\r':	sb.append("\\r"); break;
			case '\t':	sb.append("\\t"); break;
			default:
				if (c < ' ')
					sb.append("\\u").append(hex(c, 4));
				else
					sb.append(c); } }
		sb.append('"');
		return	sb.toString(); }

	/** Cuts s at every c, keeping empty fields; null gives null. */
	public static String[] split(String s, char c)
		{
		if (s == null)
			return	null;

		Vector v = new Vector();
		int p = 0, q;
		while ((q = s.indexOf(c, p)) > -1) {
			v.addElement(s.substring(p, q));
			p = q+1; }
		v.addElement(s.substring(p));
		String[] ss = new String[v.size()];
		v.copyInto(ss);
		return	ss; }

	/** ECMA-262 escape(), which also encodes '@' and '/': letters, digits
	* and <code>*_+-.</code> stay, other characters become %XX or %uXXXX. */
	public static String ecmaEscaped(String s)
		{
		return	escaped(s, true); }

	/** ECMA-262 unescape(): decodes %XX and %uXXXX, leaves anything else. */
	public static String ecmaUnescaped(String s)
		{
		return	unescaped(s, true); }

	/** Turns s into one file name: '%', path separators, characters that
	* file systems reserve and control characters become %XX. */
	public static String fsEscaped(String s)
		{
		return	escaped(s, false); }

	/** Decodes the %XX escapes of a file name or path; '+' stays '+'. */
	public static String fsUnescaped(String s)
		{
		return	unescaped(s, false); }

	private static String escaped(String s, boolean ecma)
		{
		if (s == null)
			return	null;

		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (ecma ? (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				    || "*_+-.".indexOf(c) > -1
				  : c >= ' ' && c != 0x7f && "%/\\:*?\"<>|".indexOf(c) < 0)
				sb.append(c);
			else if (c < 0x100 || !ecma)
				sb.append('%').append(hex(c, 2).toUpperCase());
			else
				sb.append("%u").append(hex(c, 4).toUpperCase()); }
		return	sb.toString(); }

	private static String unescaped(String s, boolean ecma)
		{
		if (s == null)
			return	null;

		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && ecma && s.startsWith("u", i+1) && isHex(s, i+2, 4)) {
				sb.append((char)Integer.parseInt(s.substring(i+2, i+6), 16));
				i += 5; }
			else if (c == '%' && isHex(s, i+1, 2)) {
				sb.append((char)Integer.parseInt(s.substring(i+1, i+3), 16));
				i += 2; }
			else
				sb.append(c); }
		return	sb.toString(); }

	/** Replaces each ${name} in s with p's property name; unknown names
	* stay as they are, null gives null. */
	public static String expandPropMacros(String s, Properties p)
		{
		if (s == null)
			return	null;

		StringBuffer sb = new StringBuffer();
		int i = 0, b, e;
		while ((b = s.indexOf("${", i)) > -1 && (e = s.indexOf('}', b)) > -1) {
			String v = p.getProperty(s.substring(b+2, e));
			sb.append(s.substring(i, b)).append(v == null ? s.substring(b, e+1) : v);
			i = e+1; }
		sb.append(s.substring(i));
		return	sb.toString(); }

	/** Left-bound: s padded with blanks to width w. */
	public static String lb(String s, int w)
		{
		return	s.length() >= w ? s : s + chrrep(' ', w - s.length()); }

	/** n copies of c. */
	public static String chrrep(char c, int n)
		{
		StringBuffer sb = new StringBuffer(Math.max(n, 0));
		for (int i = 0; i < n; i++)
			sb.append(c);
		return	sb.toString(); }

	/** Two lowercase hex digits per byte, no separators. */
	public static String toHexString(byte[] b)
		{
		StringBuffer sb = new StringBuffer(b.length*2);
		for (int i = 0; i < b.length; i++)
			sb.append(hex(b[i] & 0xff, 2));
		return	sb.toString(); }

	private static String hex(int v, int digits)
		{
		String h = Integer.toHexString(v);
		return	chrrep('0', digits - h.length()) + h; }

	private static boolean isHex(String s, int off, int n)
		{
		if (off + n > s.length())
			return	false;
		for (int i = off; i < off + n; i++)
			if (Character.digit(s.charAt(i), 16) < 0)
				return	false;
		return	true; }
}

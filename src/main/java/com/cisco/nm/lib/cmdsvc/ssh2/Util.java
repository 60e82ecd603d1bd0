/*
 * Static helpers for the SSH2 code: unsigned byte and big-endian array conversion, random bytes
 * from a lazily created SecureRandom, byte and string concatenation, dumping a packet's encoding
 * to a debug file, and Base64 decoding. decode64 maps each character through b64val to its 6-bit
 * index in b64alpha, then packs four characters into three bytes. The only shared state is the
 * _srand generator and the b64alpha table.
 */
package com.cisco.nm.lib.cmdsvc.ssh2;

import com.cisco.nm.lib.cmdsvc.common.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/** Various Utility (static) methods
  */
public class Util {
    static public int byteToInt(byte b) {
        // Masking undoes sign extension, so (byte)0xFF yields 255 rather than -1.
        return b & 0xff;
    }

    static SecureRandom _srand = null;
    /**
     * The generator is created on the first call and reused by later calls.
     */
    static public void fillRandom(byte[] dst) {
        if (_srand == null) {
            _srand = new SecureRandom();
        }
        _srand.nextBytes(dst);
    }

    /** Concatenate src0 and src1 -- if either is null, return the other.
      * If both are null, return null.
      */
    static public byte[] concat(byte src0[], byte src1[]) {
        int len0 = (src0 == null) ? 0 : src0.length;
        int len1 = (src1 == null) ? 0 : src1.length;
        int len = len0 + len1;
        // A single non-null input is still copied into a new array rather than returned as is; two
        // null or empty inputs give null, not an empty array.
        if (len == 0) return null;

        byte[] dst = new byte[len];
        if (len0 > 0) System.arraycopy(src0, 0, dst, 0, len0);
        if (len1 > 0) System.arraycopy(src1, 0, dst, len0, len1);
        return dst;
    }

    /** Convert a byte array to a java int - we have no unsigned int.
      * Big endian
      */
    static public int byteArrayToInt(byte ba[]) throws Ssh2Exception {
        if (ba == null || ba.length == 0) {
            throw new Ssh2Exception("Byte array contains no data");
        }
        if (ba.length > 4) {
            throw new Ssh2Exception("Byte array too large (" + ba.length + " bytes)");
        }
        int val = 0;
        for (int ii=0; ii < ba.length; ii++) {
            val <<= 8;
            // Big-endian: each new byte pushes the earlier ones up by 8 bits, so {0x01, 0xBC}
            // gives 0x01BC = 444. A 4-byte input with its top bit set comes out negative.
            val |= (ba[ii] & 0xff);
        }
        return val;
    }

    public static void savePacket(Packet p, String appendToName) throws Ssh2Exception {
        // The file is named from the packet type's _name plus the suffix and placed in
        // Env._dbgpackDir; an existing file of that name is overwritten, and any failure is
        // rethrown as Ssh2Exception.
        String filename = p.getType()._name + appendToName;
        File f = new File(Env._dbgpackDir, filename);
        try {
            FileOutputStream fout = new FileOutputStream(f);
            fout.write(p.encode());
            fout.flush();
            fout.close();
        } catch (Exception e) {
            if (Env._err) e.printStackTrace();
            throw new Ssh2Exception(e);
        }
    }

    /** Returns the concatenation of the strings in "strings", with "delim"
      * placed between each.  There is no delimiter placed before, or after,
      * the elements of strings.
      */
    static public String concatWithDelim(String[] strings, String delim) {
        // A null or empty array gives null, and a null delim acts as an empty one. For
        // {"a","b","c"} with "," the result is "a,b,c".
        if (strings == null || strings.length == 0) return null;
        if (delim == null) delim = "";
        StringBuffer sb = new StringBuffer();

        int ii;
        for (ii=0; ii < strings.length-1; ii++) {
            sb.append(strings[ii] + delim);
        }
        // ii is left at the last index by the loop, so the final element is appended with no
        // delimiter after it.
        sb.append(strings[ii]);
        return sb.toString();
    }

    static final byte[] b64alpha =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private static byte b64val(byte c64) {
        // Linear search giving 0 to 63; a character not in the alphabet, including '=', logs a
        // warning and decodes as 0.
        for (int ii=0; ii < b64alpha.length; ii++) {
            if (c64 == b64alpha[ii]) {
                return (byte) ii;
            }
        }
        println("** WARNING: unknown val (byte)0x" + StrUtil.toHexString(c64) +
            ", (char)'" + ((char) c64) + "'");
        return (byte) 0;
    }

    /** Convert Base64 to bytes.
      * For background see RFC 2045.
      */
    public static byte[] decode64(String s64) throws Ssh2Exception {
        return decode64(s64.getBytes());
    }
    public static byte[] decode64(byte[] s64) throws Ssh2Exception {
        println("before decoding, s64.length == " + s64.length);

        int s64len = s64.length;
        if ((s64len % 4) != 0) {
            throw new Ssh2Exception("Length of Base64 String must be a multiple of 4");
        }

        if (s64len == 0) {
            return new byte[0];
        }

        int pad = 0;
        println("s64[s64len-1] == '" + ((char)s64[s64len-1]) + "'");
        println("s64[s64len-2] == '" + ((char)s64[s64len-2]) + "'");
        println("s64[s64len-3] == '" + ((char)s64[s64len-3]) + "'");
        while (s64[s64len-1 - pad] == '=') {
            println("s64[s64len-1-(pad==" + pad + ")] == '" + ((char)s64[s64len-1 - pad]) + "'");
            pad++;
            println("incrementing pad from " + (pad-1) + " -> " + pad);
        }

        // Each 4 characters carry 3 bytes, less one per '=' byte; for "TWE=", s64len 4 and pad 1
        // give len 2.
        int len = (s64len * 3 / 4) - pad;
        println("calculated length after decoding: " + len);
        byte[] ba = new byte[len];

        /* Streaming through in chunks of four, exclude the final 4 bytes if padded */
        int finalBytes = (3 - pad) % 3;   // no padding: the last group is a whole one
        println("padding == " + pad + ", finalBytes == " + finalBytes);

        if (((len - finalBytes) % 3) != 0) {
            throw new Ssh2Exception("len == " + len	+
                ", finalBytes == " + finalBytes + ", (len-finalBytes)%3 != 0");
        }

        int ii=0, jj=0;
        for (; jj < (len - finalBytes); jj+=3) {
            byte c1 = b64val(s64[ii++]);
            byte c2 = b64val(s64[ii++]);
            byte c3 = b64val(s64[ii++]);
            byte c4 = b64val(s64[ii++]);
            // c1 gives 6 bits plus c2's top 2; then c2's low 4 plus c3's top 4; then c3's low 2
            // plus all 6 of c4.
            ba[jj]   = (byte) ( (c1<<2) | ((c2 & 0x30)>>>4) );
            ba[jj+1] = (byte) ( ((c2 & 0x0f)<<4) | ((c3 & 0x3c)>>>2) );
            ba[jj+2] = (byte) ( ((c3 & 0x03)<<6) | (c4 & 0x3f) );
        }

        // ii now points at the padded last group; one output byte needs two characters, two bytes
        // need three.
        if (finalBytes == 1) {
            byte c1 = b64val(s64[ii++]);
            byte c2 = b64val(s64[ii++]);
            ba[jj]   = (byte) ( (c1<<2) | ((c2 & 0x30)>>>4) );
        } else if (finalBytes == 2) {
            byte c1 = b64val(s64[ii++]);
            byte c2 = b64val(s64[ii++]);
            byte c3 = b64val(s64[ii++]);
            ba[jj]   = (byte) ( (c1<<2) | ((c2 & 0x30)>>>4) );
            ba[jj+1] = (byte) ( ((c2 & 0x0f)<<4) | ((c3 & 0x3c)>>>2) );
        }
        return ba;
    }

    //test code
    public static void main(String args[]) throws Exception {
        // Test input: a Base64 public key, decoded and printed as hex.
        String tanukiPubKey =
            "AAAAB3NzaC1yc2EAAAABIwAAAIEAzDEd/JLBNFXGO5AhrGwj" +
            "Lr+zF0foGMuSWFThlGiVMAldGK6HUvvoeAmCjARGZjwu3OWr" +
            "2YXXXrkfSmgP62JbBTY/Cr3YE1leDTxtkZNz8/liiOUfNNsi" +
            "4PTtho8R5JodMPlsVMut6mDQfTOakzUbHSkttY16bjVZ29/x" +
            "vCKG1Ac=";

        println("tanukiPubKey:\n-------------\n" + tanukiPubKey + "\n\n");

        println("decode64(tanukiPubKey):\n" +
            StrUtil.toHexString(decode64(tanukiPubKey), 20) + "\n\n");
    }

    public static void println(Object o) {System.out.println(o);}
}

package com.cisco.nm.lib.cmdsvc.ssh2;

import com.cisco.nm.lib.cmdsvc.common.LogWrapper;
import com.cisco.nm.lib.cmdsvc.common.StrUtil;

import java.math.BigInteger;

/** A 32-bit unsigned integer as defined by the spec.
  *
  * *** Note that an java "int" is 32 bits, but signed.  We're using "long"
  * to represent a 32 bit unsigned *value*, but only use the lowest order
  * 4 bytes of the data.
  */
public class UInt32 implements Comparable, Cloneable, PrimitiveIf {
    /**
     * Holds only the low 32 bits, so the value always lies in 0 to 0xffffffff and is never
     * negative.
     */
    protected long _val;

    public UInt32(int ivalue) {
        // The mask keeps the bit pattern rather than the sign, so -1 becomes 0xffffffff
        // (4294967295).
        _val = ivalue & 0x00000000ffffffffL;
    }

    public UInt32(long val) {
        _val = val & 0x00000000ffffffffL;
    }

    public UInt32(UInt32 orig) {
        // The no-arg constructor skips masking; the source value is already in range.
        this();
        _val = orig._val;
    }

    public UInt32(byte[] ba) {
        _val = uInt32ToLong(ba);
    }

    private UInt32() {}     // think of this as "private clone()"

    public void increment() {
        _val++;
        // The value starts at 32 bits or fewer, so a set high bit here means it has just reached
        // 0x100000000.
        if (_val>>32 != 0) {
            LogWrapper.println("\n*** UInt32 max value exceeded, wrapping around to zero.");
            LogWrapper.println("UInt32._val == " + _val);
            LogWrapper.println("toHexString(UInt32._val): " + Long.toHexString(_val));
            _val = 0;
        }
    }

    public UInt32 add(UInt32 operand) {
        long sum = _val + operand._val;
        // This tests the upper 32 bits of the sum. For example, 0xffffffff + 1 = 0x100000000 is
        // logged and then kept as 0.
        if ((sum & (0x00000000ffffffffL << 32)) != 0) {
            LogWrapper.error(this, "UInt32 overflow: exceeded 32 bit value");
            sum &= 0x00000000ffffffffL;
        }
        return new UInt32(sum);
    }

    public UInt32 subtract(UInt32 operand) {
        long difference = _val - operand._val;
        // Both operands are non-negative and below 2^32, so the result wraps modulo 2^32. For
        // example, 1 - 2 = -1 is kept as 0xffffffff.
        if (difference < 0) {
            LogWrapper.error(this, "UInt32 negative overflow");
            difference &= 0x00000000ffffffffL;
        }
        return new UInt32(difference);
    }

    public int intValue() {
        // Values above Integer.MAX_VALUE come back negative; 0xffffffff gives -1.
        return (int) _val;
    }

    public long longValue() {
        return _val;
    }

    /*
     * PrimitiveIf interface
     */

    public byte[] encode() {
        // Both encode() and value() give the same four bytes, most significant first.
        return longToUInt32(_val);
    }

    public int encodeLength() {
        return 4;
    }

    public byte[] value() {
        return longToUInt32(_val);
    }

    public int valueLength() {
        return 4;
    }

    /*
     * End PrimitiveIf interface
     */

    /*
     * equals
     * Compares the stored values of both UInt32s.
     */
    public boolean equals(Object other) {
        if (other instanceof UInt32 && ((UInt32) other)._val == _val) {
            return true;
        } else {
            return false;
        }
    }

    public String toString() {
        return "UInt32[ " + Long.toHexString(_val) + " ]";
    }

    public int compareTo(Object obj) throws ClassCastException {
        UInt32 other = null;  // conversion of obj to UInt32 of same value

        // Other numeric types go through the masking constructors, so a Long of -1 compares equal
        // to 0xffffffff. A byte[] must be exactly 4 long.
        if (obj instanceof UInt32) {
            other = (UInt32) obj;
        } else if (obj instanceof byte[]) {
            other = new UInt32((byte[]) obj);
        } else if (obj instanceof Integer) {
            other = new UInt32( ((Integer) obj).intValue() );
        } else if (obj instanceof Long) {
            other = new UInt32( ((Long) obj).longValue() );
        } else if (obj instanceof BigInteger) {
            other = new UInt32( ((BigInteger) obj).longValue() );
        } else {
            // A null argument matches no branch, so getClass() throws NullPointerException here.
            throw new ClassCastException(
                "Cannot compare " + obj.getClass().getName() +
                " with UInt32");
        }

        if (this._val == other._val) {
            return 0;
        } else if (this._val < other._val) {
            return -1;
        } else if (this._val > other._val) {
            return 1;
        } else {
            // Should never get here
            throw new ClassCastException("Fatal Logic Error in UInt32.compareTo()");
        }
    }

    /* Convert unsigned 4-byte array to java long int - use with caution */

    public static long uInt32ToLong(byte[] ba) {
        if (ba == null || ba.length != 4) {
            throw new IllegalArgumentException(">>> Error, ba: " + StrUtil.toHexString(ba));
        }

        // Shifting a byte sign-extends it, and the masks strip those extra bits. For example,
        // {0,0,1,(byte)0xbc} gives 0x1bc (444).
        long val = (ba[0]<<24 & 0x00000000ff000000L) |
                   (ba[1]<<16 & 0x0000000000ff0000) |
                   (ba[2]<< 8 & 0x000000000000ff00) |
                    ba[3]     & 0x00000000000000ff;

        return val;
    }

    public static byte[] longToUInt32(long b) {
        byte[] uInt32 = new byte[4];
        uInt32[0] = (byte)((b & 0x00000000ff000000) >> 24 );
        uInt32[1] = (byte)((b & 0x0000000000ff0000) >> 16 );
        uInt32[2] = (byte)((b & 0x000000000000ff00) >> 8 );
        uInt32[3] = (byte)(b & 0x00000000000000ff);

        return uInt32;
    }

    /**
     * Converts a byte array that consists of 4 unsigned bytes (total 32 bits)
     * into a native java int.  Use with caution: For cases where a service
     * expects a UInt32, but where Integer.MAX_VALUE is quite more than enough.
     * This is very often the case for packet length fields and the like.
     * If the UInt32 exceeds Integer.MAX_VALUE, bad things will happen.
     */
    public static int uInt32ToInt(byte[] ba) {
        if (ba == null || ba.length != 4) {
            throw new IllegalArgumentException(">>> Error, ba: " + StrUtil.toHexString(ba));
        }

        // Inputs of 0x80000000 and above come out negative.
        int val = (ba[0]<<24 & 0xff000000) |
                  (ba[1]<<16 & 0x00ff0000) |
                  (ba[2]<< 8 & 0x0000ff00) |
                   ba[3]     & 0x000000ff;

        return val;
    }

    public static byte[] intToUInt32(int b) {
        byte[] uInt32 = new byte[4];
        uInt32[0] = (byte)((b & 0xff000000) >> 24 );
        uInt32[1] = (byte)((b & 0x00ff0000) >> 16 );
        uInt32[2] = (byte)((b & 0x0000ff00) >> 8 );
        uInt32[3] = (byte)( b & 0x000000ff );

        return uInt32;
    }

    public static void main(String args[]) {
        byte[] ba = { 0,0,1, (byte)0xbc };
        UInt32 uint = new UInt32(ba);

        println("ba: " + StrUtil.toHexString(ba));
        println("uint.encode(): " + StrUtil.toHexString(uint.encode()));
        println("uint.value(): " + StrUtil.toHexString(uint.value()));
        println("Long.toHexString(uint._val): " + Long.toHexString(uint._val));
    }

    public Object clone() {
        UInt32 theClone = new UInt32();
        theClone._val = _val;
        return theClone;
    }

    public int hashCode() {
        println("UInt32.hashCode() == " + intValue());
        // This agrees with equals(), since equal values have equal low 32 bits.
        return intValue();
    }

    public static void print(Object o) {System.out.print(o);}
    public static void println(Object o) {System.out.println(o);}
    public static void println() {System.out.println();}
    public static void printerr(Object o) {System.err.println(o);}
}

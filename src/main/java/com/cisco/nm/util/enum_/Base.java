package com.cisco.nm.util.enum_;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class
Base
implements Serializable
{
    protected
    Base()
    {
    }
    
    
    

    protected
    Base(Map values, int value, String label)
    {
        _value = value;
        _label = label;
        // Read before this constant is added, so the first constant registered in a map gets index
        // 0.
        _index = values.size();

        // Registration happens inside the constructor, keyed by value. A second constant with an
        // existing value throws an Error naming it as label(value), e.g. "up(1)".
        if (values.put(new Integer(value), this)!=null) {
            throw new Error("enumeration "+toAsn1String()+" already defined");
        }
    }




    
    // data members and accessors
    // --------------------------------------------------------------------

    /**
       The integer value of this enum.
    */
    protected int _value;
    public final int getValue() { return _value; }

    /**
       The string label of this enum.
     */
    protected String _label;
    public final String getLabel() { return _label; }

    /**
       The number of values that were already registered in the value map
       when this enum was constructed.
    */
    protected int _index;
    public final int getIndex() { return _index; }

    
    

    

    public boolean
    equals(Object that)
    {
        // Equality needs the same concrete class and value; the label is ignored, which keeps this
        // consistent with hashCode.
        return
            (that instanceof Base)
            &&
            (that.getClass() == getClass())
            &&
            (((Base)that)._value == _value);
    }

    public int
    hashCode()
    {
        return _value;
    }

    // deserialization

    public Object
    readResolve()
    throws ObjectStreamException
    {
        // Every label must be resolvable here, or deserialization fails with
        // InvalidObjectException.
        Object o = lookup(_label); // lookup by label and return the shared object
        if (o==null) {
            throw new InvalidObjectException(
                "unable to deserialize "+
                getClass().getName()+
                "."+
                _label
            );
        } else {
            return o;
        }
    }


    // only the label is written when these classes are serialized
    
    private void
    writeObject(ObjectOutputStream oos)
    throws IOException, ClassNotFoundException
    {
        oos.writeObject(_label);
    }

    private void
    readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException
    {
        // Only the label is restored. Value and index stay at their defaults until readResolve
        // swaps in the registered instance.
        _label = (String)ois.readObject(); // readResolve() will find us a shared object based upon the label
    }

    

    
    // lookup
    // --------------------------------------------------------------------

    abstract protected Base lookup(int value);
    abstract protected Base lookup(String label);

    public String
    toString()
    {
        return _label;
    }


    // deserialization support (below)
    // --------------------------------------------------------------------

    protected static HashMap
    constructLabelMap(Base[] all)
    {
        HashMap labelMap = new HashMap();
        for (int i=0; i<all.length; i++) {
            Base e = all[i];
            // If labels repeat, the later array entry wins.
            labelMap.put(e._label, e);
        }
        return labelMap;
    }

    

    // ASN.1 serialization (below)
    // --------------------------------------------------------------------

    protected String
    toAsn1String()
    {
        return _label+"("+_value+")";
    }

    static protected String
    toAsn1Syntax(Base[] all)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("INTEGER{");
        // A null or empty array yields "INTEGER{}". Two constants give "INTEGER{up(1),down(2)}".
        if (all!=null && all.length>0) {
            sb.append(all[0].toAsn1String());
            for (int i=1; i<all.length; i++) {
                sb.append(",");
                sb.append(all[i].toAsn1String());
            }
        }
        sb.append("}");
        return sb.toString();
    }
}

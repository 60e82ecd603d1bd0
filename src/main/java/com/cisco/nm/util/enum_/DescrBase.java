/*
 * Adds a description string to the enumeration base; registration, lookup and serialization stay
 * inherited, and equality still compares only class and integer value.
 */
package com.cisco.nm.util.enum_;

import java.util.Map;

public abstract class
DescrBase
extends Base
{
    protected
    DescrBase()
    {
    }


    protected
    DescrBase(Map values, int value, String label, String descr)
    {
        // A duplicate value throws an Error here, before the description is assigned.
        super(values, value, label);
        _descr = descr;
    }






    protected String _descr;
    public final String getDescr() { return _descr; }

    public boolean
    equals(Object that)
    {
        return
            (that instanceof DescrBase)
            &&
            (that.getClass() == getClass())
            &&
            (((DescrBase)that)._value == _value);
    }

}

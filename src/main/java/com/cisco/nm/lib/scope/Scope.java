package com.cisco.nm.lib.scope;

/**
 * Stand-in for the scope library of the larger DICE application, which is
 * not part of this tree; dice.Env sets its trace flag.
 */
public class Scope
{
    public static boolean _Trace=false;
}

package com.cisco.nm.uid;

/**
 * Stand-in for the user-interface flags of the larger DICE application,
 * which is not part of this tree; dice.Env copies its flags here.
 */
public class Env
{
    public static boolean verbose=false;
    public static boolean debug=false;
    public static boolean verboseProgress=false;
    public static boolean showPanel=false;
}

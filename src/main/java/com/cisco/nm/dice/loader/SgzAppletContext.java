package com.cisco.nm.dice.loader;

/**
 * Stand-in for the applet context of the DICE loader, which is not part
 * of this tree.
 */
public class SgzAppletContext
{
}

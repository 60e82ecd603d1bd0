package com.cisco.nm.dice.loader;

import com.cisco.nm.util.Env;

import java.applet.Applet;

/**
 * Stand-in for the applet loader of the larger DICE application, which is
 * not part of this tree. The programs here run stand-alone, never as an
 * applet: there is no applet and no applet context.
 */
public class SgzApplet
{
    public static Applet getApplet(){
	return null;
    }

    public static SgzAppletContext getSgzAppletContext(Env env){
	return null;
    }
}

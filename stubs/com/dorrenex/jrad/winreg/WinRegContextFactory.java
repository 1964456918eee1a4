/*
 * Stand-in for the Windows registry JNDI provider that xwinreg: URLs reach through
 * com.dorrenex.jrad.protocol.WinRegProtocol (JndiProtocol). Written from those callers; it keeps
 * the "registry" in java.util.prefs.Preferences: keys are nodes, String values are node entries.
 * Select it with -Djava.naming.factory.initial=com.dorrenex.jrad.winreg.WinRegContextFactory.
 * The root node is the user preferences node named by the system property
 * com.dorrenex.jrad.winreg.root, "com/dorrenex/jrad/winreg" when unset.
 */
package com.dorrenex.jrad.winreg;

import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class WinRegContextFactory implements InitialContextFactory
{
    public static final String ROOT_PROPERTY = "com.dorrenex.jrad.winreg.root";

    public Context getInitialContext( Hashtable env )
    {
        Preferences root = Preferences.userRoot().node
            ( System.getProperty( ROOT_PROPERTY, "com/dorrenex/jrad/winreg" ) );
        return new WinRegContext( root, root );
    }
}

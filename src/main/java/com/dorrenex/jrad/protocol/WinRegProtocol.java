package com.dorrenex.jrad.protocol;

/**
 * Protocol for accessing a Windows registry.
 */
public class WinRegProtocol
    extends JndiProtocol
{    
    /**
     * Differs from JndiProtocol only in the true flag and the "winreg" transport.
     */
    public WinRegProtocol()
    {
        super(true);
        setTransport("winreg");
    }
}

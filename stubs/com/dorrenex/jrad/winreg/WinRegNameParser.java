/*
 * Stand-in for the name parser of the Windows registry JNDI provider (see WinRegContextFactory).
 * "winreg://host/a/b", "//host/a/b" and "/a/b" all give the components a, b; the part before the
 * path is kept, so toString gives the same form back with the components as they are then.
 */
package com.dorrenex.jrad.winreg;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;

public class WinRegNameParser implements NameParser
{
    private static final Properties SYNTAX = new Properties();
    static {
        SYNTAX.put( "jndi.syntax.direction", "left_to_right" );
        SYNTAX.put( "jndi.syntax.separator", "/" );
    }

    public Name parse( String name )
        throws InvalidNameException
    {
        int start = 0;
        int authority = name.indexOf( "//" );
        if ( authority >= 0 && authority == name.indexOf( '/' ) ) {
            start = name.indexOf( '/', authority + 2 );
            if ( start < 0 ) {
                start = name.length();
            }
        }
        String path = name.substring( start );
        if ( path.startsWith( "/" ) ) {
            path = path.substring( 1 );
        }
        return new WinRegName( name.substring( 0, start ), path );
    }

    static class WinRegName extends CompoundName
    {
        private String head;

        WinRegName( String head, String path )
            throws InvalidNameException
        {
            super( path, SYNTAX );
            this.head = head;
        }

        public String toString()
        {
            return head + "/" + super.toString();
        }
    }
}

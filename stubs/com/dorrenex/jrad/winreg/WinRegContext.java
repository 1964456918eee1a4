/*
 * Stand-in for a context of the Windows registry JNDI provider (see WinRegContextFactory): one
 * registry key, kept as a java.util.prefs.Preferences node. Its subkeys (child nodes) are bound as
 * subcontexts and its String values (node entries) as Strings. Names are single components; ""
 * names the key itself. Only what com.dorrenex.jrad.protocol.JndiProtocol calls is supported.
 */
package com.dorrenex.jrad.winreg;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class WinRegContext implements Context
{
    private Preferences root;
    private Preferences node;

    WinRegContext( Preferences root, Preferences node )
    {
        this.root = root;
        this.node = node;
    }

    private static NamingException failed( BackingStoreException e )
    {
        NamingException ne = new NamingException( e.getMessage() );
        ne.setRootCause( e );
        return ne;
    }

    private boolean isKey( String name )
        throws NamingException
    {
        try {
            return node.nodeExists( name );
        } catch ( BackingStoreException e ) {
            throw failed( e );
        }
    }

    public Object lookup( String name )
        throws NamingException
    {
        if ( name.equals( "" ) ) {
            return new WinRegContext( root, node );
        }
        if ( isKey( name ) ) {
            return new WinRegContext( root, node.node( name ) );
        }
        String value = node.get( name, null );
        if ( value == null ) {
            throw new NameNotFoundException( name );
        }
        return value;
    }

    public void bind( String name, Object obj )
        throws NamingException
    {
        if ( isKey( name ) || node.get( name, null ) != null ) {
            throw new NameAlreadyBoundException( name );
        }
        node.put( name, (String) obj );
    }

    public void rebind( String name, Object obj )
    {
        node.put( name, (String) obj );
    }

    public void unbind( String name )
        throws NamingException
    {
        try {
            if ( isKey( name ) ) {
                node.node( name ).removeNode();
            } else {
                node.remove( name );
            }
        } catch ( BackingStoreException e ) {
            throw failed( e );
        }
    }

    public Context createSubcontext( String name )
        throws NamingException
    {
        if ( isKey( name ) || node.get( name, null ) != null ) {
            throw new NameAlreadyBoundException( name );
        }
        return new WinRegContext( root, node.node( name ) );
    }

    /**
     * Values first, then subkeys, each in the order Preferences gives (sorted by name). The
     * listing is taken whole when called, so later changes do not disturb it.
     */
    public NamingEnumeration listBindings( String name )
        throws NamingException
    {
        Preferences listed = ((WinRegContext) lookup( name )).node;
        ArrayList bindings = new ArrayList();
        try {
            String[] keys = listed.keys();
            for ( int i = 0; i < keys.length; i++ ) {
                bindings.add( new Binding( keys[i], listed.get( keys[i], null ) ) );
            }
            String[] children = listed.childrenNames();
            for ( int i = 0; i < children.length; i++ ) {
                bindings.add( new Binding
                              ( children[i],
                                new WinRegContext( root, listed.node( children[i] ) ) ) );
            }
        } catch ( BackingStoreException e ) {
            throw failed( e );
        }
        return new Bindings( bindings.iterator() );
    }

    public NameParser getNameParser( String name )
    {
        return new WinRegNameParser();
    }

    public NameParser getNameParser( Name name )
    {
        return new WinRegNameParser();
    }

    /**
     * The key's path below the root node, "" for the root.
     */
    public String getNameInNamespace()
    {
        return node.absolutePath().substring( root.absolutePath().length() );
    }

    /**
     * A key holds nothing open.
     */
    public void close()
    {
    }

    private static class Bindings implements NamingEnumeration
    {
        private Iterator iter;

        Bindings( Iterator iter )
        {
            this.iter = iter;
        }

        public boolean hasMore()
        {
            return iter.hasNext();
        }

        public Object next()
        {
            return iter.next();
        }

        public boolean hasMoreElements()
        {
            return iter.hasNext();
        }

        public Object nextElement()
        {
            return iter.next();
        }

        public void close()
        {
        }
    }

    // Not called by JndiProtocol.

    public Object lookup( Name name ) throws NamingException
    {
        // Here this method and every method below it throws OperationNotSupportedException, where
        // javax.naming.Context defines a working operation for each (the Name forms, rename, list,
        // destroySubcontext, lookupLink, composeName and the environment methods), so in this stub
        // only the String forms of lookup, bind, rebind, unbind, createSubcontext and listBindings
        // above do anything.
        throw new OperationNotSupportedException();
    }

    public void bind( Name name, Object obj ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rebind( Name name, Object obj ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void unbind( Name name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rename( Name oldName, Name newName ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void rename( String oldName, String newName ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list( Name name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list( String name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings( Name name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext( Name name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext( String name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext( Name name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Object lookupLink( Name name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Object lookupLink( String name ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Name composeName( Name name, Name prefix ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public String composeName( String name, String prefix ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Object addToEnvironment( String propName, Object propVal ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Object removeFromEnvironment( String propName ) throws NamingException
    {
        throw new OperationNotSupportedException();
    }

    public Hashtable getEnvironment() throws NamingException
    {
        throw new OperationNotSupportedException();
    }
}

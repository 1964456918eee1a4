/*
 * Stores XML element trees in a JNDI naming tree and reads them back. An element becomes a
 * subcontext named by its tag plus a '#' suffix, and each attribute becomes a string bound in that
 * subcontext. The public get, put, remove and child methods turn a URL into a JNDI Name and walk
 * it with getContext and getBinding, which also accept steps such as tag[@attr='value']. They then
 * build or write elements through the getCommon and putCommon overloads, handing an element whose
 * tag has a Transformer in the params' TransformerStore to that transformer. The view methods keep
 * a second list of listitem keys that orders and filters the children getView reads, and only the
 * initial context and its name parser are cached, both created on first use.
 */
package com.dorrenex.jrad.protocol;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;
import com.dorrenex.jrad.JradException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Abstract base; the transport name from getTransport picks the JNDI provider URL and the name
 * parser used for every path.
 */
public abstract class JndiProtocol extends Protocol
{

    /**
     * Shared by all instances; logs each get or set path at INFO and each skipped non-element node
     * at FINE.
     */
    static final Logger logger = Logger.getLogger( JndiProtocol.class.getName() );

    /**
     * Property key under which a TransformerStore is passed in the properties.
     */
    public static final String TRANSFORMER_STORE_PROPERTY = "com.dorroto.protocol.JndiProtocol.transformer.store";

    /**
     * Lowercase hex of the local host's IP address, two digits per byte, placed in every getKey
     * name; empty when the local host cannot be resolved.
     */
    private static String hostString;
    static {
        try {
            byte[] host = InetAddress.getLocalHost().getAddress();
            StringBuffer buf = new StringBuffer("");
            for ( byte b : host ) {
                int i = (b&0xF0)>>>4;
                int j = (b&0x0F);
                buf.append( "0123456789abcdef".charAt(i) );
                buf.append( "0123456789abcdef".charAt(j) );
            }
            hostString = buf.toString();
        } catch (UnknownHostException ex) {
            logger.log( Level.SEVERE,
                        "Unexpected exception", ex );
            // With an empty host part, getKey names carry only the time and counter.
            hostString = "";
        }
    }

    /**
     * Milliseconds in a second, for the clock waits in getKey.
     */
    private static long SECONDS = 1000;
    /**
     * uniqueTime and uniqueCount are read and changed only under GET_KEY_LOCK and together make
     * the time-and-counter part of each getKey name; the time base starts at class load and moves
     * on only when the counter runs out.
     */
    private static long uniqueTime = System.currentTimeMillis();
    /**
     * Starting at the lowest long lets nearly 2^64 names share one time base before a wait.
     */
    private static long uniqueCount = Long.MIN_VALUE;

    private static final Object GET_KEY_LOCK = new Object();
    /**
     * _initialContext and _nameParser are set together by initializeInitialContext on first use
     * and then kept for the instance's lifetime.
     */
    private Context _initialContext;
    private NameParser _nameParser;

    private boolean _transforming;

    /**
     * Removes key together with everything under it: when key names a context, its contents are
     * emptied depth-first before the key itself is unbound.
     */
    private static void doUnbind( Context parent, String key )
        throws NamingException
    {
        Object obj = parent.lookup( key );
        if ( obj instanceof Context ) {
            Context objContext = (Context) obj;
            doUnbindChildren( objContext );
        }
        parent.unbind( key );
    }

    /**
     * Each pass lists the bindings afresh, takes only the first, closes the listing, then empties
     * and unbinds that entry, so no enumeration is read while the context changes. The loop ends
     * on the first empty listing.
     */
    private static void doUnbindChildren( Context context )
        throws NamingException
    {
        while ( true ) {
            NamingEnumeration enumer = context.listBindings( "" );
            if ( enumer.hasMore() ) {
                Binding binding = (Binding) enumer.next();
                enumer.close();
                Object object = binding.getObject();
                if ( object instanceof Context ) {
                    Context objContext = (Context) object;
                    doUnbindChildren( objContext );
                }
                context.unbind( binding.getName() );
            } else {
                break;
            }
        }
    }

    /**
     * Strips a '#' suffix, so item#3 gives item; a name without '#' comes back unchanged, and only
     * the first '#' counts.
     */
    private static String getLocal( String keyName )
    {
        int index;
        if ( (index = keyName.indexOf( '#' )) == -1 ) {
            return keyName;
        } else {
            return keyName.substring( 0, index );
        }
    }

    /**
     * Builds localName, '#', hostString, then the hex of the time base and of the counter. With
     * the counter at Long.MIN_VALUE the count part is 8000000000000000; counts of zero and above
     * print shorter, 0 as just 0.
     */
    private static String getKey( String localName )
    {
        long utime;
        long ucount;
        // Reading and incrementing under one lock makes each caller's time-and-count pair distinct
        // across threads.
        synchronized ( GET_KEY_LOCK ) {
            // Long.MAX_VALUE itself is never handed out. Instead the thread, still holding the
            // lock, sleeps in one-second steps until the clock is at least a second past
            // uniqueTime, then starts a new base with the counter back at Long.MIN_VALUE, while
            // other callers block on the lock.
            if ( uniqueCount == Long.MAX_VALUE ) {
                // Counter exhausted: wait until the clock has moved on by at least a second
                long time;
                while ( true ) {
                    time = System.currentTimeMillis();
                    if ( time >= uniqueTime + 1 * SECONDS ) {
                        break;
                    }
                    try {
                        // sleep is static and pauses the calling thread; an interrupt only ends
                        // the pause early, and the loop checks the clock again.
                        Thread.currentThread().sleep( 1 * SECONDS );
                    } catch (InterruptedException ex) {}
                }
                // The new base is the current clock, at least a second past the old one, so it is
                // larger than any base used before.
                uniqueTime  = time;
                uniqueCount = Long.MIN_VALUE;
            }
            utime  = uniqueTime;
            // Post-increment: this caller gets the current count and the next caller gets the one
            // after it.
            ucount = uniqueCount++;
        }

        return localName +
            '#' + hostString +
            Long.toHexString( utime ) +
            Long.toHexString( ucount );
    }

    /**
     * Sets the transforming mode; setTransforming can change it later.
     */
    public JndiProtocol( boolean transforming ) {
        this._transforming = transforming;
    }

    void setTransforming( boolean transforming ) {
        this._transforming = transforming;
    }

    public boolean needsURLParsing() {
        return true;
    }

    /**
     * Uses the lazily created name parser; a NamingException becomes a ProtocolException quoting
     * the name, with the original as its cause.
     */
    public ProtocolName parse( String name )
        throws ProtocolException
    {
        try {
            return new JndiProtocolName( getNameParser().parse( name ) );
        } catch ( NamingException inner ) {
            ProtocolException outer =
                new ProtocolException( "Could not parse: '" + name + "'" );
            ExceptionChaining.initCause( outer, inner );
            throw outer;
        }
    }

    public URL newURL( Name name )
        throws MalformedURLException, NamingException
    {
        return newURL( name.toString() );
    }

    /**
     * Appends components to path through a Name from the parser rather than by joining strings.
     * str is either one String or a String[] added in order; any other type fails the cast with a
     * ClassCastException. A parse or add failure becomes a MalformedURLException with the
     * NamingException as cause, and in that case buf is left unchanged.
     */
    protected void addToPath( StringBuffer buf, String path, Object str )
        throws MalformedURLException
    {
        Name name;
        try {
            name = getNameParser().parse( path );
            if ( str instanceof String ) {
                name.add( (String) str );
            } else {
                String[] strArray = (String[]) str;
                for ( int j = 0; j < strArray.length; j++ ) {
                    name.add( strArray[j] );
                }
            }
        } catch ( NamingException inner ) {
            MalformedURLException outer = new MalformedURLException();
            ExceptionChaining.initCause( outer, inner );
            throw outer;
        }
        buf.append( name.toString() );
    }

    public URL newURL( String str )
        throws MalformedURLException
    {
        // The stream handler is passed explicitly, so java.net.URL does not look one up for the
        // scheme, and a scheme with no registered handler still gives a URL.
        return new URL
            ( null, getURLStringFromLocation( str ),
              Protocol.NONSTANDARD_URL_STREAM_HANDLER );
    }

    protected String getInitialURLString() {
        return getTransport() + "://localhost/";
    }

    /**
     * Both cached fields come from the same InitialContext, so the parser matches the context that
     * getContext walks; each call replaces both.
     */
    private void initializeInitialContext()
        throws NamingException
    {
        Hashtable env = new Hashtable();
        // java.naming.provider.url is the standard key that Context.PROVIDER_URL also names.
        env.put( "java.naming.provider.url", getInitialURLString() );
        _initialContext = new InitialContext( env );
        _nameParser = _initialContext.getNameParser( getInitialURLString() );
    }

    private Context getInitialContext()
        throws NamingException
    {
        // Either getter creates both fields; whichever is called first does the work.
        if ( _initialContext == null ) {
            initializeInitialContext();
        }
        return _initialContext;
    }

    public NameParser getNameParser()
        throws NamingException
    {
        if ( _nameParser == null ) {
            initializeInitialContext();
        }
        return _nameParser;
    }

    /**
     * Any failure, checked or not, comes back as a TransformerException with the cause attached.
     */
    public void bindInContext( Context context, String keyName, Object obj )
        throws TransformerException
    {
        try {
            context.bind( keyName, obj );
        } catch ( Exception e ) {
            throw newTransformerException( e );
        }
    }

    /**
     * Closes every context held in the bindings; plain values need no closing. getCommon calls
     * this once an element's attributes and children are read, since the child contexts from
     * listBindings stay open until then. A null set, meaning no bindings, does nothing.
     */
    public void closeBindings( Set bindings ) throws TransformerException
    {
        if ( bindings == null ) {
            return;
        }
        try {
            Iterator iter = bindings.iterator();
            while ( iter.hasNext() ) {
                Binding binding = (Binding) iter.next();
                Object object = binding.getObject();
                if ( object instanceof Context ) {
                    Context objContext = (Context) object;
                    objContext.close();
                }
            }
        } catch ( Exception e ) {
            throw newTransformerException( e );
        }
    }

    /**
     * Copies each non-context binding onto elem as an attribute and asks the filter about every
     * binding, contexts included, whose value is then the context's toString. Without a filter the
     * result is true. With one, the result is false as soon as a binding REJECTS, true if one
     * ACCEPTS and none has rejected, and false when all ignore. A null set gives true without a
     * filter and false with one.
     */
    public boolean getAttributes( Set bindings,
                                  Element elem,
                                  NodeFilter filter )
        throws TransformerException
    {
        boolean accepted = ( filter == null );

        if ( bindings == null ) {
            return accepted;
        }
        try {
            Iterator iter = bindings.iterator();
            while ( iter.hasNext() ) {
                Binding binding = (Binding) iter.next();
                Object object = binding.getObject();
                String keyName = binding.getName();
                String value = object.toString();
                if ( filter != null ) {
                    switch ( filter.accepts( keyName, value ) ) {
                    case NodeFilter.REJECTS:
                        return false;
                    case NodeFilter.ACCEPTS:
                        accepted = true;
                        break;
                    default:
                        break;
                    }
                }
                if ( !( object instanceof Context ) ) {
                    // Attributes set before a reject stay on elem, but the caller then drops the
                    // element.
                    elem.setAttribute( keyName, value );
                }
            }
            return accepted;
        } catch ( Exception e ) {
            throw newTransformerException( e );
        }
    }

    /**
     * Turns each context binding into a child element by recursing into getCommon with recurse
     * true. filter here belongs to these children: it is passed on as each child's own filter, and
     * grandchildren get none. Each child context is pushed on contextArray for the recursion and
     * popped in finally, so the list keeps matching the current depth even when the recursion
     * throws.
     */
    public void getChildren( URL resource,
                             List contextArray,
                             Set bindings,
                             Element elem,
                             NodeFilter filter,
                             TransformerStore transformerStore )
        throws TransformerException
    {
        if ( bindings == null ) {
            return;
        }

        try {
            Iterator iter = bindings.iterator();
            while ( iter.hasNext() ) {
                Binding binding = (Binding) iter.next();
                Object object = binding.getObject();
                if ( object instanceof Context ) {
                    contextArray.add( (Context) object );
                    Element child = null;
                    try {
                        child = getCommon
                            ( resource,
                              contextArray,
                              (Context) object,
                              true,
                              binding.getName(),
                              filter, null, elem.getOwnerDocument(),
                              transformerStore );
                    } finally {
                        contextArray.remove( contextArray.size() - 1 );
                    }
                    // A null child was rejected by its filter or its transformer and is left out.
                    // With a filter, placement is up to appendChild, and appendChildren adds the
                    // children to elem after all have been seen.
                    if ( child != null ) {
                        if ( filter != null ) {
                            filter.appendChild( child );
                        } else {
                            elem.appendChild( child );
                        }
                    }
                }
            }
        } catch ( Exception e ) {
            throw newTransformerException( e );
        }
        // Runs outside the try, so anything appendChildren throws is not wrapped as a
        // TransformerException.
        if ( filter != null ) {
            filter.appendChildren( elem );
        }
    }

    /**
     * Binds each DOM attribute as a string under its qualified name. bind rather than rebind means
     * a name already present makes it fail; the contexts passed in come fresh from
     * createSubcontext.
     */
    private void putAttributes( Context context, Element elem )
        throws NamingException
    {
        NamedNodeMap attrs = elem.getAttributes();
        if ( attrs != null ) {
            int len = attrs.getLength();
            for ( int i = 0; i < len; i++ ) {
                Attr attr = (Attr) attrs.item( i );
                context.bind( attr.getName(), attr.getValue() );
            }
        }
    }

    /**
     * Writes each element child as a subcontext numbered from 1 in document order. The counter
     * moves only for elements and runs across all tags, so <a/><b/><a/> are stored as a#1, b#2 and
     * a#3. A node for which checkElement returns null is logged at FINE and not written.
     */
    private void putChildren( URL resource, List contextArray, Context context,
                              Element parentElem,
                              TransformerStore transformerStore )
        throws TransformerException, NamingException, JradException
    {
        int childIndex = 1;
        for ( Node node = parentElem.getFirstChild();
              node != null; node = node.getNextSibling() ) {
            Element elem = checkElement( node, false );
            if ( elem != null ) {
                putCommon( resource, contextArray, context, elem,
                           childIndex++, transformerStore );
            } else {
                logger.log( Level.FINE,
                            "Node is not put (at '" +
                            context.getNameInNamespace() + " '): " + node );
            }
        }
    }

    /**
     * Picks the name for a new element key. A childIndex above zero is a position under a parent
     * being written and gives keyName#childIndex. Zero or below (putCommon passes -1 for the top
     * element) asks getKey for a unique name. When the BrokenWinregKeyLength system property is
     * true, both give way to a random suffix.
     */
    private Context createSubcontext( String keyName, int childIndex,
                                      Context context )
        throws NamingException
    {
        if ( BROKEN_WINREG_KEY_LENGTH ) {
            return createSubcontextBroken( keyName, context );
        }

        String subContextName;
        if ( childIndex > 0 ) {
            subContextName = keyName +
                '#' +
                childIndex;
        } else {
            subContextName = getKey( keyName );
        }
        return context.createSubcontext( subContextName );
    }

    /**
     * Tries random suffixes in growing ranges: four tries below 4, four below 8, and so on up to
     * below 2^30, then starts over below 4. A name is used only when its lookup fails and
     * createSubcontext then succeeds. Every other outcome moves to the next try, so the method
     * returns only with a created context and throws nothing.
     */
    private Context createSubcontextBroken( String keyName, Context context )
    {
        // Seeded from the clock, so two calls in the same millisecond try the same sequence; the
        // lookup check lets the later call move past names the earlier one took.
        Random random = new Random( System.currentTimeMillis() );
        while ( true ) {
            for ( int maskBits = 2; maskBits < 31; maskBits++ ) {
                for ( int tryIndex = 0; tryIndex < 4; tryIndex++ ) {
                    String subContextName =
                        keyName + '#' + random.nextInt( 1<<maskBits );
                    try {
                        context.lookup( subContextName );
                    } catch ( Exception ex ) {
                        try {
                            return context.createSubcontext
                                ( subContextName );
                        } catch ( Exception e) {
                            // name could not be created, try another one
                        }
                    }
                }
            }
        }
    }

    /**
     * One-token lookahead: a non-null str is a token the caller already read and hands back;
     * otherwise the next token is taken and trimmed. Running out of tokens sets state.error and
     * returns null, which each caller checks before going on.
     */
    private String token( String str, StringTokenizer tok,
                          ComponentParseState state )
    {
        if ( str == null && !tok.hasMoreTokens() ) {
            state.error = true;
            return null;
        }

        if ( str != null ) {
            return str;
        } else {
            return tok.nextToken().trim();
        }
    }

    /**
     * Sets state.error when the token, str when given or otherwise the next one, is missing or
     * differs from expected; on a match the token is simply consumed.
     */
    private void expect( String str, StringTokenizer tok,
                         ComponentParseState state, String expected )
    {
        str = token( str, tok, state );
        if ( state.error ) {
            return;
        }

        if ( !expected.equals( str ) ) {
            state.error = true;
        }
    }

    private String parseAttributeValuePair( StringTokenizer tok,
                                            ComponentParseState state )
    {
        String attributeStr, next;

        expect( null, tok, state, "@" );
        if ( state.error ) {
            return null;
        }

        attributeStr = token( null, tok, state );
        if ( state.error ) {
            return null;
        }

        state.attrName = attributeStr;

        next = token( null, tok, state );
        if ( next == null ) {
            state.error = true;
            return null;
        } else if ( "=".equals( next ) ) {
            String value = token( null, tok, state );
            if ( state.error ) {
                return null;
            }

            // A value starting with ' or " must end with the same quote and hold no other copy of
            // it. 'abc' becomes abc, while 'abc (indexOf gives -1) and 'a'c' (indexOf gives 2,
            // below 4) are errors. An unquoted value is kept as read, trimmed.
            int len = value.length();
            if ( len > 0 ) {
                char theChar = value.charAt( 0 );
                if ( ( theChar == '\'' ) || ( theChar == '"' ) ) {
                    if ( len == 1 ||
                         value.indexOf( theChar, 1 ) < len - 1 ) {
                        state.error = true;
                        return null;
                    }

                    theChar = value.charAt( len - 1 );
                    if ( theChar != value.charAt( 0 ) ) {
                        state.error = true;
                        return null;
                    }

                    value = value.substring( 1, len - 1 );
                }
            }
            state.attrValue = value;
            return null;
        } else if ( "]".equals( next ) ) {
            return next;
        } else {
            state.error = true;
            return null;
        }
    }

    private void parseAttributeFilterStep( StringTokenizer tok,
                                           ComponentParseState state )
    {
        String str;

        expect( null, tok, state, "[" );
        if ( state.error ) {
            return;
        }

        str = parseAttributeValuePair( tok, state );
        if ( state.error ) {
            return;
        }

        expect( str, tok, state, "]" );
        if ( state.error ) {
            return;
        }

        if ( tok.hasMoreTokens() ) {
            state.error = true;
        }
    }

    /**
     * Splits a path component into a tag, everything before the first [, and an optional attribute
     * step, then resolves it with the five-argument getBinding. A malformed step fails just like a
     * missing key, with Path not found.
     */
    private Binding getBinding( Context context, String component,
                                Name stepPrefix )
        throws NamingException
    {
        ComponentParseState state = new ComponentParseState();

        int index = component.indexOf( '[' );
        if ( index >= 0 ) {
            StringTokenizer tok =
                new StringTokenizer
                ( component.substring( index ), "[]=@", true );
            parseAttributeFilterStep( tok, state );
            state.localName = component.substring( 0, index );
        } else {
            state.localName = component;
            state.attrName = null;
            state.attrValue = null;
        }

        if ( state.error ) {
            throw new NamingException( "Path not found" );
        }

        return getBinding
            ( context, state.localName, state.attrName, state.attrValue,
              stepPrefix );
    }

    /**
     * Finds the child context for one step and returns it inside the Binding, still open for the
     * caller to close. A step with no attribute is first tried as an exact name, so item#2 matches
     * directly. If that lookup fails or finds no context, the children are scanned. The first
     * child whose name before '#' equals the tag wins, provided its attribute, when one is asked
     * for, is a plain value equal to anAttrValue; a null anAttrValue accepts any value. No match
     * throws NamingException; null is never returned.
     */
    private Binding getBinding( Context context,
                                String aLocalName,
                                String anAttrName,
                                String anAttrValue,
                                Name stepPrefix )
        throws NamingException
    {
        Binding resultBinding = null;
        try {
            if ( anAttrName == null ) {
                Context childContext = (Context) context.lookup( aLocalName );
                return new Binding( aLocalName, childContext );
            }
        } catch ( Exception e ) {}

        Context baseContext;
        // stepPrefix, when given, names the context to scan relative to context; only a context
        // looked up here is closed at the end, never context itself.
        if ( stepPrefix != null ) {
            baseContext = (Context) context.lookup( stepPrefix.toString() );
        } else {
            baseContext = context;
        }

        NamingEnumeration iter = baseContext.listBindings( "" );
        while ( iter.hasMore() ) {
            Binding binding = (Binding) iter.next();
            Object object = binding.getObject();
            if ( object instanceof Context ) {
                String localName = getLocal( binding.getName() );
                Context childContext = (Context) object;
                try {
                    // resultBinding == null keeps the first match in listing order; later children
                    // with the same tag are still listed, but only to be closed.
                    if ( resultBinding == null && localName.equals( aLocalName ) ) {
                        if ( anAttrName == null ) {
                            resultBinding = binding;
                        } else {
                            try {
                                object = childContext.lookup( anAttrName );
                            } catch ( NamingException e ) {
                                object = null;
                            }
                            // A subcontext under the attribute name is an element, not an
                            // attribute, so it is closed and the child does not match.
                            if ( object instanceof Context ) {
                                ((Context) object).close();
                            } else if ( object != null ) {
                                if ( (anAttrValue == null) || // any value matches
                                     (object.toString().equals( anAttrValue )) ) {
                                    resultBinding = binding;
                                }
                            }
                        }
                    }
                } finally {
                    // Each child context except the chosen one is closed, also when an exception
                    // leaves the block.
                    if ( binding != resultBinding ) {
                        childContext.close();
                    }
                }
            }
        }
        if ( baseContext != context ) {
            baseContext.close();
        }

        if ( resultBinding != null ) {
            return resultBinding;
        } else {
            throw new NamingException( "Path not found" );
        }
    }

    /**
     * Resolves name one component at a time, so each component may carry an attribute step or
     * match a '#'-suffixed name. Every context opened along the way is closed once the walk passes
     * it; rootContext is never closed. With an empty name, a new context for rootContext comes
     * back, so that the caller may close what it gets.
     */
    private Context getContext( Context rootContext, Name name )
        throws NamingException
    {
        Context context = rootContext;
        int offset = 0;
        int len = name.size();

        for ( int i = 0; i < len; i++ ) {
            Name namePrefix = null;
            // After the first step the prefix up to offset is passed as the base to scan; offset
            // is reset to 0 after each step, so that prefix is empty and getBinding looks up,
            // scans and closes a copy of the current context.
            if ( i > 0 ) {
                namePrefix = name.getPrefix( offset );
            }

            Binding subtype = getBinding( context, name.get( offset ),
                                          namePrefix );
            if ( subtype == null ) {
                offset++;
                continue;
            }

            // The context being left is closed once its child is in hand; rootContext belongs to
            // the caller and stays open.
            if ( context != rootContext ) {
                context.close();
            }
            context = (Context) subtype.getObject();
            // name shrinks to the components not yet walked: for a/b/c, after resolving a, it
            // becomes b/c.
            name = name.getSuffix( offset + 1 );
            offset = 0;
        }

        if ( offset > 0 ) {
            Context nextContext = (Context) context.lookup( name.toString() );
            if ( context != rootContext ) {
                context.close();
            }
            context = nextContext;
        }

        return ( context == rootContext ) ? (Context) rootContext.lookup( "" ) : context;
    }

    /**
     * The context at name, each missing key along it created under its parent, as file: creates
     * the missing folders of a file it writes.
     */
    private Context getOrCreateContext( Name name )
        throws NamingException
    {
        try {
            return getContext( name );
        } catch ( NamingException e ) {
            // Only a key whose step is a plain name is created; a step with a filter must match
            if ( name.size() == 0 || name.get( name.size() - 1 ).indexOf( '[' ) >= 0 ) {
                throw e;
            }
            // Recursion walks up until some prefix resolves, then creates downward. With only a
            // existing, a/b/c creates b under a, then c under b, closing each parent after its
            // child is made. New keys get the plain name from the path, with no '#' suffix.
            Context parent = getOrCreateContext( name.getPrefix( name.size() - 1 ) );
            try {
                return parent.createSubcontext( name.get( name.size() - 1 ) );
            } finally {
                parent.close();
            }
        }
    }

    /**
     * The URL's authority and file are rebuilt into a transport URL string by
     * newTransportURLString and parsed with the cached parser.
     */
    public Name getContextName( URL url )
        throws NamingException
    {
        return getNameParser().parse
            ( newTransportURLString( url.getAuthority(),
                                     url.getFile() ) );
    }

    /**
     * The result is new to the caller, since an empty name gives a fresh copy of the initial
     * context, so the caller must close it.
     */
    public Context getContext( Name name )
        throws NamingException
    {
        return getContext( getInitialContext(), name );
    }

    /**
     * Reads a view, in which every child at urlString must be an element holding keyName as a
     * plain value. The map gives each value its position in listing order, starting at 0, which
     * getView uses as the slot of the matching child. A plain value at the view level, an element
     * under keyName, or any other failure becomes a JradException.
     */
    private Map getViewValues( String urlString, String keyName )
        throws JradException
    {
        Map values = new HashMap();

        try {
            Name name = getNameParser().parse( urlString );
            logger.log( Level.INFO,
                        "Getting view values: '" + urlString + "'" );

            Context context = getContext( name );
            try {
                int counter = 0;
                NamingEnumeration iter = context.listBindings( "" );
                while ( iter.hasMore() ) {
                    Binding binding = (Binding) iter.next();
                    Object object = binding.getObject();
                    if ( object instanceof Context ) {
                        object = (( Context )object).lookup( keyName );
                        if ( object instanceof Context ) {
                            throw new NamingException ( "looking for attribute, found an element" );
                        }
                        values.put( object.toString(), new Integer( counter++ ) );
                    } else {
                        throw new NamingException ( "looking for element, found an attribute" );
                    }
                }
            } finally {
                context.close();
            }
        } catch ( Exception e ) {
            throw newJradException( e );
        }
        return values;
    }

    private Element getCommon( URL resource,
                               List contextArray,
                               Context context,
                               boolean recurse,
                               String keyName,
                               NodeFilter filter,
                               NodeFilter childFilter,
                               Document doc,
                               TransformerStore transformerStore )
        throws TransformerException, NamingException
    {
        // namespace is null, so elements are created without a namespace and transformers are
        // looked up by local name with a null namespace.
        String namespace = null;
        // The tag is the key name without its '#' suffix, so item#3 reads back as <item>.
        String localName = getLocal( keyName );
        Element elem =
            ( namespace == null ) ?
            doc.createElement( localName ) :
            doc.createElementNS( namespace, localName );

        Set bindings = null;
        {
            NamingEnumeration iter = context.listBindings( "" );
            while ( iter.hasMore() ) {
                if ( bindings == null ) {
                    // The set stays null until a first binding appears, and the rest of the method
                    // reads null as "no bindings". The set keeps the listing order, so unfiltered
                    // children come out in the order the context lists them.
                    bindings = new LinkedHashSet();
                }
                bindings.add( iter.next() );
            }
        }

        Transformer transformer =
            ( transformerStore == null ) ?
            null :
            transformerStore.getTransformer( namespace, localName );
        // A transformer takes over the whole element: it gets the bindings and the contextArray
        // stack, and its boolean result decides whether the element is kept.
        if ( transformer != null ) {
            return transformer.get(
                elem, context, recurse, bindings, this, resource, contextArray,
                filter, childFilter, transformerStore ) ?
                elem :
                null;
        }

        // A context with no bindings skips both the filter and the children step and comes back as
        // an empty element.
        if ( bindings != null ) {
            if ( !getAttributes(bindings, elem, filter ) ) {
                // A rejected element releases its child contexts before returning null, so the
                // caller leaves it out.
                closeBindings( bindings );
                return null;
            }
            if ( recurse ) {
                getChildren(resource, contextArray, bindings, elem, childFilter,
                               transformerStore );
            }
            closeBindings( bindings );
        }

        return elem;
    }

    /**
     * Reads the element the resource URL names. Every component but the last is resolved as a
     * context, and the last is matched by getBinding, so it may be a plain tag, a '#'-suffixed
     * name or an attribute step. The parent is closed as soon as the target is found, and the
     * target stays open for the whole read until finally closes it. The target's actual key name
     * is passed on and gives the element's tag.
     */
    private Element getCommon( URL resource,
                               boolean recurse,
                               NodeFilter filter,
                               NodeFilter childFilter,
                               DocumentBuilder docBuilder,
                               TransformerStore transformerStore )
        throws JradException
    {
        try {
            Name name = getContextName( resource );
            logger.log( Level.INFO,
                        "Getting: name = '" + name.toString() + "', " +
                        "url = '" + resource.toString() + "'" );
            int size = name.size();
            // For a/b/item#2, the prefix is a/b and lastComponent is item#2.
            Name stepPrefix1 = name.getPrefix( size - 1 );
            Name lastComponent = name.getSuffix( size - 1 );
            Context context = null;
            Context mainContext = null;
            String keyName;

            try {
                context = getContext( stepPrefix1 );
                Binding binding =
                    getBinding( context, lastComponent.get( 0 ), null );
                if ( binding != null ) {
                    keyName = binding.getName();
                    mainContext = (Context) binding.getObject();
                } else {
                    keyName = lastComponent.get( 0 );
                    mainContext = (Context) context.lookup( keyName );
                }
                context.close();
                // Cleared so that finally does not close the parent a second time.
                context = null;
                // contextArray starts with the target and gains one entry per level of recursion;
                // this chain of open contexts is what transformers receive.
                List contextArray = new ArrayList();
                contextArray.add( mainContext );
                return getCommon( resource, contextArray, mainContext,
                                  recurse, keyName,
                                  filter, childFilter,
                                  docBuilder.newDocument(),
                                  transformerStore );
            } finally {
                if ( context != null ) {
                    context.close();
                }
                if ( mainContext != null ) {
                    mainContext.close();
                }
            }
        } catch (Exception e) {
            throw newJradException( e );
        }
    }

    private Element getCommon( URL resource,
                               boolean recurse,
                               String tag,
                               String anAttrName,
                               String anAttrValue,
                               NodeFilter filter,
                               NodeFilter childFilter,
                               DocumentBuilder docBuilder,
                               TransformerStore transformerStore )
        throws JradException
    {
        {
            try {
                Name name = getContextName( resource );
                logger.log( Level.INFO, "Getting: '" + name.toString() + "'" );

                Context context = null;
                Context mainContext = null;
                try {
                    context = getContext( name );
                    String keyName;
                    Binding binding =
                        getBinding( context, tag, anAttrName, anAttrValue, null );
                    keyName = binding.getName();
                    mainContext = (Context) binding.getObject();
                    context.close();
                    context = null;
                    List contextArray = new ArrayList();
                    contextArray.add( mainContext );
                    return getCommon( resource, contextArray,
                                      mainContext, recurse, keyName,
                                      filter, childFilter,
                                      docBuilder.newDocument(),
                                      transformerStore );
                } finally {
                    if ( context != null ) {
                        context.close();
                    }
                    if ( mainContext != null ) {
                        mainContext.close();
                    }
                }
            } catch (Exception e) {
                throw newJradException( e );
            }
        }
    }

    /**
     * Writes one element as a new subcontext of context, then its attributes and child elements,
     * or hands the element to the transformer for its tag. Namespaced elements are keyed by local
     * name, others by node name. contextArray, when given, holds the new context during the write;
     * finally pops it and closes the new context even on failure. The view methods pass null for
     * both resource and contextArray.
     */
    private void putCommon
        ( URL resource, List contextArray, Context context,
          Element elem, int childIndex,
          TransformerStore transformerStore )
        throws TransformerException, NamingException, JradException {
        String namespace = elem.getNamespaceURI();
        String localName =
            ( namespace != null ) ?
            elem.getLocalName() :
            elem.getNodeName();
        Context newContext = null;

        newContext = createSubcontext
            ( localName, childIndex, context );

        if ( contextArray != null ) {
            contextArray.add( newContext );
        }

        try {
            Transformer transformer =
                ( transformerStore == null ) ?
                null :
                transformerStore.getTransformer( namespace, localName );
            if ( transformer != null ) {
                transformer.put
                    ( elem, newContext, this, resource, contextArray, transformerStore );
            } else {
                if ( elem.hasAttributes() ) {
                    putAttributes( newContext, elem );
                }
                putChildren( resource, contextArray, newContext, elem,
                             transformerStore );
            }
        } finally {
            if ( contextArray != null ) {
                contextArray.remove( contextArray.size() - 1 );
            }
            newContext.close();
        }
    }

    /**
     * Attaches e as the cause of a new TransformerException for methods that must throw that type.
     */
    private TransformerException newTransformerException( Exception e )
    {
        TransformerException result =
            new TransformerException();
        ExceptionChaining.initCause
            ( result, e );
        return result;
    }

    /**
     * Replaces the element at resource, or removes it when elem is null. The current target is
     * unbound with its whole subtree. elem is then written under the same parent with a fresh
     * getKey name built from elem's own tag, not from the last URL component. When no key has a plain
     * last name, elem is written as a new key, its missing plainly named parent keys created; a
     * remove, or a step with a filter, must match.
     */
    private void putCommon( URL resource,
                            Element elem,
                            TransformerStore transformerStore )
        throws JradException
    {
        try {
            Name name = getContextName( resource );
            int size = name.size();
            Name namePrefix = name.getPrefix( size - 1 );
            Name nameSuffix = name.getSuffix( size - 1 );
            // A remove needs the parent to exist; a put first creates missing parents that have
            // plain names.
            Context context = ( elem == null ) ? getContext( namePrefix )
                : getOrCreateContext( namePrefix );
            try {
                Binding binding = null;
                try {
                    binding = getBinding( context, nameSuffix.get( 0 ),
                                          null );
                } catch ( NamingException e ) {
                    // A put may write a new key under a plain name; anything else must match
                    if ( elem == null || nameSuffix.get( 0 ).indexOf( '[' ) >= 0 ) {
                        throw e;
                    }
                }
                // The match is unbound with its whole subtree, then its own open context is
                // closed.
                if ( binding != null ) {
                    try {
                        doUnbind( context, binding.getName() );
                    } finally {
                        ((Context) binding.getObject()).close();
                    }
                } else {
                    // No key has that name; unbind clears a value of that name, and does nothing
                    // when none is bound.
                    context.unbind( nameSuffix.get( 0 ) );
                }

                // -1 makes createSubcontext use getKey, so the written key gets a fresh name
                // rather than the old one.
                if ( elem != null ) {
                    List contextArray = new ArrayList();
                    contextArray.add( context );
                    putCommon( resource, contextArray, context, elem, -1,
                               transformerStore );
                }
            } finally {
                context.close();
            }
        } catch ( JradException e ) {
            throw e;
        } catch (Exception e) {
            throw newJradException( e );
        }
    }

    /**
     * Adds, replaces or removes one child under resource, and its listitem in the view when
     * viewUrlString is given. overwrite first removes the child matching tag and attribute, but
     * only when there is no view or there is an element to write. removeChildFromView passes no
     * element, so it removes just the view's listitem, while removeChild, with no view, removes
     * the child itself. A new child is written with a getKey name.
     */
    private void putCommon( final URL resource,
                            final Element elem,
                            final String viewUrlString,
                            final String tag,
                            final String attrName,
                            final String attrValue,
                            final boolean overwrite,
                            final TransformerStore transformerStore )
        throws JradException
    {
        try {
            NameParser nameParser = getNameParser();

            Name name = nameParser.parse
                ( newTransportURLString( resource.getAuthority(),
                                         resource.getFile() ) );
            Context context = getContext( name );
            try {
                if ( overwrite && ( viewUrlString == null || elem != null ) ) {
                    removeCommonIfExists( context, tag, attrName, attrValue );
                }
                if ( elem != null ) {
                    List contextArray = new ArrayList();
                    contextArray.add( context );
                    putCommon( resource, contextArray, context, elem, -1,
                               transformerStore );
                }

                // The view URL is resolved against the resource's authority. The listitem carries
                // attrName=attrValue; for addChildToView that value is elem's own attribute, an
                // empty string when elem lacks it.
                if ( viewUrlString != null ) {
                    Name viewName = nameParser.parse
                        (newTransportURLString( resource.getAuthority(),
                                                viewUrlString ) );
                    Context viewContext = getContext( viewName );
                    try {
                        if ( overwrite ) {
                            // Old listitems are matched by attribute alone, since every listitem
                            // has the same tag.
                            removeCommonIfExists
                                ( viewContext, "listitem", attrName, attrValue );
                        }
                        if ( elem != null ) {
                            Element list = elem.getOwnerDocument()
                                    .createElement ("listitem");
                            logger.log( Level.INFO, "Attribute name = '" + attrName + "'" );
                            logger.log( Level.INFO, "Attribute value = '" + attrValue + "'" );
                            list.setAttribute( attrName, attrValue );
                            // A listitem is written with no resource and no contextArray, so a
                            // transformer for listitem sees neither.
                            putCommon( null, null, viewContext, list, -1, transformerStore );
                        }
                    } finally {
                        viewContext.close();
                    }
                }
            } finally {
                context.close();
            }
        } catch ( JradException e ) {
            throw e;
        } catch (Exception e) {
            throw newJradException( e );
        }
    }

    /**
     * Removes the first child matching tag and attribute, together with its subtree, then closes
     * that child's context; when nothing matches, it does nothing.
     */
    private void removeCommonIfExists( Context context,
                                       String tag,
                                       String attrName,
                                       String attrValue )
        throws NamingException
    {
        Binding binding = null;
        try {
            binding = getBinding( context, tag, attrName, attrValue, null );
        } catch ( NamingException e ) {}
        if ( binding != null ) {
            try {
                doUnbind( context, binding.getName() );
            } finally {
                ((Context) binding.getObject()).close();
            }
        }
    }

    /**
     * The store comes from the call's params under TRANSFORMER_STORE_PROPERTY; with no params or
     * no such key, no transformers are used.
     */
    private TransformerStore getTransformerStore( Hashtable params )
    {
        return ( params != null ) ?
            (TransformerStore) params.get( TRANSFORMER_STORE_PROPERTY ) :
            null;
    }

    /**
     * Reads the element at url with its whole subtree, after failQueriesOrRef has checked the URL.
     */
    public Node get( URL url, Hashtable params, DocumentBuilder docBuilder,
                     Node old, long time )
        throws JradException
    {
        failQueriesOrRef( url );
        return getCommon( url, true, null, null, docBuilder, getTransformerStore( params ) );
    }

    /**
     * Replaces or creates the element at url with the element checkElement returns for node; the
     * new key gets a getKey name.
     */
    public void put( URL url, Node node, Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        putCommon
            ( url, checkElement( node, true ),
              getTransformerStore( params ) );
    }

    /**
     * A null element makes putCommon only unbind the target and its subtree, so the target must
     * exist as an element.
     */
    public void remove( URL url, Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        putCommon( url, null, getTransformerStore( params ) );
    }

    /**
     * Writes each entry as a plain value. bind adds a new name; when bind throws a
     * NamingException, as for a name already bound, rebind replaces the value.
     */
    private void setAttributes
        ( Context context, Hashtable attributes, Hashtable params )
        throws JradException
    {
        try{
            Iterator iter = attributes.entrySet().iterator();
            while ( iter.hasNext() ) {
                Map.Entry entry = (Map.Entry) iter.next();
                String keyName  = (String) entry.getKey();
                String newValue = (String) entry.getValue();

                if ( newValue == null ) {
                    try {
                        context.unbind( keyName );
                    } catch ( NamingException ignored ) {}
                } else {
                    try {
                        context.bind( keyName, newValue );
                    } catch ( NamingException e ) {
                        context.rebind( keyName, newValue );
                    }
                }
            }
        } catch ( Exception e ) {
            throw newJradException( e );
        }
    }

    public Node getAttributes(URL resource, Hashtable params, DocumentBuilder docBuilder, Node cached, long timestamp)
        throws JradException
    {
        failQueriesOrRef( resource );
        // recurse false returns the element with its attributes only; child contexts are listed
        // but not read.
        return getCommon( resource, false, null, null, docBuilder, getTransformerStore( params ) );
    }

    /**
     * Sets values on the element at resource itself; attributes not named in the table are left as
     * they are.
     */
    public void setAttributes(URL resource, Hashtable attrHashtable, Hashtable params)
        throws JradException
    {
        failQueriesOrRef( resource );
        try {
            Name name = getContextName( resource );
            logger.log( Level.INFO, "Setting attributes: '" + name.toString() + "'" );

            Context context = getContext( name );
            try {
                setAttributes( context, attrHashtable, params );
            } finally {
                context.close();
            }
        } catch ( Exception e ) {
            throw newJradException( e );
        }
    }

    /**
     * Finds the child by tag and optional attribute under resource, closes the parent right away,
     * and keeps only the child open while its values are written.
     */
    public void setChildAttributes( URL resource,
                                    String tag,
                                    String anAttrName,
                                    String anAttrValue,
                                    Hashtable attrHashtable,
                                    Hashtable params )
        throws JradException
    {
        failQueriesOrRef( resource );
        try {
            Name name = getContextName( resource );
            logger.log( Level.INFO,
                        "Setting attributes: '" + name.toString() + "'" );

            Context context;
            {
                Context node = getContext( name );
                try {
                    Binding binding = getBinding
                        ( node, tag, anAttrName, anAttrValue, null );
                    context = (Context) binding.getObject();
                } finally {
                    node.close();
                }
            }
            try {
                setAttributes( context, attrHashtable, params );
            } finally {
                context.close();
            }
        } catch ( Exception e ) {
            throw newJradException( e );
        }
    }

    public Element getChild( URL url, String tag, String attrName, String attrValue, Hashtable params, DocumentBuilder docBuilder, Node old, long time )
        throws JradException
    {
        failQueriesOrRef( url );
        // Reads one child and its subtree, chosen as in the tag-and-attribute getCommon.
        return getCommon( url, true, tag, attrName, attrValue, null, null, docBuilder, getTransformerStore( params ) );
    }

    public void addChild( URL url, Element elem, Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        // overwrite is false, so existing children with the same tag stay and elem is added beside
        // them under a getKey name.
        putCommon
            ( url, elem, null, null, null, null,
              false, getTransformerStore( params ) );
    }

    public void removeChild( final URL url,
                             final String tag,
                             final String attrName,
                             final String attrValue,
                             final Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        // With no element and no view, putCommon only removes the first child matching tag and
        // attribute; finding no match is not an error.
        putCommon( url, null, null, tag, attrName, attrValue,
                   true, null );
    }

    public void replaceChild( URL url,
                              Element elem,
                              String tag,
                              String attrName,
                              String attrValue,
                              Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        // The matching child, if any, is removed before elem is written under a fresh getKey name.
        putCommon
            ( url, elem, null, tag, attrName, attrValue,
              true, getTransformerStore( params ) );
    }

    /**
     * Lists the attrName value of every element child as <listitem text=value> inside a <list>, in
     * listing order, passing over plain values at that level. A child lacking attrName makes its
     * lookup fail, and an element under that name throws; both end as a JradException.
     */
    public Element getChildren( URL url, String attrName, Hashtable params, DocumentBuilder builder, Element old, long time )
        throws JradException
    {
        failQueriesOrRef( url );

        try {
            Document document = builder.newDocument();
            Element element = document.createElement( "list" );
            Name name = getContextName( url );
            Context context = getContext( name );
            try {
                NamingEnumeration iter = context.listBindings( "" );
                while ( iter.hasMore() ) {
                    Binding binding = (Binding) iter.next();
                    Object object = binding.getObject();
                    if ( object instanceof Context ) {
                        object = (( Context )object).lookup( attrName );
                        if ( object instanceof Context ) {
                            throw new JradException ( "looking for attribute, found an element" );
                        }
                        Element node = document.createElement( "listitem" );
                        node.setAttribute( "text", object.toString() );
                        element.appendChild( node );
                    }
                }
            } finally {
                context.close();
            }
            return element;
        } catch ( Exception e ) {
            throw newJradException( e );
        }
    }

    /**
     * Reads url's element with its direct children ordered and filtered by the view at
     * viewUrlString. getViewValues maps each listed attrName value to a slot, and the filter
     * accepts a child whose value is listed and rejects one whose value is not. A child with
     * bindings but no attrName gets no ACCEPTS and is left out. For a view listing b then a, and
     * children with values a, c and b, the result holds b then a.
     */
    public Element getView( final URL url, String viewUrlString,
                            final String attrName, Hashtable params,
                            DocumentBuilder docBuilder,
                            Element old,
                            long time )
        throws JradException
    {
        failQueriesOrRef( url );
        final Map values = getViewValues
            ( newTransportURLString( url.getAuthority(), viewUrlString ),
              attrName );
        final int size = values.size();
        final Element[] array = new Element[size];

        NodeFilter childFilter = new NodeFilter() {
            public int accepts( String keyName, String value ) {
                if ( keyName.equals( attrName ) ) {
                    if ( values.containsKey( value ) ) {
                        return ACCEPTS;
                    } else {
                        return REJECTS;
                    }
                } else {
                    return IGNORES;
                }
            }

            // Files each kept child in the slot for its value; when a second child has the same
            // value, the first one stays and the second is dropped.
            public void appendChild( Element child ) {
                String attr = child.getAttribute( attrName );
                int index = ((Integer) values.get( attr )).intValue();
                if ( array[index] == null ) {
                    array[index] = child;
                }
            }

            // Runs after all children: appends the slots in view order. An empty slot means a
            // listed value had no matching child, and the whole read fails, naming that value.
            public void appendChildren( Element parent ) {
                for ( int i = 0; i < size; i++ ) {
                    Element child = array[i];
                    if ( child == null ) {
                        Iterator iter = values.entrySet().iterator();
                        while ( iter.hasNext() ) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            Integer index = (Integer) entry.getValue();
                            if ( index.intValue() == i ) {
                                throw new RuntimeException
                                    ( "element with attribute '" +
                                      attrName + "=" + entry.getKey() +
                                      "' not found" );
                            }
                        }
                    }
                    parent.appendChild( child );
                }
            }
        };

        return getCommon
            ( url, true, null, childFilter, docBuilder, getTransformerStore( params ) );
    }

    /**
     * Deletes each element child of the view context with its subtree, leaving the view context
     * itself in place.
     */
    public void removeView( URL url, String viewUrlString, String attrName, Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );

        try {
            String urlString = newTransportURLString( url.getAuthority(),
                                                      viewUrlString );
            Name name = getNameParser().parse( urlString );

            logger.log( Level.INFO, "removing view: '" + urlString + "'" );
            Context context = getContext( name );
            try {
                while ( true ) {
                    // The listing is redone after each unbind, so no enumeration is read across a
                    // change. Plain values are passed over and stay; the loop ends once a fresh
                    // listing holds no element.
                    NamingEnumeration iter = context.listBindings( "" );
                    Object object = null;
                    Binding binding = null;
                    while ( !( object instanceof Context ) && iter.hasMore() ) {
                        binding = (Binding) iter.next();
                        object = binding.getObject();
                        if ( !( object instanceof Context ) ) {
                            logger.log
                                ( Level.INFO,
                                  "looking for element, " +
                                  "found an attribute, at:  " +
                                  urlString );
                        }
                    }
                    if ( object instanceof Context ) {
                        try {
                            doUnbind( context, binding.getName() );
                        } finally {
                            ((Context) object).close();
                        }
                    } else {
                        break;
                    }
                }
            } finally {
                context.close();
            }
        } catch ( Exception e ) {
            throw newJradException( e );
        }
    }

    /**
     * Writes each element child of elem that has attrName under url, first removing an existing
     * child with the same tag and value, and collects a listitem with that value for each.
     * Children without attrName are neither written nor listed. The collected list then replaces
     * the element at the view URL through the three-argument putCommon, after the main context is
     * closed.
     */
    public void putView( URL url, Element elem, String viewUrlString,
                         String attrName, Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );

        final TransformerStore transformerStore = getTransformerStore( params );
        final Element list;
        final URL url2;
        try {
            // The view URL is built on url, so it keeps url's handler: the transport "winreg" has
            // no URL handler of its own.
            url2 = new URL( url, viewUrlString );
            Name name = getContextName( url );
            Context context = getContext( name );
            try {
                Document document = elem.getOwnerDocument();
                list = document.createElement ("list");
                for ( Node node = elem.getFirstChild();
                      node != null; node = node.getNextSibling() ) {
                    Element child = checkElement( node, false );
                    if ( child == null ) {
                        logger.log
                            ( Level.FINE,
                              "Node is not put (at '" +
                              context.getNameInNamespace() + " '): " + node );
                        continue;
                    } else if ( !child.hasAttribute( attrName ) ) {
                        continue;
                    }
                    String attrValue = child.getAttribute( attrName );
                    Element listitem = document.createElement( "listitem" );
                    listitem.setAttribute( attrName, attrValue );
                    list.appendChild( listitem );
                    // Matching uses the child's own tag and value, so only a child of the same tag
                    // with that value is replaced.
                    removeCommonIfExists
                        ( context, child.getTagName(), attrName, attrValue );
                    putCommon( null, null, context, child,
                               -1, transformerStore );
                }
            } finally {
                context.close();
            }
        } catch ( Exception e ) {
            throw newJradException( e );
        }

        // Outside the try, because putCommon already reports its failures as a JradException.
        putCommon( url2, list, transformerStore );
    }

    public void addChildToView( URL url,
                                Element elem,
                                String viewUrlString,
                                String attrName,
                                Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        // Adds elem as a new child and a listitem with its attrName value to the view; overwrite
        // is false, so nothing existing is removed.
        putCommon( url, elem, viewUrlString, null, attrName,
                   elem.getAttribute( attrName ),
                   false, getTransformerStore( params ) );
    }

    public void removeChildFromView( URL url,
                                     String viewUrlString,
                                     String tag,
                                     String attrName, 
                                     String attrValue,
                                     Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        // Only the view's listitem with attrName=attrValue is removed; the child under url stays.
        putCommon( url, null, viewUrlString, tag, attrName,
                   attrValue,
                   true, getTransformerStore( params ) );
    }

    public void replaceChildInView( URL url,
                                    Element elem,
                                    String viewUrlString,
                                    String tag,
                                    String attrName,
                                    String attrValue,
                                    Hashtable params )
        throws JradException
    {
        failQueriesOrRef( url );
        // Removes both the child matching tag and attribute and the view's listitem for that
        // attribute, then writes elem and a new listitem. The new listitem carries the attrValue
        // argument, not elem's own attribute.
        putCommon
            ( url, elem, viewUrlString, tag, attrName, attrValue,
              true, getTransformerStore( params ) );
    }

    /**
     * Read once at class load with Boolean.getBoolean, which is true only when the system property
     * is set to true, ignoring case; it switches createSubcontext to random suffixes.
     */
    private static final boolean BROKEN_WINREG_KEY_LENGTH =
        Boolean.getBoolean( "com.dorroto.data.protocol.BrokenWinregKeyLength" );
}

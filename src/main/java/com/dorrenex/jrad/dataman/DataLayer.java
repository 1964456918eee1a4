package com.dorrenex.jrad.dataman;

import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;
import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.protocol.Protocol;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DataLayer is the class responsible for connecting dynohtml view
 * with real data.  The data in any real system can be anywhere on the
 * network and be delivered using any protocol known to a data access
 * Protocol instance (see the com.dorrenex.jrad.protocol package).
 *
 * <p>The DataLayer class wraps up all data access functionality into a
 * single easy to use class which keeps track of the various protocols it's
 * using internaly including the DocumentBuilder instance, the cache, and
 * any properties passed/received from the protocol.
 *
 * <p>Since different locations may need different protocols, the DataLayer
 * keeps a map of DataLayerSlave instances, one per protocol, host and port.
 * Each slave forwards the requests to its own Protocol instance.
 */
public class DataLayer {
	/**
	 * One logger for all DataLayer instances; it records each slave creation at INFO level.
	 */
	private static final Logger logger = Logger.getLogger(DataLayer.class.getName());
	
	/**
	 * Defaults to true so that it matches the documented default of setIgnoreElements before any
	 * slave exists.
	 */
	private boolean _ignoreElements = true;

    private Hashtable _slaves;
    /**
     * One cache instance is shared by every slave this DataLayer creates.
     */
    private DataLayerCache _cache;
    private DocumentBuilder _docBuilder;
    /**
     * Stays null until the first putProperty call, and until then slaves receive a null property
     * table.
     */
    private Hashtable _properties;

    /**
     * Construct a new DataLayer.
     *
     * @see DataLayer#DataLayer(DocumentBuilder dblder)
     */
    public DataLayer() throws ParserConfigurationException {
        this(null);
    }

    /**
     * Construct a new DataLayer with the given DocumentBuilder.  If null
     * is passed then a new DocumentBuilder will be constructed for you.
     */
    public DataLayer(DocumentBuilder dblder) throws ParserConfigurationException {
        _slaves    = new Hashtable();
        // Both limits are -1. The cache only stores them, and DataLayerCache keeps no documents.
        _cache     = new DataLayerCache(-1, -1);

        // A builder supplied by the caller is used exactly as given, with none of the settings
        // below applied.
        if (dblder == null) {
            DocumentBuilderFactory dbdata = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps prefixed element and attribute names resolvable in the
            // DOMs built for the protocols.
            dbdata.setNamespaceAware(true);
            dbdata.setValidating(false);
            dblder = dbdata.newDocumentBuilder();
        }

        // This single builder is handed to every slave on each DOM-building call, so concurrent
        // requests share it.
        _docBuilder = dblder;
    }
    
    /**
     * Returns TRUE if we ignore elements while traversing and creating DOMs
     */
    public boolean isIgnoreElements() {
    	return _ignoreElements;
    }
    
    /**
     * Instructs the protocols of all slaves that they should or should not
     * ignore elements.  Its default is TRUE.
     *
     * @param b   TRUE if we should ignore elements.
     *
     */
    void setIgnoreElements(boolean b) {
    	// Existing slaves are only told when the value actually changes, so repeating the current
    	// value costs nothing.
    	if (b!=_ignoreElements && null!=_slaves) {
    		final Enumeration e = _slaves.elements();
    		while (e.hasMoreElements()) {
    			final DataLayerSlave sl = (DataLayerSlave)e.nextElement();
    			sl.setIgnoreElements(b);
    		}
    	}
    	
    	// The field is updated after the slaves, so isIgnoreElements reports the new value once
    	// propagation has finished.
    	_ignoreElements = b;
    }
    
    	
    /**
     * Get the property with the given name.  This is used to tell the
     * slave protocol what attributes need to be passed to or may be
     * received from.
     *
     * @param s    The name of the property you want to retrieve.
     */
    public Object getProperty(String s) {
        // Returns null both for an unknown name and before any property has been put.
        return (_properties != null ? _properties.get(s) : null);
    }

    /**
     * Put the property with the given name and value to the slave
     * protocol for passing to or being received from.  This is normally
     * something like authorization.
     *
     * @param s    The name of the property you want to add.
     * @param obj  The value associated with 's'.
     */
    public void putProperty(String s, Object obj) {
        // The table is created lazily, so a DataLayer that never sets properties passes null to
        // its slaves.
        if (_properties == null) {
            _properties = new Hashtable();
        }
        // Hashtable rejects null keys and null values with a NullPointerException, so neither
        // argument may be null.
        _properties.put(s, obj);
    }    

    /**
     * Return the DocumentBuilder used by this DataLayer.  It is passed
     * to the slave protocols with every request that builds DOM nodes.
     */
    public DocumentBuilder getDocumentBuilder() {
        return _docBuilder; 
    }

    /**
     * Change the DocumentBuilder used by this DataLayer.  By default
     * a namespace aware, non-validating DocumentBuilder is used.
     *
     * @see #getDocumentBuilder
     */
    public void setDocumentBuilder(DocumentBuilder dblder) {
        _docBuilder = dblder;
    }
    
    /**
     * Create a new URL from a string while also using any protocol hooking
     * functionality present in the current protocol.
     *
     * @param urls  The urls string you want to convert into a java.net.URL
     *
     * @see Protocol#newURL
     */
    public URL newURL(String urls) throws MalformedURLException, JradException {
        // The string is split into its protocol part and its location part. Only the location
        // reaches the protocol's newURL, which can apply its own URL handling.
        String pstr = Protocol.getProtocolString(urls);
        // A fresh Protocol is made for each call and is not taken from or stored in the slave map.
        Protocol prot = Protocol.newInstance(pstr);
        String pstrl = Protocol.getLocationString(urls);
        return prot.newURL(pstrl);
    }

    /**
     * Create a new Protocol thats able to connect to the given resource.
     *
     * @param resource   A fully qualified URL of what you want to connect to.
     */
    public Protocol newProtocol(URL resource) throws JradException {
        // Only the URL's protocol selects the instance; host and port are ignored here, unlike in
        // getSlave.
        return Protocol.newInstance(resource.getProtocol());
    }

    /**
     * Gets your data represented by the given 'resource' URL.
     *
     * @param resource   A fully qualified URL of what you want to get.
     */
    public Node get(URL resource) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        // The properties and the builder are passed on every call, so putProperty and
        // setDocumentBuilder take effect on the next request.
        return sl.get(resource, _properties, _docBuilder);
    }

    /**
     * Add a child to a collection with the given 'resource' URL.
     * In a DB this would be equivalent to exec'ing an 'INSERT INTO xxx
     * VALUES (...)'.  The 'Node[] retval' object is used by the slave
     * protocol to return information to the caller.
     *
     * @param resource   A URL describing the collection you want the given
     * Node added to.
     * @param node       The Node you want added to the collection.
     * @param retval     A Node[] used to convey return information back
     * to the caller.
     *
     * @see #put
     */
    public void post(URL resource, Node node, Node[] retval) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.post(resource, node, retval, _properties, _docBuilder);
    }

    /**
     * Save the given data to the resource represented by the
     * 'resource' URL.  In a DB this could be equivalent
     * to exec'ing an 'UPDATE xxx SET ... WHERE ...'.
     *
     * @param resource   A URL describing the object you want to save changes
     * too.
     * @param node       The data you want to save to the resource URL.
     *
     * @see #post
     */
    public void put(URL resource, Node node) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        // Write operations pass no DocumentBuilder because they do not build DOM nodes for the
        // caller.
        sl.put(resource, node, _properties);
    }

    /**
     * Remove the resource described by the given 'resource' URL.
     * In a DB this would be equivalent to exec'ing a
     * 'DELETE FROM xxx WHERE ...'.
     *
     * @param resource   A URL describing the object you want to remove
     * from the server.
     */
    public void remove(URL resource) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.remove(resource, _properties);
    }

    /**
     * Get the attributes from the server that describe the data pointed
     * to by the given URL.
     *
     * @param resource   A URL pointing to the location you want information
     * about.
     */
    public Node getAttributes(URL resource) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        return sl.getAttributes(resource, _properties, _docBuilder);
    }

    /**
     * Passes your custom attribute list to the server.  Often you can
     * implement custom attribute setting with this function.
     *
     * @param resource   A URL used to specify the 'about' portion of this
     * message.
     * @param attrs      The attributes you wish to get sent to the server.
     */
    public void setAttributes(URL resource, Hashtable attrs) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.setAttributes(resource, attrs, _properties);
    }

    /**
     * Get a representation (if one exists) of a child of the specified collection
     * pointed to by the resource URL where there is one element with the
     * given 'attrName/Value' pair.  Put another way, if you have a collection
     * described by the 'stats/kitchen' URL, and a number of 'guy' objects being
     * in that room and you wanted the one with an ID of "joe" you would pass
     * the following to the 'resource' parameter: 'stats/kitchen/guy/' you
     * would pass 'id' to attrName and 'joe' to attrValue.
     *
     * <p>This is nothing more than a map to the resource protocol function
     * of the same name.
     *
     * @param resource   A URL pointing to the collection you want a child from.
     * @param tagName    The name of the tag you are looking for.
     * @param attrName   The name of the attribute you want to look for.
     * @param attrValue  The value of the atttribute you want to look for.
     */
    public Element getChild(URL resource, String tagName, String attrName, String attrValue) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        return sl.getChild(resource, tagName, attrName, attrValue, _properties, _docBuilder);
    }

    /**
     * Add the given element as a child of the collection denoted by the
     * 'resource' URL.
     *
     * @see #post
     */
    public void addChild(URL resource, Element element) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.addChild(resource, element, _properties);
    }

    /**
     * Remove from the collection denoted by the 'resource' URL a child denoted by
     * an attribute.  Then please refer to getChild.
     *
     * @see #getChild
     */
    public void removeChild(URL resource, String tagName, String attrName, String attrValue) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.removeChild(resource, tagName, attrName, attrValue, _properties);
    }

    /**
     * Replace an element in the specified collection specified by URL with the
     * given element specified by an attribute/value pair.
     *
     * @param resource   A URL pointing to the collection you want a child from.
     * @param e          The element you want to replace id 'attrName/Value'.
     * @param attrName   The attribute nameto refer to the item being replaced.
     * @param attrValue  The attribute value to refer to the ite being replaced.
     *
     * @see #getChild
     */
    public void replaceChild(URL resource, Element e, String tagName, String attrName, String attrValue) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.replaceChild(resource, e, tagName, attrName, attrValue, _properties);
    }

    /**
     * Pass a an Attribute hash to set the attributes on a specified child element.
     *
     * @param resource   A URL pointing to the collection you want a child from.
     * @param attrName   The attribute nameto refer to the item being replaced.
     * @param attrValue  The attribute value to refer to the ite being replaced.
     * @param attrs      The custom attribute list to send to the server.
     *
     * @see #getChild
     */
    public void setChildAttributes(URL resource, String tagName, String attrName, String attrValue, Hashtable attrs) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        sl.setChildAttributes(resource, tagName, attrName, attrValue, attrs, _properties);
    }

    /**
     * Get all of the children specified by the given URL.
     */
    public Element getChildren(URL resource, String children) throws JradException {
        DataLayerSlave sl = getSlave(resource);
        return sl.getChildren(resource, children, _properties, _docBuilder);
    }

    /**
     * Check protocol and authority matching for a given resource and view.
     */
    private void checkProtocolAndAuthorityMatch(URL resource, URL view) throws JradException {
        // Both checks are exact, case-sensitive string comparisons of the two URLs.
        if (!resource.getProtocol().equals(view.getProtocol())) {
            throw new JradException("Location protocol ('" + resource.getProtocol()
              + " ') and view protocol ('" + view.getProtocol() + "') don't match");
        }
        // Authority includes user info and port, so the same host with and without an explicit
        // port fails this check.
        if (!resource.getAuthority().equals(view.getAuthority())) {
            throw new JradException("Location authority ('" + resource.getAuthority()
              + " ') and view authority ('" + view.getAuthority() + "') don't match");
        }
    }

    /**
     * Get a view of the presumed DOM returned by the resource URL.
     * The view URL must have the same protocol and authority as the
     * resource URL; only its path is passed on.
     */
    public Element getView(URL resource, URL view, String ext) throws JradException {
        // The check runs first, so a mismatched view throws before any slave is created for the
        // resource.
        checkProtocolAndAuthorityMatch(resource, view);
        DataLayerSlave sl = getSlave(resource);
        // Only the view's path is forwarded; its query and fragment are dropped. The path fills
        // the slave's second string position and 'ext' the third.
        return sl.getView(resource, view.getPath(), ext, _properties, _docBuilder);
    }

    /**
     * Add custom view information to the given resource.
     *
     * @param resource   A URL pointing to the object you want changed or collection of objects
     * you want changed.
     * @param elem       The DOM element informtaion.
     * @param view       The URL someone would use to get this view of the info.
     * @param ext        The attribute name passed on with the view.
     */
    public void putView(URL resource, Element elem, URL view, String ext) throws JradException {
        checkProtocolAndAuthorityMatch(resource, view);
        DataLayerSlave sl = getSlave(resource);
        sl.putView(resource, elem, view.getPath(), ext, _properties);
    }

    /**
     * Remove custom view from the resource described by 'view' and 'ext'.
     *
     * @param resource   A URL pointing to the object you want changed or collection of objects
     * you want changed.
     * @param view       The url someone would use to get this view.
     * @param ext        The attribute name passed on with the view.
     */
    public void removeView(URL resource, URL view, String ext) throws JradException {
        checkProtocolAndAuthorityMatch(resource, view);
        DataLayerSlave sl = getSlave(resource);
        sl.removeView(resource, view.getPath(), ext, _properties);
    }

    /**
     * Add the given element as a child to the stored view described by
     * 'view' and 'ext'.
     */
    public void addChildToView(URL resource, Element elem, URL view, String ext)
    throws JradException {
        checkProtocolAndAuthorityMatch(resource, view);
        DataLayerSlave sl = getSlave(resource);
        sl.addChildToView(resource, elem, view.getPath(), ext, _properties);
    }

    /**
     * When storing views you can remove items by passing in the 'url' and
     * then the item you wish removed.
     *
     * @param resource    A URL pointing to the object you want changed or collection of objects
     * you want changed.
     * @param view        The URL that would be used to retrieve this view.
     * @param tagName     The name of the tag you are looking for (normally data).
     * @param attrName    The attribute of the first level child you are going to look for.
     * @param attrValue   The value of the attribute of the first level child you are going to look for.
     */
    public void removeChildFromView(URL resource, URL view, String tagName, String attrName, String attrValue)
      throws JradException {
        checkProtocolAndAuthorityMatch(resource, view);
        DataLayerSlave sl = getSlave(resource);
        sl.removeChildFromView(resource, view.getPath(), tagName, attrName, attrValue, _properties);
    }

    /**
     * When storing views you can replace items by passing in the 'url' and
     * then the item you wish replaced.
     *
     * @param resource    A URL pointing to the object you want changed or collection of objects
     * you want changed.
     * @param view        The URL that would be used to retrieve this view.
     * @param tagName     The name of the tag you are looking for (normally data).
     * @param attrName    The attribute of the first level child you are going to look for.
     * @param attrValue   The value of the attribute of the first level child you are going to look for.
     */
    public void replaceChildInView(URL resource, Element replacement, URL view, String tagName, String attrName, String attrValue)
      throws JradException {
        checkProtocolAndAuthorityMatch(resource, view);
        DataLayerSlave sl = getSlave(resource);
        sl.replaceChildInView(resource, replacement, view.getPath(), tagName, attrName, attrValue, _properties);
    }

    // ###
    // ### Internal Stuff
    // ###

    /**
     * Returns the slave for the protocol, host and port of the resource,
     * creating it on first use.  Returns null if no protocol is available.
     */
    private DataLayerSlave getSlave(URL resource) throws JradException {
        String hashstr = resource.getProtocol() + "://" + resource.getHost();
        // getPort returns -1 when the URL names no port, and in that case the suffix is left off.
        if (resource.getPort() != -1) {
            hashstr += (":" + resource.getPort());
        }

        DataLayerSlave sl = (DataLayerSlave)_slaves.get(hashstr);
        if (sl != null) {
            return sl;
        }

        // Logged once per new key, because later calls return the cached slave above.
        logger.log(Level.INFO, "creating slave for protocol '" + resource.getProtocol() + "'");
        Protocol p = newProtocol(resource);
        // Nothing is stored in the map in this case, so the next call for the same key tries to
        // create the protocol again.
        if (p == null) {
            return null;
        }
        // Every slave gets the shared cache, not a cache of its own.
        sl = new DataLayerSlave(_cache, p);
        sl.setIgnoreElements(_ignoreElements);
        _slaves.put(hashstr, sl);
        return sl;
    }
}

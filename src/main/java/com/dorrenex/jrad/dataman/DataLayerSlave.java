/*
 * Wraps a single Protocol and forwards each call to it, so DataLayer keeps one slave per protocol,
 * host and port key. Each method passes its arguments through in the same order, adding nothing
 * except on the read calls. Those are get, getAttributes, getChild, getChildren and getView, and
 * they append null and -1 as two extra trailing arguments. The ignore-elements flag lives in the
 * protocol, not in the slave, so the slave holds no state of its own besides its two references.
 */
package com.dorrenex.jrad.dataman;

import com.dorroto.logging.Logger;
import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.protocol.Protocol;

import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Forwards the data access calls of a DataLayer to a single Protocol instance.
 */
public class DataLayerSlave {
	private static final Logger logger = Logger.getLogger(DataLayerSlave.class.getName());
    private Protocol _prot;
    /**
     * The same DataLayerCache instance that DataLayer hands to every slave it creates.
     */
    private DataLayerCache _cache;

    /**
     * DataLayer.getSlave constructs a slave only after newProtocol has returned a non-null
     * Protocol.
     */
    public DataLayerSlave(DataLayerCache cache, Protocol prot) {
        _cache = cache;
        _prot = prot;
    }
    
    public boolean isIgnoreElements() {
    	// Reads the flag from the protocol itself, which DataLayer sets when it creates the slave
    	// and on every change.
    	return _prot.isIgnoreElements();
    }
    
    /**
     * Package-private, which lets DataLayer reach it. DataLayer calls it when it creates the slave
     * and again on each change of its own flag, which keeps this protocol in step with DataLayer.
     */
    void setIgnoreElements(boolean b) {
    	_prot.setIgnoreElements(b);
    }    

    public Node get(URL resource, Hashtable properties, DocumentBuilder db)
    throws JradException {
        // Read calls pass null and -1 as the protocol's two extra trailing arguments; write calls
        // such as put and remove take no such arguments.
        return _prot.get(resource, properties, db, null, -1);
    }

    public void post(URL resource, Node container, Node[] retval, Hashtable properties, DocumentBuilder db)
    throws JradException {
        // retval is handed to the protocol unchanged, so whatever the protocol stores in it is
        // what DataLayer's caller sees after post returns.
        _prot.post(resource, container, retval, properties, db);
    }

    public void put(URL resource, Node data, Hashtable properties)
    throws JradException {
        _prot.put(resource, data, properties);
    }

    public void remove(URL resource, Hashtable properties)
    throws JradException {
        _prot.remove(resource, properties);
    }

    public Node getAttributes(URL resource, Hashtable properties, DocumentBuilder db)
    throws JradException {
        return _prot.getAttributes(resource, properties, db, null, -1);
    }

    public void setAttributes(URL resource, Hashtable attrs, Hashtable properties)
    throws JradException {
        _prot.setAttributes(resource, attrs, properties);
    }

    public Element getChild(URL resource, String tag, String name, String value, Hashtable properties, DocumentBuilder db)
    throws JradException {
        return _prot.getChild(resource, tag, name, value, properties, db, null, -1);
    }

    public void addChild(URL resource, Element elem, Hashtable properties)
    throws JradException {
        _prot.addChild(resource, elem, properties);
    }

    public void removeChild(URL resource, String tag, String name, String value, Hashtable properties)
    throws JradException {
        _prot.removeChild(resource, tag, name, value, properties);
    }

    public void replaceChild(URL resource, Element elem, String tag, String name, String value, Hashtable properties)
    throws JradException {
        _prot.replaceChild(resource, elem, tag, name, value, properties);
    }

    public void setChildAttributes(URL resource, String tag, String name, String value, Hashtable attrs, Hashtable properties)
    throws JradException {
        _prot.setChildAttributes(resource, tag, name, value, attrs, properties);
    }

    public Element getChildren(URL resource, String type, Hashtable properties, DocumentBuilder db)
    throws JradException {
        return _prot.getChildren(resource, type, properties, db, null, -1);
    }

    /**
     * Parameter names are shifted from DataLayer's: ext receives the view URL's path, and what
     * receives DataLayer's ext argument.
     */
    public Element getView(URL resource, String ext, String what, Hashtable properties, DocumentBuilder db)
    throws JradException {
        return _prot.getView(resource, ext, what, properties, db, null, -1);
    }

    /**
     * As in getView, ext carries the view path and what carries DataLayer's ext; the same holds
     * for removeView and addChildToView.
     */
    public void putView(URL resource, Element elem, String ext, String what, Hashtable properties)
    throws JradException {
        _prot.putView(resource, elem, ext, what, properties);
    }

    public void removeView(URL resource, String ext, String what, Hashtable properties)
    throws JradException {
        _prot.removeView(resource, ext, what, properties);
    }

    public void addChildToView(URL resource, Element elem, String ext, String what, Hashtable properties)
    throws JradException {
        _prot.addChildToView(resource, elem, ext, what, properties);
    }

    /**
     * Here ext is the view path from DataLayer, and unlike getView no separate extension value is
     * passed.
     */
    public void removeChildFromView(URL resource, String ext, String tag, String name, String value, Hashtable properties)
    throws JradException {
        _prot.removeChildFromView(resource, ext, tag, name, value, properties);
    }

    /**
     * Same argument mapping as removeChildFromView, with the replacement element inserted after
     * the resource.
     */
    public void replaceChildInView(URL resource, Element replacement, String ext, String tag, String name, String value, Hashtable properties)
    throws JradException {
        _prot.replaceChildInView(resource, replacement, ext, tag, name, value, properties);
    }
}

/*
 * Resolves the text of one attribute on a mapping element into a value, putting the resolved value
 * of the named mapping in place of each $(name) reference (or old-style $name), and caches the
 * result. The constructor reads and resolves the attribute at once. getValue and getURL re-read
 * the attribute on every call and resolve again only when its text changed or invalidate cleared
 * the cache. Text is resolved either as a slash-separated path or as a URL whose protocol decides
 * how the location is split. Each mapping this one reads from records this descriptor's key as a
 * dependent, and failures are logged against the attribute or element node before being thrown.
 */
package com.dorrenex.funk.xui;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.LogRecordMap;
import com.dorrenex.funk.NodeLogRecord;
import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.protocol.Protocol;
import com.dorrenex.jrad.protocol.ProtocolException;
import com.dorrenex.jrad.protocol.ProtocolName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class MappingDescriptor {

    private final static Logger logger =
        Logger.getLogger(MappingDescriptor.class.getName());

    private final static String MAPPING_HAS_NO_ATTRIBUTE_LOG_INFO =
        "MAPPING_HAS_NO_ATTRIBUTE_LOG_INFO";

    private final static String NO_URL_PROTOCOL_LOG_INFO =
        "NO_URL_PROTOCOL_LOG_INFO";

    private final static String PARSE_MAPPING_URL_FAILED_LOG_INFO =
        "PARSE_MAPPING_URL_FAILED_LOG_INFO";

    private final static String MAPPING_REFERENCE_NOT_CLOSED_LOG_INFO =
        "MAPPING_REFERENCE_NOT_CLOSED_LOG_INFO";

    private final static String MAPPING_REFERENCE_NOT_OPENED_LOG_INFO =
        "MAPPING_REFERENCE_NOT_OPENED_LOG_INFO";

    /**
     * The node passed to logs for missing-attribute and lookup errors, and the node half of the
     * key this descriptor registers with its sources.
     */
    private Node key;

    private Element element;

    private String refAttrName;

    private XUI xui;

    /**
     * Keys of descriptors that read this mapping's value. The set is created on the first
     * addDependent and set back to null when the last key is removed, so null means none.
     */
    private Set dependents;

    /**
     * True once value, url and hasMappings reflect rawValue. rawValue is the attribute text last
     * read, and value is the resolved result.
     */
    private boolean isValid;
    private String rawValue;
    private String value;

    /**
     * Whether the last resolution replaced at least one reference.
     */
    private boolean hasMappings;

    private boolean isValidURL;

    /**
     * Selects URL resolution, which also sets url, over path resolution in resolveMappings.
     */
    private boolean isURL;

    /**
     * Assigned only by URL resolution, so getURL on a path descriptor returns null.
     */
    private URL url;

    /**
     * checkRawValue must run before validate because it loads rawValue and throws when the
     * attribute is absent. Since rawValue starts null, the first check always marks the descriptor
     * invalid, which satisfies validate's assertion.
     */
    MappingDescriptor (Node key, Element element,
                       String refAttrName, boolean isURL, XUI xui)
            throws MalformedURLException, MappingException {
        this.key = key;
        this.element = element;
        this.refAttrName = refAttrName;
        this.xui = xui;
        this.dependents = null;
        this.isValid = false;
        this.isURL = isURL;
        checkRawValue();
        validate();
    }

    void mappingChange ()
            throws MappingException {
    }

    Element getElement () {
        return this.element;
    }

    /**
     * Throws when there is no attribute name; otherwise returns the attribute node, or null when
     * the element lacks that attribute.
     */
    final Attr getReferenceAttributeNode ()
            throws MappingException {
        if (this.refAttrName == null) {
            String msg = "Mapping has no attribute";
            MappingException ex = new MappingException(msg);
            xui.lognThrow(Level.SEVERE, msg, null, key,
                          MAPPING_HAS_NO_ATTRIBUTE_LOG_INFO, ex);
            throw ex;
        }
        return element.getAttributeNode(this.refAttrName);
    }

    Node getKey () {
        return this.key;
    }

    XUI getXUI () {
        return this.xui;
    }

    boolean isURL () {
        return this.isURL;
    }

    /**
     * Adding the same key twice has no effect, because MappingDescriptorKey equality compares both
     * the node and the name.
     */
    void addDependent (MappingDescriptorKey key) {
        if (dependents == null) {
            dependents = new HashSet();
        }
        dependents.add(key);
    }

    void removeDependent (MappingDescriptorKey key) {
        dependents.remove(key);
        // Make sure there are no empties.
        if (dependents.size() == 0) {
            dependents = null;
        }
    }

    /**
     * Returns the live set, not a copy, or null when no dependents remain.
     */
    Set getDependents () {
        return this.dependents;
    }

    /**
     * The value is only meaningful after resolution, hence the validity assertion.
     */
    boolean hasMappings () {
        XUI.assertThat(isValid);
        return this.hasMappings;
    }

    boolean isValid () {
        return this.isValid;
    }

    /**
     * Forces the next getValue or getURL to resolve again even when the attribute text is
     * unchanged. Calling it on a descriptor that is already invalid trips the assertion.
     */
    void invalidate () {
        XUI.assertThat(isValid);
        this.isValid = false;
    }

    /**
     * Finds the mapping element named attrValue through XUI and gets or builds its descriptor for
     * the "to" attribute. It registers this descriptor's key there as a dependent and returns that
     * descriptor's value, which may resolve further references of its own. An unknown name is
     * logged and thrown.
     */
    private String lookupMapping (String attrValue)
            throws MalformedURLException, MappingException {
        XUI xui = this.xui;
        Element mapping = xui.lookupMapping(this.element, attrValue);
        if (mapping == null) {
            String msg = "Mapping not found: '" + attrValue + "'";
            MappingException ex = new MappingException(msg);
            xui.lognThrow(Level.SEVERE, msg, null, key,
                          MAPPING_HAS_NO_ATTRIBUTE_LOG_INFO, ex);
            throw ex;
        }
        MappingDescriptor sourceMapping =
            xui.getOrMakeMappingDescriptor(mapping, "to");
        sourceMapping
            .addDependent(new MappingDescriptorKey(key, refAttrName));
        return sourceMapping.getValue();
    }

    /**
     * Points log records at the reference attribute when it exists, and otherwise at the element
     * itself.
     */
    private Node getLogNode () {
        Node node;
        if (refAttrName != null) {
            node = element.getAttributeNode(refAttrName);
        }
        else {
            node = null;
        }
        if (node == null) {
            node = element;
        }
        return node;
    }

    /**
     * Slashes come back as tokens of their own and are copied through unchanged, so only text
     * between slashes can be a reference, and a name can never contain '/'. For example,
     * "a/$(b)/c" with b resolving to "x" gives "a/x/c". The method sets hasMappings to true on a
     * substitution but never clears it, so callers reset it first.
     */
    String resolveSimpleMappings (String rawValue)
            throws MalformedURLException, MappingException {
        StringBuffer resolvedStringBuffer = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(rawValue, "/", true);
        while (tokenizer.hasMoreTokens()) {
            String component = tokenizer.nextToken();
            // component cannot be null, use length instead
            int length = component.length();
            // "$(name)" yields name, and "$(name" without the closing parenthesis fails. A bare
            // "$name" is accepted only when isNewfangled is false.
            if (length > 0 && component.charAt(0) == '$') {
                String mappingName;
                if (length > 1 && component.charAt(1) == '(') {
                    if (component.charAt(length - 1) == ')') {
                        // skip the "$(" and strip terminating ")"
                        mappingName = component.substring(2, length - 1);
                    }
                    else {
                        String msg = "Mapping reference not properly closed";
                        MappingException ex = new MappingException(msg);
                        xui.lognThrow(Level.SEVERE, msg, null,
                                      getLogNode(),
                                      MAPPING_REFERENCE_NOT_CLOSED_LOG_INFO,
                                      ex);
                        throw ex;
                    }
                }
                else if (xui.isNewfangled) {
                    String msg =
                        "Mapping reference not properly opened:"
                        + " must start with \"$(\"";
                    MappingException ex = new MappingException(msg);
                    xui.lognThrow(Level.SEVERE, msg, null,
                                  getLogNode(),
                                  MAPPING_REFERENCE_NOT_OPENED_LOG_INFO,
                                  ex);
                    throw ex;
                }
                else {
                    // Throw out the first character ($).
                    mappingName = component.substring(1);
                }
                String resolved = lookupMapping(mappingName);
                hasMappings = true;
                resolvedStringBuffer.append(resolved);
            }
            else {
                resolvedStringBuffer.append(component);
            }
        }
        return resolvedStringBuffer.toString();
    }

    /**
     * A reference at the very start is substituted before the protocol is read, so a mapping can
     * supply the protocol and leading location. With root resolving to "r", "$(root)/a" becomes
     * "r/a".
     */
    String resolveURLMappings (String rawValue)
                throws MalformedURLException, MappingException {
        XUI xui = this.xui;
        String newRawValue;
        boolean startsWithMapping = rawValue.startsWith("$(");
        // This local shadows the field. It collects substitutions from every stage and is written
        // to the field at the end.
        boolean hasMappings = false;
        if (startsWithMapping) {
            // Looks for the first ')' from index 2, just after the "$(" opener.
            int index = rawValue.indexOf(')', 2);
            if (index >= 0) {
               String component = rawValue.substring(2, index);
               newRawValue = lookupMapping(component) +
                   rawValue.substring(index + 1);
               hasMappings = true;
           }
           else {
               String msg = "Mapping reference not properly closed";
               MappingException ex = new MappingException(msg);
               xui.lognThrow(Level.SEVERE, msg, null,
                             getLogNode(),
                             MAPPING_REFERENCE_NOT_CLOSED_LOG_INFO,
                             ex);
               throw ex;
           }
        }
        else {
            newRawValue = rawValue;
        }
        Protocol protocol;
        String rawLocation;
        try {
           // Protocol failures are logged with the node and rethrown: a JradException is wrapped
           // as a MappingException with its cause, and a MalformedURLException is rethrown as is.
           String pstr = Protocol.getProtocolString(newRawValue);
           protocol = Protocol.newInstance(pstr);
           rawLocation = Protocol.getLocationString(newRawValue);
        }
        catch (JradException ex) {
           NodeLogRecord logRecord =
               new NodeLogRecord(Level.SEVERE, ex.getMessage(),
                                 NO_URL_PROTOCOL_LOG_INFO,
                                 getLogNode(), ex);
           LogRecordMap.add(logRecord, ex);
           logger.log(logRecord);
           MappingException mex = new MappingException();
           ExceptionChaining.initCause(mex, ex);
           throw mex;
        }
        catch (MalformedURLException ex) {
            NodeLogRecord logRecord =
                new NodeLogRecord(Level.SEVERE, ex.getMessage(),
                                  NO_URL_PROTOCOL_LOG_INFO,
                                  getLogNode(), ex);
            LogRecordMap.add(logRecord, ex);
            logger.log(logRecord);
            throw ex;
         }
         // resolve values that need it
         String s;
         // Protocols that need no URL parsing treat the location as a slash-separated path. The
         // field is cleared first because resolveSimpleMappings only ever sets it to true.
         if (!(protocol.needsURLParsing())) {
            this.hasMappings = false;
            s = resolveSimpleMappings(rawLocation);
            hasMappings = hasMappings || this.hasMappings;
         } else {
            try {
               // Otherwise the protocol splits the location into name components. Each reference
               // component is checked by the same rules as a path and replaced in place, and then
               // the name is turned back into a string.
               ProtocolName name = protocol.parse(rawLocation);
               int size = name.size();
               for (int i = 0; i < size; i++) {
                  String component = name.get(i);
                  // component cannot be null, use length instead
                  int length = component.length();
                  if (length > 0 && component.charAt(0) == '$') {
                      String mappingName;
                      if (length > 1 && component.charAt(1) == '(') {
                          if (component.charAt(length - 1) == ')') {
                              // skip the "$(" and strip terminating ")"
                              mappingName = component.substring(2, length - 1);
                          } else {
                              String msg = "Mapping reference not"
                                  + " properly closed";
                              MappingException ex = new MappingException(msg);
                              xui.lognThrow(Level.SEVERE, msg, null,
                                            getLogNode(),
                                            MAPPING_REFERENCE_NOT_CLOSED_LOG_INFO,
                                            ex);
                              throw ex;
                          }
                      } else if (xui.isNewfangled) {
                          String msg = "Mapping reference not properly opened:"
                              + " must start with \"$(\"";
                          MappingException ex = new MappingException(msg);
                          xui.lognThrow(Level.SEVERE, msg, null,
                                        getLogNode(),
                                        MAPPING_REFERENCE_NOT_OPENED_LOG_INFO,
                                        ex);
                          throw ex;
                      } else {
                          // Throw out the first character ($).
                          mappingName = component.substring(1);
                      }
                      String resolved = lookupMapping(mappingName);
                      hasMappings = true;
                      name.replace(i, resolved);
                  }
               }
               s = name.toString();
            } catch (ProtocolException ex) {
               // A parse failure surfaces as a MalformedURLException chained to the
               // ProtocolException.
               String msg = "Could not parse URL";
               MalformedURLException mex = new MalformedURLException(msg);
               ExceptionChaining.initCause(mex, ex);
               xui.lognThrow(Level.SEVERE, msg, ex,
                             getLogNode(),
                             PARSE_MAPPING_URL_FAILED_LOG_INFO,
                             mex);
               throw mex;
            }
         }
         this.hasMappings = hasMappings;
         // The cached value is the full URL string built from the resolved location, not the
         // location alone, and url is created from that same location.
         this.value = protocol.getURLStringFromLocation(s);
         this.url = protocol.newURL(s);
         return this.value;
    }

    /**
     * Resets hasMappings, resolves the whole text as a slash-separated path and caches it. url is
     * left unchanged.
     */
    String resolvePathMappings (String rawValue)
            throws MalformedURLException, MappingException {
        this.hasMappings = false;
        this.value = resolveSimpleMappings(rawValue);
        return this.value;
    }

    String resolveMappings (String rawValue)
            throws MalformedURLException, MappingException {
        if (isURL) {
            return resolveURLMappings(rawValue);
        }
        else {
            return resolvePathMappings(rawValue);
        }
    }

    /**
     * Reads the attribute text and marks the descriptor invalid only when it differs from the text
     * last seen. A missing attribute is logged and thrown.
     */
    private void checkRawValue ()
            throws MappingException {
        Attr refAttr = getReferenceAttributeNode();
        if (refAttr != null) {
            String newRawValue = refAttr.getValue();
            if (!newRawValue.equals(rawValue)) {
                rawValue = newRawValue;
                isValid = false;
            }
        }
        else {
            String msg = "Mapping is missing an attribute: '"
                + this.refAttrName + "'";
            MappingException ex = new MappingException(msg);
            this.xui.lognThrow(Level.SEVERE, msg, null,
                               key,
                               MAPPING_HAS_NO_ATTRIBUTE_LOG_INFO,
                               ex);
            throw ex;
        }
    }

    /**
     * isValid is set only after resolution returns, so a failed resolution leaves the descriptor
     * invalid and the next getValue tries again.
     */
    private void validate ()
            throws MalformedURLException, MappingException {
        XUI.assertThat(!isValid);
        resolveMappings(rawValue);
        this.isValid = true;
    }

    /**
     * Rechecks the attribute on each call, so edits to the DOM are picked up lazily. References
     * are resolved again only when the descriptor is invalid.
     */
    String getValue ()
            throws MalformedURLException, MappingException {
        checkRawValue();
        if (!this.isValid) validate();
        return this.value;
    }

    /**
     * Refreshes the same way as getValue, and returns null for descriptors resolved as paths.
     */
    URL getURL ()
            throws MalformedURLException, MappingException {
        checkRawValue();
        if (!this.isValid) validate();
        return this.url;
    }
}

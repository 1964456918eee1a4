package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.xpath.XPathException;
import com.dorroto.logging.Level;

import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves one xui-ref link, given as an attribute or an xui-indirect element, to its target node
 * through the XPath held in the link's reference attribute. Mismatched targets are reported to the
 * document log.
 */
public class VDocumentLinkResolver
    extends LinkResolver
    {
    private static final String UNRESOLVED_LINK_INFO = "UNRESOLVED_LINK_INFO";
    private static final String NODE_TYPE_MISMATCH_ERROR = "NODE_TYPE_MISMATCH_ERROR";
    private static final String LINK_TO_LINK_ERROR = "LINK_TO_LINK_ERROR";

    private VDocument document;
    private Element linkParentOrOwner;
    
    // Used to suppress repeated error messages for the same xpath string.
    
    private String lastErrorXPathString;

    public VDocumentLinkResolver (Node link, VDocument document)
        {
        super (link);
        
        VDom.assertThat (document.isNodePotentialLink (link), "node must be a potential link");
        
        // The parent or owner is captured once at construction and not re-read later.
        linkParentOrOwner = (Element)VDom.getNodeParentOrOwner (link);
        
        this.document = document;
        }

    protected String getLinkReferenceAttrName ()
        {
        return document.getLinkReferenceAttrName (getLink ());
        }

    protected Element getLinkContext ()
        {
        return document.getLinkContext (getLink ());
        }

    protected String getXPathString ()
        {
        return document.getLinkReferenceAttrNode (getLink ()).getValue ();
        }

    protected Element getLinkParentOrOwner ()
        {
        return linkParentOrOwner;
        }
    
    protected String getAttributeLinkName ()
        {
        VDom.assertThat (getLink ().getNodeType () == Node.ATTRIBUTE_NODE);
        
        return document.getAttributeLinkName ((Attr)getLink ());
        }
    
    protected String getAttributeTargetName ()
        {
        // The target attribute name is taken from the last step of the XPath string. For example,
        // "../item/@name" has its last "/" at index 7, so the check starts at 8 and yields "name".
        // "attribute::id" has no slash, so the check starts at 0 and yields "id". Any other last
        // step yields null.
        String xpathString = getXPathString ();

        if (xpathString == null)
            return null;

        String attrName;
        
        // TODO : the entire xpathString should be parsed and evaluated
        // correctly so we can check for errors in xpathString syntax.
        
        int slashIndex = xpathString.lastIndexOf ("/");
        final String attrPrefix = "@";
        
        // +1 skips the last "/" (or starts at 0 when there is none)
        
        if (xpathString.startsWith (attrPrefix, slashIndex + 1))
            attrName = xpathString.substring (slashIndex + 1 + attrPrefix.length ());
        else if (xpathString.startsWith ("attribute::", slashIndex + 1))
            {
            VDom.assertThat ("attribute::".length () == 11);
            attrName = xpathString.substring (slashIndex + 1 + "attribute::".length ());
            }
        else 
            attrName = null;

        return attrName;
        }

    public Node resolve (VTree tree)
        {
        // Reuses the target already found for the same XPath string in this tree. That path skips
        // evaluation and all logging.
        VDocumentLinkResolver cached = tree.getResolver (getXPathString ());

        if (cached != null)
            {
            target = cached.getTarget ();
            return target;
            }
        
        return resolve ();
        }

    public Node resolve ()
        {
        Node target;
        XPathException exception;
        
        try 
            {
            target = getNode ();
            exception = null;
            }
            
        catch (XPathException ex)
            {
            target = null;
            exception = ex;
            }

        if (target != null)
            { 
            // Links may not have targets of a different node type, nor targets that are links.

            // TODO : mark link range as error range
            
            if (getLink ().getNodeType () != target.getNodeType ())
                {
                if (!Objects.equals (getLastXPathString (), lastErrorXPathString))
                    {
                    lastErrorXPathString = getLastXPathString ();

                    document.logn (Level.SEVERE, "The node type of a link target must match the node type of the link.",
                        null, new VErrorObject (getLink ()), NODE_TYPE_MISMATCH_ERROR);
                    }

                // A rejected target is removed and treated as not found, so the INFO record below
                // also fires. A first rejection for an XPath string is therefore logged twice, once
                // SEVERE and once INFO.
                removeTarget ();
                target = null;
                }
            else if (document.isNodePotentialLink (target))
                {
                if (!Objects.equals (getLastXPathString (), lastErrorXPathString))
                    {
                    lastErrorXPathString = getLastXPathString ();

                    // TODO : we should support links to links
                
                    document.logn (Level.SEVERE, "Links to links are not currently supported.", 
                        null, new VErrorObject (getLink ()), LINK_TO_LINK_ERROR);
                    }

                removeTarget ();
                target = null;
                }
            }

        // Reached both when the lookup found nothing and when a found target was rejected above.
        if (target == null)
            {
            // We do this if we did not find a target node, or if we did find
            // one but there was some other error.
        
            document.logn (Level.INFO, "A link could not be resolved.",
                exception, new VErrorObject (getLink ()), UNRESOLVED_LINK_INFO);
            }
        
        return target;
        }
    }

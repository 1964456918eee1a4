/*
 * Compiles a slash-separated path expression into a linked chain of XPathNode steps and evaluates
 * it against a W3C DOM node. The constructor tokenises the trimmed string, adding a RootNode for a
 * leading '/'. addNode(String) then picks a step type for each token, trying factory-provided
 * functions before plain names. addNode(XPathNode) appends each step so that first heads the
 * chain. getNodes hands the source node and a fresh list to first, and getNode takes the first
 * entry of that list.
 */
package com.dorroto.dom;

import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.generic.AllAttributesNode;
import com.dorroto.dom.xpath.generic.AllNode;
import com.dorroto.dom.xpath.generic.AttributeNode;
import com.dorroto.dom.xpath.generic.AttributePredicate;
import com.dorroto.dom.xpath.generic.CurrentNode;
import com.dorroto.dom.xpath.generic.IndexPredicate;
import com.dorroto.dom.xpath.generic.Lex;
import com.dorroto.dom.xpath.generic.NameNode;
import com.dorroto.dom.xpath.generic.ParentNode;
import com.dorroto.dom.xpath.generic.RootNode;
import com.dorroto.dom.xpath.generic.TextPredicate;
import com.dorroto.dom.xpath.generic.WildNode;
import com.dorroto.dom.xpath.generic.XPathFunctionNodeFactory;
import com.dorroto.dom.xpath.generic.XPathNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

//This is a subset of the XPath specification.
public class GenericXPath
{
    private String xpath;
    /**
     * first and last bound the step chain; both stay null until the first step is added.
     */
    private XPathNode first;
    private XPathNode last;
    /**
     * Optional list of XPathFunctionNodeFactory objects; when it is null, function-call tokens are
     * never recognised.
     */
    private List factories;

    public GenericXPath(String xpath) throws XPathException
    {
        this(xpath, null);
    }

    public GenericXPath(String xpath, List factories) throws XPathException
    {
        this.xpath = xpath.trim();
        this.factories = factories;
        try
        {
            Lex lex = new Lex(this.xpath, "/", 19);
            String token;

            // For an absolute path, the leading '/' is consumed here so it is not read again as a
            // token.
            if (lex.peek() == '/')
            {
                addNode(new RootNode());
                lex.read();
            }

            if (! lex.eof())
            {
                token = lex.readToken();
                addNode(token);

                while (! lex.eof())
                {
                    // A '/' separator is required between steps, unless the previous token was
                    // itself "/". A "/" token becomes a WildNode step.
                    if (! token.equals("/")) lex.readChar('/');
                    token = lex.readToken();
                    addNode(token);
                }
            }
        }
        catch (IOException exception)
        {
            throw new XPathException(exception.toString());
        }
    }

    public String toString()
    {
        return xpath;
    }

    protected void addNode(String token) throws XPathException
    {
        // The tests run in order and the first match wins. That is why "@*" comes before the
        // general "@" case, and the "[@" and "[text" predicates come before the bare "[" index
        // case. For example, "item[@id]" becomes an AttributePredicate and "item[2]" an
        // IndexPredicate.
        if (token.equals(".."))
        {
            addNode(new ParentNode());
        }
        else if (token.equals("."))
        {
            addNode(new CurrentNode());
        }
        else if (token.equals("/"))
        {
            addNode(new WildNode());
        }
        else if (token.equals("*"))
        {
            addNode(new AllNode());
        }
        else if (token.equals("@*"))
        {
            addNode(new AllAttributesNode());
        }
        else if (token.startsWith("@"))
        {
            addNode(new AttributeNode(token));
        }
        else if (token.indexOf("[@") != -1)
        {
            addNode(new AttributePredicate(token));
        }
        else if (token.indexOf("[text") != -1)
        {
            addNode(new TextPredicate(token));
        }
        else if (token.indexOf("[") != -1)
        {
            addNode(new IndexPredicate(token));
        }
        else 
        {
            if (! addFunctionNode(token))
                addNode(new NameNode(token));
        }
    }

    protected boolean addFunctionNode(String token) throws XPathException
    {
        // Without factories, or without a '(' in the token, the token is not treated as a function
        // call, and the caller falls back to a name step.
        if (factories == null || token.indexOf('(') == -1) return false;

        List arguments = new ArrayList();
        String name;

        try
        {
            Lex lex = new Lex(token, ",()", 51);

            name = lex.readToken();
            String delim = lex.readToken();

            if (! delim.equals("("))
                throw new IOException("function does not open with '('");

            boolean done = false;
            do
            {
                if (lex.eof()) 
                    throw new IOException("function does not close with ')'");
                String argument = lex.readToken();
                // A ')' right after '(' means an empty argument list, so "f()" yields no
                // arguments.
                if (arguments.isEmpty() && argument.equals(")")) break;
                arguments.add(argument);
    
                if (lex.eof()) 
                    throw new IOException("function does not close with ')'");
                delim = lex.readToken();
                // Arguments must alternate with delimiters: ')' ends the list, ',' continues it,
                // and anything else is a syntax error. For example, "f(a,b)" yields the arguments
                // a and b.
                if (delim.equals(")")) done = true;
                else if (! delim.equals(",")) 
                    throw new IOException("function arguments are not comma-separated");
            } while (! done);
        }
        catch (IOException exception)
        {
            throw new XPathException(exception.toString());
        }

        if (factories != null)
        {
            int count = factories.size();
            for (int ii = 0; ii < count; ++ii)
            {
                XPathFunctionNodeFactory factory = 
                    (XPathFunctionNodeFactory)factories.get(ii);
                // The first factory whose name matches wins. If none matches, false is returned,
                // the parsed arguments are dropped and the token becomes a name step.
                if (name.equals(factory.getName()))
                {
                    XPathNode node = factory.newNode(arguments);
                    addNode(node);
                    return true;
                }
            }
        }

        return false;
    }

    void addNode(XPathNode node)
    {
        if (last == null)
        {
            last = node;
            first = node;
        }
        else
        {
            last.append(node);
            last = node;
        }
    }

    public Node getNode(Node source)
    {
        List list = getNodes(source);
        // Returns the first node of the full result list, or null when the path matches nothing.
        return (Node)(list.size() > 0 ? list.get(0) : null);
    }

    public List getNodes(Node source)
    {
        List list = new ArrayList();
        first.addNodes(source, list);
        return list;
    }
}

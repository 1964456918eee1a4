package com.dorrenex.funk;

import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;

import org.w3c.dom.Node;

/**
 * Used by LoggingErrorHandler for node lookup and LabelFormatter for node labelling.
 */
public interface ErrorNodeAdapter {

    /**
     * All labels this Adapter recognizes.
     */
    String[] getLabels();

    /**
     * Return the underlying node of this (possibily processed) node. For instance, turn an XML Attr node into it's
     * attached element. Or do nothing.
     */
    Node getNode(Node node);

    /**
     * Return the label associated with this node. This will be used to print logging message labels.
     */
    String getLabel(Node node);

    /**
     * Should this node be labeled in the logging messages?
     */
    boolean printLabel(Node node);

    /**
     * Throw an exception if either this type of node is crap or there is an error with this node. If the node isn't
     * crap OR node has no error return null. Otherwise return a NodeLogRecord.
     */
    LogRecord checkNode(Node node, Level level);
}

package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.util.Util;

import java.awt.Component;
import java.awt.Container;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>UI</code>, user interface utilities.
 */
public class UI {
    /**
     * Log id for a mapping that could not be resolved.
     */
    public static String COULD_NOT_RESOLVE_MAPPING_LOG_INFO = "COULD_NOT_RESOLVE_MAPPING_LOG_INFO";
    /**
     * The debug, tracing and testing flags below all go through this one static Util, so setting a
     * flag here changes it for every caller of UI in the process.
     */
    private static Util util = new Util();
    public static final boolean IS_ASSERTING = true;
    public static final String ADD_FAILURE_LOG_INFO = "ADD_FAILURE_LOG_INFO";
    private static final String GET_PARENT_NODE_FAILURE_LOG_INFO = "GET_PARENT_NODE_FAILURE_LOG_INFO";
    public static final String SELECT_NODE_LIST_FAILURE_LOG_INFO = "SELECT_NODE_LIST_FAILURE_LOG_INFO";
    public static final String SELECT_STRING_FAILURE_LOG_INFO = "SELECT_STRING_FAILURE_LOG_INFO";
    public static final String SELECT_NODE_FAILURE_LOG_INFO = "SELECT_NODE_FAILURE_LOG_INFO";
    public static final String ADD_MODEL_DATA_CHILD_FAILURE_LOG_INFO = "ADD_MODEL_DATA_CHILD_FAILURE_LOG_INFO";
    public static final String REMOVE_MODEL_DATA_CHILD_FAILURE_LOG_INFO = "REMOVE_MODEL_DATA_CHILD_FAILURE_LOG_INFO";
    public static final String REPLACE_MODEL_DATA_CHILD_FAILURE_LOG_INFO = "REPLACE_MODEL_DATA_CHILD_FAILURE_LOG_INFO";

    public static final String MODEL_NAME_NOT_SPECIFIED_LOG_INFO = "MODEL_NAME_NOT_SPECIFIED_LOG_INFO";

    /**
     * Log id for an invalid icon path.
     */
    public static final String BAD_ICON_PATH_LOG_INFO = "BAD_ICON_PATH_LOG_INFO";

    /**
     * Log id for an unsuccessful get of model data.
     */
    public static final String GET_MODEL_DATA_FAILURE_LOG_INFO = "GET_MODEL_DATA_FAILURE_LOG_INFO";

    /**
     * Log id for an unsuccessful get of model data if invalid.
     */
    public static final String GET_MODEL_DATA_IF_INVALID_FAILURE_LOG_INFO = "GET_MODEL_DATA_IF_INVALID_FAILURE_LOG_INFO";

    /**
     * Log id for an unsuccessful put of model data.
     */
    public static final String PUT_MODEL_DATA_FAILURE_LOG_INFO = "PUT_MODEL_DATA_FAILURE_LOG_INFO";

    public static void setDebug(boolean isDebug) {
        util.setDebug(isDebug);
    }

    public static boolean isDebug() {
        return util.isDebug();
    }

    public static void setTracing(boolean isTracing) {
        util.setTracing(isTracing);
    }

    public static boolean isTracing() {
        return util.isTracing();
    }

    public static void setTesting(boolean isTesting) {
        util.setTesting(isTesting);
    }

    public static boolean isTesting() {
        return util.isTesting();
    }

    public static void debugPrintError(String message) {
        util.debugPrintError(message);
    }

    public static void debugPrintWarning(String message) {
        util.debugPrintWarning(message);
    }

    /**
     * Checks an assertion.
     * @param predicate the assertion.
     */
    public static void assertThat(boolean predicate) {
        util.assertThat(predicate);
    }

    /**
     * Checks an assertion.
     * @param predicate the assertion.
     * @param message describes the failure.
     */
    public static void assertThat(boolean predicate, String message) {
        util.assertThat(predicate, message);
    }

    public static void printTodoErrors(Throwable throwable) {
        util.printTodoErrors(throwable);
    }

    public static void printTodoErrors(String message) {
        util.printTodoErrors(message);
    }

    public static RuntimeException todoErrors() {
        return util.todoErrors();
    }

    public static RuntimeException todoErrors(Throwable throwable) {
        return util.todoErrors(throwable);
    }

    public static RuntimeException todoErrors(String message) {
        return util.todoErrors(message);
    }

    /**
     * @return a <code>RuntimeException</code> which represents what happens when
     * a non-implemented method is called.
     */
    public static RuntimeException unimplemented() {
        return util.unimplemented();
    }

    public static RuntimeException shouldNotReachHere() {
        return util.shouldNotReachHere();
    }

    public static void printShouldNotReachHere(Throwable throwable) {
        util.printShouldNotReachHere(throwable);
    }

    // Adds the component to the container, passing the constraint and index only when given.
    public static void delegateAddImpl(Container container, Component component, Object constraint,
                                       int index) {

        // A null constraint means no constraint and a negative index means no position. For
        // example, (c, null, -1) appends c at the end, while (c, "North", 2) passes both on to the
        // container.
        if ((constraint != null) && (index >= 0)) {
            container.add(component, constraint, index);
        } else if (constraint != null) {
            container.add(component, constraint);
        } else if (index >= 0) {
            container.add(component, index);
        } else {
            container.add(component);
        }
    }

    /**
     * Ensures that a write once property can't be had before it's set.
     * @param isInited true if the property has been set, else false.
     * @throws java.lang.IllegalStateException if <code>isInited</code> is false.
     */
    public static void getWriteOnceProperty(boolean isInited) {
        if (!isInited) {
            throw new IllegalStateException("Trying to get an uninitialized property");
        }
    }

    /**
     * Ensures that a write once property is set only once.
     * @param isInited true if the property has already been set, else false.
     * @param value true if the new value is valid.
     * @throws java.lang.IllegalStateException if <code>isInited</code> is true.
     * @throws java.lang.IllegalArgumentException if <code>value</code> is false.
     */
    public static void setWriteOnceProperty(boolean isInited, boolean value) {
        // The already-set check runs first, so a second set throws IllegalStateException even when
        // value is also false.
        if (isInited) {
            throw new IllegalStateException(
                    "Trying to set a write once property");
        } else if (value == false) {
            throw new IllegalArgumentException();
        }
    }

    public static Element getModelDefault(Element model) {
        // This prints on every call. getModelDefaultByPath calls this method too, so one call from
        // there prints the line twice.
        System.err.println("Deprecated: Use XUIModelDefault instead");
        Element defaultElement = XUI.getChildElement(model,
                "default");
        if (defaultElement != null) {
            Node child = defaultElement.getFirstChild();
            // Skips text, comment and other non-element children, such as whitespace between tags,
            // so that the first element inside <default> is returned. If there is none, child ends
            // as null and null is returned.
            while ((child != null) && (child.getNodeType() != Node.ELEMENT_NODE)) {
                child = child.getNextSibling();
            }
            return (Element) child;
        }
        return null;
    }

    public static Element getModelDefaultByPath(Element model, String childPath) {
        System.err.println("Deprecated: Use XUIModelDefault instead");
        Element firstChild = getModelDefault(model);
        Element child = null;
        try {
            if (!childPath.equals("")) {
                child = (Element) (XUIPath.getNode(firstChild, childPath));
            }
        } catch (Exception e) {
            UI.todoErrors(e);
        }
        if (child != null) {
            return child;
        }
        return firstChild;
    }

    /**
     * @param contextNode data node to start from
     * @param relativePath path of the child, relative to <code>contextNode</code>.
     * @param model used to find the XUI that logs a failure.
     * @return the parent node of <code>&lt;contextNode&gt;/&lt;relativePath&gt;</code>,
     * or null if it could not be found.
     */
    public static Node getParentNodeByChildPath(
            Node contextNode, String relativePath, Element model) {
        Node parentElement = null;
        try {
            // Appending "/.." makes the path engine step up from the child, so the child path has
            // to resolve for a parent to be found. On failure the error is logged through the
            // model's XUI and null is returned.
            parentElement = XUIPath.getNode(contextNode, relativePath + "/..");
        } catch (Exception exception) {
            Level level = Level.SEVERE;
            XUI xui = XUI.getXUI(model);
            StringBuffer message = new StringBuffer();
            message.append("Could not find the parent of ");
            message.append(relativePath);
            Exception data = exception;
            Node auxiliaryData = contextNode;
            String id = GET_PARENT_NODE_FAILURE_LOG_INFO;
            xui.logn(level, message.toString(), data, auxiliaryData,
                    id);
        }
        return parentElement;
    }

}

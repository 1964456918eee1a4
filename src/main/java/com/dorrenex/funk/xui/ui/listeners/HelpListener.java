/*
 * Opens context-sensitive help in a separate Java process when an element is activated or F1 is
 * pressed. The help ID comes from the nearest `xui:help` attribute on the target or its ancestors,
 * or from the selected `JTree`/`JList` item's text. All listeners share one daemon `HelpThread`.
 * Each request is handed to it through a one-slot mailbox guarded by its monitor. When no helper
 * process is running, the thread binds a socket on a free port, starts the helper with that port,
 * waits for it to connect, then sends the helpset and help ID over object streams. On Windows, the
 * window id the helper returns is raised through a reflectively loaded native method.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;

import java.awt.Frame;
import java.awt.event.KeyListener;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JList;
import javax.swing.JTree;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import com.dorrenex.funk.KeyEvent;

public class HelpListener implements EventListener, KeyListener {
    // null if (1) not Windows or (2) loading methods from the Win32 class failed
    private static Method windowsNativeBringWindowToTopMethod;

    /**
     * Frame element whose bridged object is the owner frame; it is also the context for every log
     * call here and in `HelpThread`.
     */
    private Element frameElement;
    private Element frameProperties;
    /**
     * Resolved lazily from the bridge on the first help launch, not in the constructor.
     */
    private Frame frame;
    private String helpFileName;
    /**
     * Only `args[1]`, the helpset name, is passed to the helper.
     */
    private String[] args;

    /**
     * Log info key used when launching help fails in this listener.
     */
    public static final String HELPSET_NOT_FOUND_LOG_INFO                 = "HELPSET_NOT_FOUND_LOG_INFO";

    private XUI xui;

    /**
     * Shared by every `HelpListener` instance, so all requests go to one helper process; it is
     * created once under the class lock.
     */
    private static HelpThread helpThread;

    static {
        // If we are running on Windows, then attempt to load methods from the Win32 class
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            try {
                // load and instantiate the class to force its class initializer to run
                Class win32 = HelpListener.class.getClassLoader().loadClass("com.dorroto.os.win32.Win32");
                win32.newInstance();
                // Looked up with one `long` parameter to match the window id the helper sends
                // back; it is invoked statically, with a null target.
                windowsNativeBringWindowToTopMethod = win32.getMethod("BringWindowToTop", new Class[] {
                    Long.TYPE
                });
            } catch (Throwable th) {
                // the method stays null if any problems occur
            }
        }
    }

    /**
     * A missing `helpFileName` attribute yields "" from DOM `getAttribute`, so the helpset sent to
     * the helper is then "".
     */
    public HelpListener(Element listenerData, Element frame) {
        helpFileName = listenerData.getAttribute("helpFileName");

        args = new String[] {
            "-helpset", helpFileName
        };

        frameElement = frame;
        frameProperties = XUI.getChildElement(frameElement, "properties");
        // The `XUI` instance is found through the "domains" model looked up from the listener
        // data, not from the frame.
        Element model = XUI.lookupModel(listenerData, "domains");
        xui = XUI.getXUI(model);
    }

    @Override
    public void handleEvent(Event evt) {
        String eventType = evt.getType();
        Element element = (Element)evt.getTarget();

        // Activation opens help directly; key events open it only for F1.
        if (eventType.equals("DOMActivate")) {
            launchHelpDialog(element);
        } else if (eventType.equals("keydown") || eventType.equals("keyup")) {
            int keyVal = ((KeyEvent)evt).getKeyVal();
            if (keyVal == 112) { // F1
                launchHelpDialog(element);
            }
        }
    }

    /**
     * Walks up from the element until a non-empty `xui:help` is found, stopping at a non-Element
     * parent such as the document, in which case "" is passed on. Example: a button without the
     * attribute inside a panel with `xui:help`="orders" yields "orders".
     */
    public void launchHelpDialog(Element element) {
        String help = element.getAttribute("xui:help");
        while (help.equals("")) {
            if (!(element.getParentNode() instanceof Element)) {
                break;
            }
            element = (Element)element.getParentNode();
            help = element.getAttribute("xui:help");
        }

        launchHelpDialog(help);
    }

    public void launchHelpDialog(String help) {
        try {
            if (frame == null) {
                frame = (Frame)Bridge.getOrCreateBridge(frameElement, xui).getObject();
            }
            // The class lock ensures concurrent listeners start only one `HelpThread`.
            synchronized (HelpListener.class) {
                if (helpThread == null) {
                    helpThread = new HelpThread(this);
                    helpThread.start();
                }
            }

            // Blocks the caller until any earlier request has been fully handled and cleared by
            // the thread.
            helpThread.requestHelp(args[1], help);
        } catch (Exception e) {
            String msg = "Helpset '" + helpFileName + "' not found.";
            xui.logn(Level.SEVERE, msg, e, frameElement, HELPSET_NOT_FOUND_LOG_INFO);
        }
    }

    // KeyListener interface
    public void keyPressed(java.awt.event.KeyEvent e) {}
    /**
     * F1 release on a tree or list uses the selected item's `toString` as the help ID; other
     * sources, or no selection, open nothing.
     */
    public void keyReleased(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_F1) {
            Object source = e.getSource();
            if (source instanceof JTree) {
                Object selected = ((JTree)source).getLastSelectedPathComponent();
                if (selected != null) {
                    launchHelpDialog(selected.toString());
                }
            } else if (source instanceof JList) {
                Object selected = ((JList)source).getSelectedValue();
                if (selected != null) {
                    launchHelpDialog(selected.toString());
                }
            }
        }
    }

    public void keyTyped(java.awt.event.KeyEvent e) {}

    /**
     * Single daemon worker. `helpSet`/`helpID` form a one-request mailbox guarded by this object's
     * monitor, and a null `helpSet` means it is empty.
     */
    private static class HelpThread extends Thread {
        private String helpSet;
        private String helpID;

        private WaitThread waitThread;
        private ObjectInputStream oistr;
        private ObjectOutputStream oostr;

        private final HelpListener helpListener;

        /**
         * Runs `accept` on its own thread so `HelpThread` can wait. It gets the `HelpThread`
         * monitor only once `HelpThread` calls `wait`, keeps it through `accept`, then sets
         * `isDone` and wakes the waiter.
         */
        private static class AcceptThread extends Thread {
            private ServerSocket serverSocket;

            Socket socket;
            Exception exception;
            boolean isDone;

            private final HelpThread helpThread;

            /**
             * Daemon, so a pending accept does not keep the JVM alive.
             */
            AcceptThread(HelpThread helpThread, ServerSocket serverSocket) {
                this.helpThread = helpThread;
                this.serverSocket = serverSocket;
                setDaemon(true);
            }

            public void run() {
                synchronized (helpThread) {
                    try {
                        socket = serverSocket.accept();
                    } catch (Exception ex) {
                        exception = ex;
                    }
                    isDone = true;
                    helpThread.notifyAll();
                }
            }
        }

        /**
         * Watches one helper process and marks it not running when it exits; interrupts are
         * ignored and the wait resumes. `HelpThread` only checks the flag when the next request
         * arrives.
         */
        private static class WaitThread extends Thread {
            private Process process;
            private boolean isHelpRunning;

            private final HelpThread helpThread;

            WaitThread(HelpThread helpThread, Process process) {
                this.helpThread = helpThread;
                this.process = process;
                isHelpRunning = true;
                setDaemon(true);
            }

            /**
             * Guarded by this `WaitThread`'s own monitor, not `HelpThread`'s.
             */
            synchronized boolean isHelpRunning() {
                return isHelpRunning;
            }

            public void run() {
                for (;;) {
                    try {
                        process.waitFor();
                        synchronized (this) {
                            isHelpRunning = false;
                        }
                        return;
                    } catch (InterruptedException ex) {
                        // no-op
                    }
                }
            }
        }

        HelpThread(HelpListener helpListener) {
            this.helpListener = helpListener;
            setDaemon(true);
        }

        /**
         * Always called while holding this monitor. An interrupt just returns, so every caller
         * rechecks its loop condition.
         */
        private void waitImpl() {
            try {
                wait();
            } catch (InterruptedException ex) {
                // no-op
            }
        }

        /**
         * Waits for the slot to be empty, fills it, and wakes `run`.
         */
        synchronized void requestHelp(String helpSet, String helpID) {
            while (this.helpSet != null) {
                waitImpl();
            }
            this.helpSet = helpSet;
            this.helpID = helpID;
            notifyAll();
        }

        /**
         * Holds the monitor for the whole loop and releases it only inside `wait`, so
         * `requestHelp` callers and `AcceptThread` can proceed only while `run` is waiting.
         */
        public synchronized void run() {
            for (;;) {
                if (helpSet == null) {
                    waitImpl();
                    continue;
                }

                // A new helper is started only when none exists or the previous one has exited;
                // otherwise the existing streams are reused.
                if ((waitThread == null) || !waitThread.isHelpRunning()) {
                    ServerSocket serverSocket = null;
                    try {
                        serverSocket = new ServerSocket();
                        // Binding to null picks a free port on the local host, which is passed to
                        // the helper as its only argument.
                        serverSocket.bind(null);
                        int port = serverSocket.getLocalPort();

                        AcceptThread acceptThread = new AcceptThread(this, serverSocket);
                        acceptThread.start();

                        // The command runs the Java executable named by a system property, with
                        // this JVM's class and library paths, the help main class and the port.
                        String[] cmds = new String[5];
                        cmds[0] = System.getProperty("com.dorroto.java.executable");
                        cmds[1] = "-Djava.class.path=" + System.getProperty("java.class.path");
                        cmds[2] = "-Djava.library.path=" + System.getProperty("java.library.path");
                        cmds[3] = "com.dorroto.sbr.Help";
                        cmds[4] = Integer.toString(port);

                        Process process = Runtime.getRuntime().exec(cmds);

                        waitThread = new WaitThread(this, process);
                        waitThread.start();

                        // Waiting releases the monitor, which lets `AcceptThread` enter and
                        // accept.
                        while (!acceptThread.isDone) {
                            waitImpl();
                        }
                        // On accept failure the request stays pending, so the loop goes round and
                        // tries again.
                        if (acceptThread.exception != null) {
                            helpListener.xui.logn(Level.WARNING, null, acceptThread.exception, helpListener.frameElement, "");
                            acceptThread.exception.printStackTrace();
                            continue;
                        }

                        // Output is created and flushed before input because the
                        // `ObjectInputStream` constructor blocks until it reads the peer's stream
                        // header.
                        oostr = new ObjectOutputStream(acceptThread.socket.getOutputStream());
                        oostr.flush();
                        oistr = new ObjectInputStream(acceptThread.socket.getInputStream());
                    } catch (Exception ex) {
                        helpListener.xui.logn(Level.WARNING, null, ex, helpListener.frameElement, "");
                        helpSet = null;
                        helpID = null;
                        notifyAll();
                        continue;
                    } finally {
                        // The listening socket is closed after its one accept; the accepted socket
                        // stays open for later requests.
                        if (serverSocket != null) {
                            try {
                                serverSocket.close();
                            } catch (Exception closeEx) {
                                // no-op
                            }
                        }
                    }
                }

                try {
                    // Sends two UTF strings, then reads back a window id, where 0 means there is
                    // no window to raise.
                    oostr.writeUTF(helpSet);
                    oostr.writeUTF(helpID);
                    oostr.flush();

                    // bring the help window to the top if on Windows and the Win32 class is available
                    long windowID = oistr.readLong();
                    if (windowID != 0) {
                        if (windowsNativeBringWindowToTopMethod != null) {
                            try {
                                windowsNativeBringWindowToTopMethod.invoke(null, new Object[] {
                                        new Long(windowID)
                                    });
                            } catch (Exception ex) {
                                for (Throwable th = ex;
                                    th != null;
                                    th = th.getCause()) {
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    helpListener.xui.logn(Level.SEVERE, null, ex, helpListener.frameElement, "");
                    // The request is not cleared, so it is retried. The connection is broken, so
                    // the next pass starts a new help process and connects to it.
                    waitThread = null;
                    continue;
                }

                // Success empties the slot and wakes callers blocked in `requestHelp`.
                helpSet = null;
                helpID = null;
                notifyAll();
            }
        }
    }
}

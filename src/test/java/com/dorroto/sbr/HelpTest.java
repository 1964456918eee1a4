package com.dorroto.sbr;

import static org.junit.Assert.*;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;

import java.io.File;
import java.io.FileWriter;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.w3c.dom.Element;

public class HelpTest {

    static final String CLASSNODE = "http://interdimensions.com/funk/xui/classnode";

    static final String DOCUMENT =
        "<c:JFrame xmlns:c='" + CLASSNODE + "' xmlns:xui='http://www.dorroto.com/xui'>"
        + "<properties Title='Person' Size='200,80' Visible='true'/>"
        + "<children><c:JButton xui:help='person'><properties Text='Help'/>"
        + "<listener type='DOMActivate' class='HelpListener'>"
        + "<help helpFileName='examples/help/example.hs'/><Indirection xpath='/*'/>"
        + "</listener></c:JButton></children></c:JFrame>";

    static Set helpProcesses() {
        return ProcessHandle.current().children()
            .filter(p -> p.info().commandLine().orElse("").contains(" com.dorroto.sbr.Help "))
            .collect(Collectors.toSet());
    }

    /** Starts XUI on document and gives a click on its Help button, to run on the event thread. */
    static Runnable startHelpButton(String document) throws Exception {
        File file = File.createTempFile("help", ".xml");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(document);
        writer.close();

        XUI xui = new XUI(null, null, null, file.getPath());
        xui.run();
        while (!xui.isActive()) {
            Thread.sleep(50);
        }
        Element element = (Element)xui.getDocument().getElementsByTagNameNS(CLASSNODE, "JButton").item(0);
        final JButton button = (JButton)Bridge.getBridge(element).getObject();
        return new Runnable() {
            public void run() {
                button.doClick();
            }
        };
    }

    @Test(timeout = 60000)
    public void helpButtonStartsViewerOnceAndReusesIt() throws Exception {
        System.setProperty("com.dorroto.java.executable", System.getProperty("java.home") + "/bin/java");
        Runnable click = startHelpButton(DOCUMENT);

        // A request is handed over only once the viewer has answered the one before it, so each
        // click returns only after the viewer answered the previous one.
        SwingUtilities.invokeAndWait(click);
        SwingUtilities.invokeAndWait(click);
        Set viewers = helpProcesses();
        assertEquals(1, viewers.size());
        SwingUtilities.invokeAndWait(click);
        assertEquals(viewers, helpProcesses());
    }

    @Test(timeout = 60000)
    public void helpWhoseViewerCannotStartDoesNotHang() throws Exception {
        // A viewer left by another test is ended, so that the clicks below have to start one.
        for (Object viewer : helpProcesses()) {
            ((ProcessHandle)viewer).destroy();
            ((ProcessHandle)viewer).onExit().get();
        }
        System.setProperty("com.dorroto.java.executable", "/nonexistent/bin/java");
        try {
            // The listener logs the failure through the XUI of its "domains" model.
            Runnable click = startHelpButton(DOCUMENT.replace("<properties Title",
                "<model name='domains'><init><domains/></init></model><properties Title"));

            // The failed start drops the request, so the second click is not blocked behind it.
            SwingUtilities.invokeAndWait(click);
            SwingUtilities.invokeAndWait(click);
            assertTrue(helpProcesses().isEmpty());
        } finally {
            System.setProperty("com.dorroto.java.executable", System.getProperty("java.home") + "/bin/java");
        }
    }

}

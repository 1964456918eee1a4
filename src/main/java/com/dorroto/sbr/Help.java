package com.dorroto.sbr;

import java.io.EOFException;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

import javax.help.HelpBroker;
import javax.help.HelpSet;

/**
 * The help viewer process that HelpListener starts with a port as its only argument. It connects
 * back to that loopback port and, for each request (the helpset file name and the topic id),
 * shows the helpset's JavaHelp viewer at the topic and answers with a window handle, always 0
 * here: no window is raised natively.
 */
public class Help {

    public static void main(String[] args) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));

        // The same order as HelpListener: our header is flushed before the ObjectInputStream
        // constructor waits for the peer's.
        ObjectOutputStream oostr = new ObjectOutputStream(socket.getOutputStream());
        oostr.flush();
        ObjectInputStream oistr = new ObjectInputStream(socket.getInputStream());

        // One viewer per helpset file name, reused by later requests.
        HashMap brokers = new HashMap();
        try {
            for (;;) {
                String helpSet = oistr.readUTF();
                String helpID = oistr.readUTF();
                try {
                    HelpBroker broker = (HelpBroker)brokers.get(helpSet);
                    if (broker == null) {
                        // A relative name is resolved against the working directory, which the
                        // process shares with the program that started it.
                        HelpSet hs = new HelpSet(null, new File(helpSet).toURI().toURL());
                        broker = hs.createHelpBroker();
                        brokers.put(helpSet, broker);
                    }
                    broker.setDisplayed(true);
                    broker.setCurrentID(helpID);
                }
                catch (Exception e) {
                    // The request is still answered, so that HelpListener does not retry it.
                    e.printStackTrace();
                }
                oostr.writeLong(0);
                oostr.flush();
            }
        }
        catch (EOFException e) {
            // the program closed the connection
        }
        System.exit(0);
    }

}

package HTTPClient;

import java.io.IOException;
import java.net.Socket;

/**
 * This interface states the behaviour necessary in an alternate secure
 * socket factory.
 */
public interface SecureSocketFactory {

    /**
     * Return a Socket that is secured via SSL or TLS.
     *
     * @return the secure socket, already wrapped around the specified socket
     * @param sock the socket to wrap
     * @throws IOException if attempts to connect cause an exception
     */
    Socket newSecureSocket(Socket sock)
    throws IOException;

    /**
     * If this method returns true, the socket timeout (soTimeout) will be
     * "extended" while waiting for an idle socket.
     *
     * @return true if the standard behaviour of extending a socket
     * wait time should apply.
     */
    boolean isTimeoutOnIdle();

}

package com.dorrenex.jrad.protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pool holding at most one connection per protocol, host and port, for the credentials it was set
 * up with; a request with other credentials replaces it. Each connection is both key and value in a
 * WeakHashMap, so an entry does not vanish once no caller holds the connection: it stays until
 * removeConnection or a replacement takes it out.
 */
class HTTPConnectionFactory
{
  /**
   * Key for the connection table. All attributes are immutable.
   */
  private interface IKey
  {
    String getHost();
    String getProtocol();
    int getPort();
  };

  /**
   * Implementation of IKey.
   */
  private static class Key
  implements IKey
  {
    private String protocol;
    private String host;
    private int port;

    Key(final String protocol, final String host,
        final int port)
    {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
    }

    public String getHost()
    {
      return host;
    }

    public String getProtocol()
    {
      return protocol;
    }

    public int getPort()
    {
      return port;
    }

    /**
     * Equality is defined over IKey, so a plain Key finds a stored HTTPConnection. This method and
     * hashCode must stay identical to those in HTTPConnection.
     */
    public boolean equals(final Object other)
    {
      boolean rv = false;
      if (other instanceof IKey)
      {
        final IKey otherKey = (IKey)other;
        rv = (otherKey.getProtocol().equals(getProtocol())
            && otherKey.getHost().equals(getHost()) &&
            (otherKey.getPort() == getPort()));
      }

      return rv;
    }

    public int hashCode()
    {
      return getProtocol().hashCode() ^ getHost().hashCode() ^ getPort();
    }
  }

  static class HTTPConnection
  extends HTTPClient.HTTPConnection
  implements IKey
  {
    private final HTTPConnectionFactory factory;
    /** The username, password and certificate bytes the connection was set up with, or null. */
    private final Object[] credentials;

    boolean isLocked;
    Thread owner;

    /**
     * Create a connection to the given server, owned by the given factory.
     */
    HTTPConnection(final HTTPConnectionFactory factory,
                   final String protocol, final String host, final int port,
                   final Object[] credentials) throws IOException
    {
      super(protocol, host, port);
      this.factory = factory;
      this.credentials = credentials;
   }

    public boolean equals(final Object other)
    {
      boolean rv = false;
      if (other instanceof IKey)
      {
        final IKey otherKey = (IKey)other;
        rv = (otherKey.getProtocol().equals(getProtocol())
            && otherKey.getHost().equals(getHost()) &&
            (otherKey.getPort() == getPort()));
      }

      return rv;
    }

    public int hashCode()
    {
      return getProtocol().hashCode() ^ getHost().hashCode() ^ getPort();
    }

    /**
     * Returns whether or not this connection is locked.
     *
     * @return true iff this connection is locked.
     */
    public synchronized boolean isLocked()
    {
      return isLocked;
    }

    /**
     * Attempts to lock the this connection. If the
     * connection is already locked then the calling thread blocks until
     * the connection becomes available.
     */
    public synchronized void lock()
    {
        final Thread me = Thread.currentThread();

        // The lock is not reentrant. A second lock by the owning thread throws instead of
        // deadlocking.
        if (isLocked) {
            if (owner == me)
            {
                throw new IllegalStateException("already locked");
            }

            // wait until we can lock it
            while (isLocked) {
                try
                {
                  // Interrupts are ignored and the wait resumes, so lock returns only once the
                  // connection is free.
                  this.wait();
                } catch (final InterruptedException ex) {}
            }
        }

        // mark as locked by us
        isLocked = true;
        owner = me;
    }

    /**
     * Unlock the connection. If this connection is not locked
     * then an exception is thrown.
     *
     * @exception       IllegalStateException    <code>this</code> is not locked
     */
    public synchronized void unlock()
    {
      // Only the owning thread may unlock.
      if (isLocked && (owner == Thread.currentThread()))
      {
        isLocked = false;
        owner = null;
        this.notifyAll();
      }
      else
      {
        throw new IllegalStateException("not locked");
      }
    }
  };

  private Map connections;

  public HTTPConnectionFactory()
  {
  }

  public synchronized HTTPConnection getConnection(
    final String protocol, final String host, final int port,
    final Object[] credentials, final boolean create) throws IOException
  {
    final Key connKey = new Key(protocol, host, port);
    HTTPConnection conn;
    // The map is created only when create is true. A lookup without create on an empty factory
    // returns null.
    if (this.connections == null)
    {
      conn = null;
      if (create)
      {
        this.connections = new WeakHashMap(1);
      }
    }
    else
    {
      conn = (HTTPConnection)this.connections.get(connKey);
    }

    // A connection set up with other credentials is replaced, so no request rides on it.
    if ((conn != null) && create && !Arrays.deepEquals(conn.credentials, credentials))
    {
      this.connections.remove(conn);
      conn = null;
    }

    if ((conn == null) && create)
    {
      conn = new HTTPConnection(this, protocol, host, port, credentials);
      // The connection serves as its own key.
      this.connections.put(conn, conn);
    }

    return conn;
  }

  public synchronized void removeConnection(final HTTPConnection conn)
  {
    // An unknown connection throws. The lock check runs after removal, so a locked connection is
    // already out of the pool when the exception is raised.
    if ((this.connections == null) ||
        (this.connections.remove(conn) == null))
    {
      throw new IllegalArgumentException("connection not found");
    }

    if (conn.isLocked())
    {
      throw new IllegalArgumentException("leaked locked connection");
    }

    // An empty pool drops its map and returns to the initial state.
    if (this.connections.size() == 0)
    {
      this.connections = null;
    }
  }
}

/*
 * Adapts a JNDI Name to ProtocolName, giving indexed access to its components and replacing one
 * component in place.
 */
package com.dorrenex.jrad.protocol;

import com.dorroto.logging.Level;

import javax.naming.Name;
import javax.naming.NamingException;

class JndiProtocolName extends ProtocolName {
  private Name name;

  JndiProtocolName(Name name) {
    this.name = name;
  }

  // *************************************************************************

  public int size() {
    return name.size();
  }

  public String get(int index) {
    return name.get(index);
  }

  /**
   * Returns the old component; the swap is a remove then an add at the same index, and a
   * NamingException is logged through JndiProtocol's logger instead of thrown, so the old value is
   * returned either way.
   */
  public String replace(int index, String component) {
    String old = name.get(index);
    try {
      name.remove(index);
      name.add(index, component);
    }
    catch (NamingException ex) {
			JndiProtocol.logger.log(Level.SEVERE, "Unexpected exception", ex);
    }
    return old;
  }

  public String toString() {
    return name.toString();
  }
}

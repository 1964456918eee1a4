package com.dorrenex.jrad.protocol;

import java.io.IOException;

/**
 * Indicates that a request for a remote resource failed at the remote end.
 * Typically raised by a protocol implementation when the request returned
 * a failure code.
 * 
 * @seealso{@link Protocol}
 */
public class BadResultException
  extends IOException
{
  /** remote return code that caused the failure. */
  private int statusCode;
  
  
  /**
   * Construct a <code>BadResultException</code> with the given detail
   * message and return code.
   * 
   * @param   message  detail message.
   * @param   code     failure code. 
   */
  BadResultException(String message, int code)
  {
    super(message);
    // The code is stored as given and not checked, so any int can be carried, even a success code.
    statusCode = code;
  }
  

  /**
   * Return the remote failure code.
   *  
   * @return                The remote failure code.
   */
  public int getStatusCode()
  {
    return statusCode;
  }


  /**
   * Return a short description of the status code, or <code><b>null</b></code>
   * if no description is known.  
   * 
   * @return  A short description, or <code><b>null</b></code>. 
   */
  public String getShortDescription()
  {
    String rv;
    // Only 403, 404 and 500 have a description. Every other code, including 200, yields null, so
    // callers must handle a null result.
    switch (statusCode)
     {
      case 403:          
        rv = "Access to server denied.";
        break;
      case 404:
        rv = "File not found on server.";
        break;
      case 500:
        rv = "Internal server error.";
        break;
      default:
        rv = null;
    }
    return rv;
  }
}

/*
 * Checked exception for failures in the metadata server utilities, carrying a message and
 * optionally the underlying cause.
 */
package com.ralnoro.grid.hyperic.iom;

public class IOMServerUtilException extends Exception
{
    public IOMServerUtilException()
    {
        super();
    }
    
    public IOMServerUtilException(String message)
    {
        super(message);
    }
    
    public IOMServerUtilException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

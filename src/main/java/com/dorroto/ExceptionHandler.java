package com.dorroto;

/**
 * <p>ExceptionHandler is a user callback that is handed an exception.</p>
 */
public interface ExceptionHandler {

    public boolean handle(Exception ex);

}

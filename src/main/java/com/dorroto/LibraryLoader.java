/*
 * Loads a native library by name, first through the default System.loadLibrary search and, if that
 * fails, by calling System.load on each java.library.path directory joined with the platform file
 * name.
 */
package com.dorroto;

import java.io.File;

public class LibraryLoader {

    private static String path;
    private static String[] components;

    /**
     * Splits java.library.path on the path separator and caches the result until the property
     * changes; synchronized because the cache is two static fields updated together.
     */
    private static synchronized String[] getComponents() {
        String ldpath = System.getProperty("java.library.path", "");
        if (ldpath.equals(path)) {
            return components;
        }

        /* determine number of components */

        String ps = File.pathSeparator;
        int ldlen = ldpath.length();
        int i = ldpath.indexOf(ps);
        int n = 0;
        while (i >= 0) {
            n++;
            i = ldpath.indexOf(ps, i + 1);
        }

        path = ldpath;
        // One slot per separator plus one; for example ":a" with ':' gives two slots, filled as
        // "." and "a", and an empty path gives the single entry ".".
        components = new String[n + 1];
        int j;

        /* split components */

        for(i = 0, n = 0, j = path.indexOf(ps); j >= 0; i = j + 1, j = path.indexOf(ps, i)) {
            if (j - i > 0) {
                components[n++] = path.substring(i, j);
            }
            else if (j - i == 0) {
                // Empty components become ".", so every slot is filled with a non-empty string and
                // the charAt check in loadLibrary has a character to read.
                components[n++] = ".";
            }
        }
        // an empty last component stands for the current directory, like the others
        components[n] = i < ldlen ? path.substring(i, ldlen) : ".";
        
        return components;
    }

    public static void loadLibrary(String libname) {
        UnsatisfiedLinkError err = null;
        SecurityException err0 = null;

        // try system default load
        
        try {
            System.loadLibrary(libname);
        }
        catch(UnsatisfiedLinkError err1) {
            err = err1;
        }
        catch(SecurityException err2) {
            err0 = err2;
        }
        if (err == null && err0 == null) {
            return;
        }

        // try manually each component

        String[] components = getComponents();

        String syslibname = System.mapLibraryName(libname);
        boolean loaded = false;
        // Stops at the first directory whose file loads; failures of these attempts are discarded.
        for(int i = 0; i < components.length && !loaded; i++) {
            String component = components[i];

            StringBuffer buf = new StringBuffer(component);
            if (component.charAt(component.length()-1) !=  File.separatorChar) {
                buf.append(File.separatorChar);
            }
            buf.append(syslibname);

            try {
                System.load(buf.toString());
                loaded = true;
            }
            catch(UnsatisfiedLinkError err1) {
            }
            catch(SecurityException err2) {
            }
        }

        // throw the error of the system default load

        if (!loaded) {
            // Rethrows the default load's error, preferring a SecurityException, so callers see
            // why the standard search failed.
            if (err0 != null) {
                throw err0;
            }
            throw err;
        }
    }

}

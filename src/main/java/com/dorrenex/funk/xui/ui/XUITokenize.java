/*
 * Returns the zero-based count-th token of a string split on the delimiter, which defaults to a
 * comma. It returns null for a null string.
 */
package com.dorrenex.funk.xui.ui;

import java.util.StringTokenizer;

public class XUITokenize {

	public static String getToken(String str,int count) {
		
		return getToken(str,count,",");

	}

	public static String getToken(String str,int count,String delimeter) {

		if (str == null)
			return null;

		if (delimeter==null || delimeter.equals(""))
			delimeter=",";

		int i=0;

		StringTokenizer st = new StringTokenizer(str,delimeter);
		while(st.hasMoreTokens()) {
			if (i==count)
				return st.nextToken();

			String token=st.nextToken();
			// An index past the end yields the last token. For "a,b,c" with count 5, the loop
			// reaches "c" with no tokens left and returns it.
			if (!st.hasMoreTokens())
				return token;
			
			i++;
		}

		// This is reached only when the string has no tokens, such as "" or ",,".
		return "";

	}

}

package com.dorrenex.funk.xui.beandom;

import com.dorrenex.funk.xui.util.Util;

// General utility methods.
public class Beandom
{
	/**
	 * Created once, when the class loads, and never replaced.
	 */
	private static Util util = new Util();
	
	public static final boolean IS_ASSERTING = true;

	public static void setDebug(boolean isDebug)
	{
		util.setDebug(isDebug);
	}
	
	public static boolean isDebug()
	{
		return util.isDebug();
	}
	
	public static void setTracing(boolean isTracing)
	{
		util.setTracing(isTracing);
	}
	
	public static boolean isTracing()
	{
		return util.isTracing();
	}
	
	public static void setTesting(boolean isTesting)
	{
		util.setTesting(isTesting);
	}
	
	public static boolean isTesting()
	{
		return util.isTesting();
	}
	
	public static void assertThat(boolean predicate)
	{
		util.assertThat(predicate);
	}
	
	public static void assertThat(boolean predicate, String message)
	{
		util.assertThat(predicate, message);
	}
	
	public static void printTodoErrors(Throwable th)
	{
		util.printTodoErrors(th);
	}
	
	public static void printTodoErrors(String message)
	{
		util.printTodoErrors(message);
	}
	
	public static RuntimeException todoErrors()
	{
		return util.todoErrors();
	}
	
	public static RuntimeException todoErrors(Throwable th)
	{
		return util.todoErrors(th);
	}
	
	public static RuntimeException todoErrors(String message)
	{
		return util.todoErrors(message);
	}
	
	public static RuntimeException unimplemented()
	{
		return util.unimplemented();
	}
	
	public static void debugPrintError(String message)
	{
		util.debugPrintError(message);
	}
	
	public static void debugPrintWarning(String message)
	{
		util.debugPrintWarning(message);
	}
	
	public static void debugPrintStackTrace()
	{
		util.debugPrintStackTrace();
	}
}

/*
 * Converts between seconds stored in XML and hours shown in a field. Output has at most three
 * fraction digits, no grouping, and a '.' decimal point taken from Locale.ROOT.
 */
package com.dorrenex.funk.xui.ui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class is for use with any input field to
 * convert between XML (seconds) and the user interface (hours).
 */
public class XUIHoursToSecondsConverter implements XUIConverter
{
	private DecimalFormat df;

	public XUIHoursToSecondsConverter()
	{
		df = new DecimalFormat();
		df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMaximumFractionDigits(3);
		df.setGroupingUsed(false);
	}

	public Object convertFrom(String seconds)
	{
		double sec = -1;

		// Empty text stays empty, and unparsable text is passed back unchanged.
		if (seconds.equals(""))
			return "";

		try
		{
			sec = Double.parseDouble(seconds);
		}
		catch(NumberFormatException e)
		{
			return seconds;
		}
		
		// 5400 seconds gives 1.5 hours; a single second gives 0.000277..., which formats as "0".
		sec /= 3600;
		return df.format(sec);
	}

	public String convertTo(Object hours)
	{
		double h = -1;
		String hoursStr = (String) hours;

		if (hoursStr.equals(""))
			return "";
		
		try
		{
			h = Double.parseDouble(hoursStr);
		}
		catch (NumberFormatException e)
		{
			return hoursStr;
		}

		h *= 3600;
		return df.format(h);
	}
}

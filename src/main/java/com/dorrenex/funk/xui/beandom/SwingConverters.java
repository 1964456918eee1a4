/*
 * Keeps one shared table from Java class to Converter, filled at class load, and routes each
 * conversion request to the converter registered for the exact class. The table covers int, long,
 * char, float, boolean, String and the AWT Dimension, Point, Rectangle, Font and Color types.
 * Multi-part values use comma-separated text, which parseValues splits into tokens. String and
 * Element to object calls wrap any failure in BeandomConversionException; object to String and
 * object to Element calls let failures propagate.
 */
package com.dorrenex.funk.xui.beandom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Registry of Converter instances.
 */
public class SwingConverters {
	/**
	 * Keys are compared by Class equality, so int.class and Integer.class are different keys; only
	 * the primitive forms of the numeric and boolean types are registered below.
	 */
	private static Map _converters = new HashMap();

	//------------------------------------------------------------------------------------------------
	private static List parseValues(final String origStr) {
		// Whitespace anywhere is dropped and commas end a token, so " 10, 2 0" gives ["10","20"];
		// null gives an empty list, while "" gives [""] because the last token is always added.
		List result = new ArrayList();

		if (origStr != null) {
			StringBuffer origbuffer = new StringBuffer(origStr);
			StringBuffer tempbuffer = new StringBuffer();
			// Characters are taken from the front one at a time, and deleteCharAt(0) shifts the
			// rest of the buffer each time.
			while (origbuffer.length() > 0) {
				char c = origbuffer.charAt(0);
				origbuffer.deleteCharAt(0);

				switch (c) {
					case ' ':
					case '\t':
					case '\r':
					case '\n':
					case '\f':
						break;
					case ',':
						// A comma ends the current token even when it is empty, so "1,,2" yields
						// ["1","","2"].
						result.add(tempbuffer.toString());
						tempbuffer = new StringBuffer();
						break;
					default:
						tempbuffer.append(c);
						break;
				}
			}
			// Add the last accumulated word.
			result.add(tempbuffer.toString());
		}

		return result;
	}

	//------------------------------------------------------------------------------------------------
	private static class IntegerConverter extends Converter {
		public Object stringToObject(String str) {
			// Non-numeric or empty text throws NumberFormatException here; convertStringToObject
			// wraps it.
			return new Integer(str);
		}
	}
	public static final Converter INTEGER = new IntegerConverter();

	//------------------------------------------------------------------------------------------------
	private static class LongConverter extends Converter {
		public Object stringToObject(String str) {
			return new Long(str);
		}
	}
	public static final Converter LONG = new LongConverter();

	//------------------------------------------------------------------------------------------------
	private static class CharacterConverter extends Converter {
		public Object stringToObject(String str) {
			// Only the first character is kept, so "abc" gives 'a'; an empty string throws
			// StringIndexOutOfBoundsException.
			return new Character(str.charAt(0));
		}
	}
	public static final Converter CHARACTER = new CharacterConverter();

	//------------------------------------------------------------------------------------------------
	private static class FloatConverter extends Converter {
		public Object stringToObject(String str) {
			return new Float(str);
		}
	}
	public static final Converter FLOAT = new FloatConverter();

	//------------------------------------------------------------------------------------------------
	private static class BooleanConverter extends Converter {
		public Object stringToObject(String str) {
			// After lowercasing, "0" and "n" become false and "1" and "y" become true;
			// Boolean(String) is true only for "true", so other text such as "yes" gives false
			// instead of an error.
			str = str.toLowerCase();
			if (str.equals("0") || str.equalsIgnoreCase("N")) {
				str = "false";
			}
			else if (str.equals("1") || str.equalsIgnoreCase("Y")) {
				str = "true";
			}
			return new Boolean(str);
		}
	}
	public static final Converter BOOLEAN = new BooleanConverter();

	//------------------------------------------------------------------------------------------------
	private static class StringConverter extends Converter {
		public Object stringToObject(String str) {
			// The text is returned as is, with no trimming.
			return str;
		}
	}
	public static final Converter STRING = new StringConverter();

	//------------------------------------------------------------------------------------------------
	private static class DimensionConverter extends Converter {
		public String objectToString(Object obj) {
			Dimension dim = (Dimension)obj;
			// Writes "width,height" with no spaces, the form stringToObject reads back; a 640 by
			// 480 size becomes "640,480".
			return dim.width + "," + dim.height;
		}
		public Object stringToObject(String str) {
			// Only the first two tokens are read, so extra tokens are ignored and fewer than two
			// throw IndexOutOfBoundsException.
			List values = parseValues(str);
			int width = Integer.parseInt((String)values.get(0));
			int height = Integer.parseInt((String)values.get(1));
			return new Dimension(width,height);
		}
	}
	public static final Converter DIMENSION = new DimensionConverter();

	//------------------------------------------------------------------------------------------------
	private static class PointConverter extends Converter {
		public String objectToString(Object obj) {
			Point point = (Point)obj;
			return point.x + "," + point.y;
		}

		public Object stringToObject(String str) {
			List values = parseValues(str);
			int x = Integer.parseInt((String)values.get(0));
			int y = Integer.parseInt((String)values.get(1));
			return new Point(x,y);
		}
	}
	public static final Converter POINT = new PointConverter();

	//------------------------------------------------------------------------------------------------
	private static class RectangleConverter extends Converter {
  	public String objectToString(Object obj) {
  		Rectangle rect = (Rectangle)obj;
  		// The order x,y,width,height must match stringToObject; "0, 0, 100, 50" parses to
  		// Rectangle(0,0,100,50) because parseValues strips the spaces.
  		return rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
  	}
  	public Object stringToObject(String str) {
  		List values = parseValues(str);
  		int x = Integer.parseInt((String)values.get(0));
  		int y = Integer.parseInt((String)values.get(1));
  		int width = Integer.parseInt((String)values.get(2));
  		int height = Integer.parseInt((String)values.get(3));
  		return new Rectangle(x,y,width,height);
  	}
	}
	public static final Converter RECTANGLE = new RectangleConverter();

	//------------------------------------------------------------------------------------------------
	private static class FontConverter extends Converter {
		/**
		 * Expects name,style,size such as "Dialog,bold,12"; because parseValues removes
		 * whitespace, a name like "Sans Serif" arrives as "SansSerif".
		 */
		public Object stringToObject(String str) {
			List values = parseValues(str);
			String fontName = (String)values.get(0);
			String style = (String)values.get(1);
			// Only "bold" and "italic" are recognised, case-insensitively; any other style word
			// leaves PLAIN.
			int fontStyle = Font.PLAIN;
			if (style.equalsIgnoreCase("bold")) {
				fontStyle = Font.BOLD;
			}
			else if (style.equalsIgnoreCase("italic")) {
				fontStyle = Font.ITALIC;
			}
			int fontSize = Integer.parseInt((String)values.get(2));
			return new Font(fontName,fontStyle,fontSize);
		}
	}
	public static final Converter FONT = new FontConverter();

	//------------------------------------------------------------------------------------------------
	private static class ColorConverter extends Converter {
		/**
		 * The two maps are filled together by registerNameAndColor, so every name that resolves to
		 * a color also maps back from that color.
		 */
		private static Map _nameToColorMap = new HashMap();
		private static Map _colorToNameMap = new HashMap();
		private static void registerNameAndColor(String name,Color color) {
			_nameToColorMap.put(name,color);
			// Color equality compares RGB values, so any Color equal to a registered constant,
			// e.g. new Color(255,0,0), later prints as "red".
			_colorToNameMap.put(color,name);
		}
		static {
			registerNameAndColor("black",Color.black);
			registerNameAndColor("blue",Color.blue);
			registerNameAndColor("cyan",Color.cyan);
			registerNameAndColor("darkGray",Color.darkGray);
			registerNameAndColor("gray",Color.gray);
			registerNameAndColor("green",Color.green);
			registerNameAndColor("lightGray",Color.lightGray);
			registerNameAndColor("magenta",Color.magenta);
			registerNameAndColor("orange",Color.orange);
			registerNameAndColor("pink",Color.pink);
			registerNameAndColor("red",Color.red);
			registerNameAndColor("white",Color.white);
			registerNameAndColor("yellow",Color.yellow);
		}
		private Color getNamedColor(String str) {
			return (Color)_nameToColorMap.get(str);
		}
		private String getColorName(Color color) {
			return (String)_colorToNameMap.get(color);
		}
		public String objectToString(Object obj) {
			Color color = (Color)obj;
			String value = getColorName(color);
			// Colors without a registered name fall back to the base Converter's string form.
			return (value != null) ? value : super.objectToString(obj);
		}
		public Object stringToObject(String str) {
			// The name lookup is exact and case-sensitive: "darkGray" matches, but "darkgray"
			// falls through to numeric parsing and fails.
			Color color = getNamedColor(str);
			if (color != null)
				return color;

			// Without a name match the text must be "r,g,b" integers; new Color throws
			// IllegalArgumentException for components outside 0 to 255, and a fourth token is
			// ignored.
			List values = parseValues(str);
			int red = Integer.parseInt((String)values.get(0));
			int green = Integer.parseInt((String)values.get(1));
			int blue = Integer.parseInt((String)values.get(2));
			return new Color(red,green,blue);
		}
	}
	public static final Converter COLOR = new ColorConverter();
	/**
	 * Each cached Class is null when the static block runs, so classForName is called once per
	 * type.
	 */
	static Class stringClass,dimensionClass,pointClass,rectangleClass,fontClass,colorClass;
	/* Register converters. */
	static {
		// This block must stay after the converter constants, because static initializers run in
		// text order and an earlier block would register null converters.
		registerConverter(int.class,INTEGER);
		registerConverter(long.class,LONG);
		registerConverter(char.class,CHARACTER);
		registerConverter(float.class,FLOAT);
		registerConverter(boolean.class,BOOLEAN);
		registerConverter(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass,STRING);
		registerConverter(dimensionClass==null?(dimensionClass=classForName("java.awt.Dimension")):dimensionClass,DIMENSION);
		registerConverter(pointClass==null?(pointClass=classForName("java.awt.Point")):pointClass,POINT);
		registerConverter(rectangleClass==null?(rectangleClass=classForName("java.awt.Rectangle")):rectangleClass,RECTANGLE);
		registerConverter(fontClass==null?(fontClass=classForName("java.awt.Font")):fontClass,FONT);
		registerConverter(colorClass==null?(colorClass=classForName("java.awt.Color")):colorClass,COLOR);
	}

	//------------------------------------------------------------------------------------------------
	public static Converter getConverter(Class type) {
		// Exact-class lookup that returns null for unregistered types, including subclasses and
		// boxed types such as Integer.class.
		return (Converter)_converters.get(type);
	}

	//------------------------------------------------------------------------------------------------
	public static void registerConverter(Class type,Converter converter) {
		// A later registration for the same class replaces the earlier converter, so callers can
		// override the built-in ones.
		_converters.put(type,converter);
	}

	//------------------------------------------------------------------------------------------------
	public static String convertObjectToString(Class type,Object object) {
		Converter converter = getConverter(type);
		// With no converter registered this throws an unwrapped NullPointerException, unlike
		// convertStringToObject.
		return converter.objectToString(object);
	}

	//------------------------------------------------------------------------------------------------
	public static Object convertStringToObject(Class type,String value) throws BeandomConversionException {
		try {
			Converter converter = getConverter(type);
			return converter.stringToObject(value);
		}
		catch (Exception ex) {
			// Parse errors and a missing converter both surface here as
			// BeandomConversionException, the checked type DOMPropertyDescriptor declares.
			throw new BeandomConversionException(ex);
		}
	}

	//------------------------------------------------------------------------------------------------
	public static Element convertObjectToElement(Class type,Object object) {
		Converter converter = getConverter(type);
		// None of the converters in this class override objectToElement, so the base Converter
		// behaviour applies.
		return converter.objectToElement(object);
	}

	//------------------------------------------------------------------------------------------------
	public static Object convertElementToObject(Class type,Element value) throws BeandomConversionException {
		try {
			Converter converter = getConverter(type);
			return converter.elementToObject(value);
		}
		catch (Exception ex) {
			throw new BeandomConversionException(ex);
		}
	}

	//------------------------------------------------------------------------------------------------
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			// Turns the checked ClassNotFoundException into an Error, so a failure in the static
			// block stops class initialization.
			NoClassDefFoundError error = new NoClassDefFoundError(ex.getMessage());
			throw error;
		}
	}

}

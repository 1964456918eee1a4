package com.dorroto.logging;

/**
 * A named logging level; a record passes a handler whose level value is not above its own.
 */
public class Level {
	public static final Level SEVERE = new Level("SEVERE", 1000);
	public static final Level WARNING = new Level("WARNING", 900);
	public static final Level INFO = new Level("INFO", 800);
	public static final Level FINE = new Level("FINE", 500);

	private static final Level[] known = { SEVERE, WARNING, INFO, FINE };

	private String name;
	private int value;

	private Level(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int intValue() {
		return value;
	}

	public String toString() {
		return name;
	}

	/**
	 * The level of the given name, as handlers read it from their level property.
	 */
	static Level parse(String name) {
		for (int i = 0; i < known.length; i++) {
			if (known[i].name.equals(name))
				return known[i];
		}
		throw new IllegalArgumentException("Bad level \"" + name + "\"");
	}
}

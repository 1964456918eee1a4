/*
 * Holds a springs value that is one of NONE, HORIZONTAL, VERTICAL or BOTH, where BOTH (3) is
 * HORIZONTAL (1) plus VERTICAL (2); setSprings does not check the value.
 */
package com.dorrenex.funk.xui.ui;

public class XUISpringConstraints {
	private int springs = 0;

	public static final int BOTH = 3;
	public static final int HORIZONTAL = 1;
	public static final int NONE = 0;
	public static final int VERTICAL = 2;

	public void setSprings(int springs) {
		this.springs = springs;
	}

	public int getSprings() {
		return springs;
	}
}

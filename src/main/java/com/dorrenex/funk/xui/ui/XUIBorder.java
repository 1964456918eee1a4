/*
 * Wraps a panel in a configurable Swing border. setType picks the base edge border and, if a title
 * is already set, wraps that edge in a titled border. createBorder, used by the etched, raised and
 * lowered setters, builds a titled border around its argument and places the current edge border
 * inside it. Title text, colour, font, justification and position are kept in fields and read
 * whenever a titled border is built.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class XUIBorder extends XUIPanel {
	private Border paneEdge=null;
	private Color titleColor=null;
	private Font titleFont=null;
	private int position=TitledBorder.DEFAULT_POSITION;
	private int justification=TitledBorder.DEFAULT_JUSTIFICATION;
	private String title="";
	private TitledBorder titled=null;
	public XUIBorder() { }
	public XUIBorder(int top,int left,int bottom,int right) {
		paneEdge=BorderFactory.createEmptyBorder(top,left,bottom,right);
		setBorder(paneEdge);
	}
	// Type is simply a string which is parsed to find
	// which BorderFactory method should be called for that type.
	public void setType(String type) {
		// Matching ignores case; an unrecognised type leaves the previous edge border in place.
		// Because the title is checked below, setTitle must run before setType to get a titled
		// edge.
		String borderType=type.toLowerCase();
		if(borderType.equals("etched")) {
			paneEdge=BorderFactory.createEtchedBorder();
		} else if(borderType.equals("raised")) {
			paneEdge=BorderFactory.createRaisedBevelBorder();
		} else if(borderType.equals("lowered")) {
			paneEdge=BorderFactory.createLoweredBevelBorder();
		} else if(borderType.equals("titled")) {
			// a titled border is placed on top of an etched border
			paneEdge=BorderFactory.createEtchedBorder();
		}
		if(!"".equals(title)) {
			createTitledBorder();
		}
		setBorder(paneEdge);
	}
	public void setEtchedBorder(boolean b) {
		if(b) {
			Border tempBorder=BorderFactory.createEtchedBorder();
			createBorder(tempBorder);
		}
	}
	public boolean isEtchedBorder() {return true;}
	public void setRaisedBorder(boolean b) {
		if(b) {
			Border tempBorder=BorderFactory.createRaisedBevelBorder();
			createBorder(tempBorder);
		}
	}
	public boolean isRaisedBorder() {return true;}
	public void setLoweredBorder(boolean b) {
		if(b) {
			Border tempBorder=BorderFactory.createLoweredBevelBorder();
			createBorder(tempBorder);
		}
	}
	public boolean isLoweredBorder() {return true;}
	/**
	 * Sets a zero-width empty border directly, replacing any titled or compound border set before.
	 */
	public void setEmptyBorder(boolean b) {
		if(b) {
			Border tempBorder=BorderFactory.createEmptyBorder(0,0,0,0);
			setBorder(tempBorder);
		}
	}
	public boolean isEmptyBorder() {return true;}
	/**
	 * Each title setter pushes its value into the border last built by createBorder, if any; a
	 * titled edge made by setType does not change, and the value applies to borders built
	 * afterwards.
	 */
	public void setTitle(String title) {
		this.title=title;
		if(titled != null) {
			titled.setTitle(this.title);
		}
	}
	public String getTitle() {return title;}
	public void setTitleColor(Color titleColor) {
		this.titleColor=titleColor;
		if(titled != null) {
			titled.setTitleColor(this.titleColor);
		}
	}
	public Color getTitleColor() {return null;}
	public void setTitleFont(Font titleFont) {
		this.titleFont=titleFont;
		if(titled != null) {
			titled.setTitleFont(this.titleFont);
		}
	}
	public Font getTitleFont() {return null;}
	public void setTitleJustification(int titleJustification) {
		justification=titleJustification;
		if(titled != null) {
			titled.setTitleJustification(justification);
		}
	}
	public int getTitleJustification() {return justification;}
	public void setTitlePosition(int titlePosition) {
		position=titlePosition;
		if(titled != null) {
			titled.setTitlePosition(position);
		}
	}
	public int getTitlePosition() {return position;}
	/**
	 * For example, setType("lowered") followed by setEtchedBorder(true) shows an etched titled
	 * frame with the lowered bevel inside it.
	 */
	public void createBorder(Border border) {
		titled=BorderFactory.createTitledBorder(border,title,justification,position,titleFont,titleColor);
		// combine the titled border with the existing pane edge
		Border comp=BorderFactory.createCompoundBorder(titled,paneEdge);
		setBorder(comp);
	}
	private void createTitledBorder() {
		paneEdge=BorderFactory.createTitledBorder(paneEdge,title,justification,position,titleFont,titleColor);
	}
	/**
	 * Alignment no longer applies; both accessors only print a deprecation notice, and the getter
	 * returns -1.
	 */
	public void setAlignment(int align) {
		System.err.println("Deprecated: XUIBorder does not extend XUIStrutLayoutPanel anymore");
	}
	public int getAlignment() {
		System.err.println("Deprecated: XUIBorder does not extend XUIStrutLayoutPanel anymore");
		return -1;
	}
}

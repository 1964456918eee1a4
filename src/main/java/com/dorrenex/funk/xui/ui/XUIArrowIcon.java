/*
 * Paints a triangular outline as an icon in shades of the look and feel's control colour. The
 * constructor fixes three corner points for an arrow of the given size, and paintIcon shifts them
 * by the paint origin and draws the three edges, choosing lighter or darker strokes by direction.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class XUIArrowIcon implements Icon,SwingConstants {
	private int size;
	private int height;
	private int direction;
	private int[] xPoints=new int[3];
	private int[] yPoints=new int[3];
	public XUIArrowIcon(int direction,int size) {
		this.direction=direction;
		this.size=size;
		int mid=size/2;
		// Height of an equilateral triangle with side size; size 10 gives mid 5 and height 8, so a
		// SOUTH arrow has corners (0,0), (10,0) and (5,8).
		height=(int)(Math.sqrt(3.0)*size*0.5);
		if(direction==SOUTH) {
			xPoints[0]=0;yPoints[0]=0;
			xPoints[1]=this.size;yPoints[1]=0;
			xPoints[2]=mid;yPoints[2]=height;
		} else if(direction==NORTH) {
			xPoints[0]=this.size;yPoints[0]=height;
			xPoints[1]=0;yPoints[1]=height;
			xPoints[2]=mid;yPoints[2]=0;
		}
	}
	public int getIconHeight() {
		// Vertical arrows are size wide and height tall; other directions report the two swapped.
		return(direction==NORTH || direction==SOUTH)?height:size;
	}
	public int getIconWidth() {
		return(direction==NORTH || direction==SOUTH)?size:height;
	}
	public void paintIcon(Component c,Graphics g,int x,int y) {
		int length=xPoints.length;
		int[] adjustedXPoints=new int[length];
		int[] adjustedYPoints=new int[length];
		for(int i=0,t=length;i<t;i++) {
			adjustedXPoints[i]=xPoints[i]+x;
			adjustedYPoints[i]=yPoints[i]+y;
		}
		// For NORTH the edge from corner 1 to corner 2 is darker and the other two edges brighter;
		// for SOUTH the shading is reversed.
		if(direction==NORTH) {
			g.setColor(UIManager.getColor("control").darker());
		} else {
			g.setColor(UIManager.getColor("control").brighter());
		}
		g.drawLine(adjustedXPoints[1],adjustedYPoints[1],adjustedXPoints[2],adjustedYPoints[2]);
		if(direction==SOUTH) {
			g.setColor(UIManager.getColor("control").darker());
		} else {
			g.setColor(UIManager.getColor("control").brighter());
		}
		g.drawLine(adjustedXPoints[0],adjustedYPoints[0],adjustedXPoints[1],adjustedYPoints[1]);
		g.drawLine(adjustedXPoints[0],adjustedYPoints[0],adjustedXPoints[2],adjustedYPoints[2]);
	}
}

/*
 * Stand-in for the third-party strut layout manager matthew.awt.StrutLayout, which no package
 * registry serves. Written from the calls the project makes (XUIStrutLayoutPanel,
 * XUIRowColumnPanel, XUIRowPanel, XUISizeGroup, and the names XUIConstraint, XUIStrutConstraints
 * and XUIFiller look up by reflection); it has those members only.
 */
package matthew.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Places each component by a strut: a connector of the component sits a strut's length away from
 * a connector of its parent component, in one of four directions. A component without a strut
 * (and the container itself, as a parent) sits at the top left. Springs let a component take the
 * room the container has beyond the preferred size; size groups give their members equal widths,
 * heights or both, also across containers.
 */
public class StrutLayout implements LayoutManager2 {

	// Connectors, clockwise from the top left corner, and the center.
	public static final int TOP_LEFT = 0;
	public static final int MID_TOP = 1;
	public static final int TOP_RIGHT = 2;
	public static final int MID_RIGHT = 3;
	public static final int BOTTOM_RIGHT = 4;
	public static final int MID_BOTTOM = 5;
	public static final int BOTTOM_LEFT = 6;
	public static final int MID_LEFT = 7;
	public static final int CENTER = 8;

	// Directions of a strut.
	public static final int NORTH = 100;
	public static final int SOUTH = 101;
	public static final int EAST = 102;
	public static final int WEST = 103;

	// Springs, as bit flags; also the size group modes (1 equal width, 2 equal height, 3 both).
	public static final int NONE = 0;
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 2;
	public static final int BOTH = 3;

	// Position of a connector on a box, in halves of its width and height.
	private static final int[] HALF_X = {0, 1, 2, 2, 2, 1, 0, 0, 1};
	private static final int[] HALF_Y = {0, 0, 0, 1, 2, 2, 2, 1, 1};

	private static int defaultStrutLength = 5;

	// Every live size group, whichever layout made it.
	private static Map sizeGroups = new WeakHashMap();

	private Map constraints = new HashMap();
	private Map springs = new HashMap();
	private int alignment = TOP_LEFT;

	/**
	 * Joins the toConnector of the constrained component to the fromConnector of parent by a strut
	 * of length going in direction. A null parent, or one that is not a child of the container,
	 * stands for the container's top left corner.
	 */
	public static class StrutConstraint {
		public Component parent;
		public int fromConnector;
		public int toConnector;
		public int direction;
		public int length;

		public StrutConstraint(Component parent, int fromConnector, int toConnector, int direction, int length) {
			this.parent = parent;
			this.fromConnector = fromConnector;
			this.toConnector = toConnector;
			this.direction = direction;
			this.length = length;
		}
	}

	/**
	 * Components that share a width (mode 1), a height (mode 2) or both (mode 3): each gets the
	 * largest of the members' sizes.
	 */
	public static class SizeGroup {
		private Map members = new HashMap();

		public void add(Component component, int mode) {
			members.put(component, new Integer(mode));
		}

		public void remove(Component component) {
			members.remove(component);
		}
	}

	public SizeGroup createSizeGroup() {
		SizeGroup group = new SizeGroup();
		sizeGroups.put(group, Boolean.TRUE);
		return group;
	}

	/**
	 * A connector (TOP_LEFT ... CENTER) naming the point of the container that the laid out
	 * components keep to when the container is larger than they need.
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setSprings(Component component, int springs) {
		this.springs.put(component, new Integer(springs));
	}

	public static void setDefaultStrutLength(int length) {
		defaultStrutLength = length;
	}

	public static int getDefaultStrutLength() {
		return defaultStrutLength;
	}

	public void addLayoutComponent(Component component, Object constraint) {
		if (constraint instanceof StrutConstraint) {
			constraints.put(component, constraint);
		} else {
			constraints.remove(component);
		}
	}

	public void addLayoutComponent(String name, Component component) {
	}

	public void removeLayoutComponent(Component component) {
		constraints.remove(component);
		springs.remove(component);
	}

	public Dimension preferredLayoutSize(Container parent) {
		Rectangle box = bounds(place(parent, 0, 0));
		Insets insets = parent.getInsets();
		return new Dimension(box.width + insets.left + insets.right, box.height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container parent) {
		return 0.5f;
	}

	public void invalidateLayout(Container parent) {
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int height = parent.getHeight() - insets.top - insets.bottom;
		Rectangle box = bounds(place(parent, 0, 0));
		Rectangle[] rects = place(parent, Math.max(0, width - box.width), Math.max(0, height - box.height));
		box = bounds(rects);
		int dx = insets.left - box.x + Math.max(0, width - box.width) * HALF_X[alignment] / 2;
		int dy = insets.top - box.y + Math.max(0, height - box.height) * HALF_Y[alignment] / 2;
		Component[] components = parent.getComponents();
		for (int i = 0; i < components.length; i++) {
			Rectangle r = rects[i];
			components[i].setBounds(r.x + dx, r.y + dy, r.width, r.height);
		}
	}

	/**
	 * The bounding box of the rectangles and the container's corner (0,0).
	 */
	private static Rectangle bounds(Rectangle[] rects) {
		Rectangle box = new Rectangle();
		for (int i = 0; i < rects.length; i++) {
			box.add(rects[i]);
		}
		return box;
	}

	/**
	 * The components' rectangles relative to the container's top left corner (0,0), with extraWidth
	 * and extraHeight given to the sprung components.
	 */
	private Rectangle[] place(Container parent, int extraWidth, int extraHeight) {
		Component[] components = parent.getComponents();
		int n = components.length;
		Dimension[] sizes = new Dimension[n];
		for (int i = 0; i < n; i++) {
			sizes[i] = components[i].getPreferredSize();
		}
		sizes = groupSizes(components, sizes);
		if (extraWidth > 0 || extraHeight > 0) {
			for (int i = 0; i < n; i++) {
				Integer s = (Integer)springs.get(components[i]);
				int spring = (s == null)? NONE: s.intValue();
				if ((spring & HORIZONTAL) != 0) sizes[i].width += extraWidth;
				if ((spring & VERTICAL) != 0) sizes[i].height += extraHeight;
			}
			// A stretched member stretches its group too.
			sizes = groupSizes(components, sizes);
		}
		Rectangle[] rects = new Rectangle[n];
		for (int i = 0; i < n; i++) {
			place(components, sizes, rects, i);
		}
		return rects;
	}

	private Rectangle place(Component[] components, Dimension[] sizes, Rectangle[] rects, int i) {
		if (rects[i] != null) {
			return rects[i];
		}
		// Set first, so a cycle of struts ends at the top left.
		rects[i] = new Rectangle(0, 0, sizes[i].width, sizes[i].height);
		StrutConstraint strut = (StrutConstraint)constraints.get(components[i]);
		if (strut == null) {
			return rects[i];
		}
		Rectangle from = new Rectangle();
		int j = indexOf(components, strut.parent);
		if (j >= 0) {
			from = place(components, sizes, rects, j);
		}
		int x = from.x + from.width * HALF_X[strut.fromConnector] / 2;
		int y = from.y + from.height * HALF_Y[strut.fromConnector] / 2;
		switch (strut.direction) {
			case NORTH: y -= strut.length; break;
			case SOUTH: y += strut.length; break;
			case EAST: x += strut.length; break;
			case WEST: x -= strut.length; break;
		}
		rects[i].x = x - sizes[i].width * HALF_X[strut.toConnector] / 2;
		rects[i].y = y - sizes[i].height * HALF_Y[strut.toConnector] / 2;
		return rects[i];
	}

	private static int indexOf(Component[] components, Component component) {
		for (int i = 0; i < components.length; i++) {
			if (components[i] == component) return i;
		}
		return -1;
	}

	/**
	 * Each component's size raised to the largest size in its groups, on the axes of its mode. A
	 * member in this container counts with its size in sizes, any other with its preferred size.
	 */
	private static Dimension[] groupSizes(Component[] components, Dimension[] sizes) {
		Dimension[] result = new Dimension[sizes.length];
		for (int i = 0; i < components.length; i++) {
			result[i] = new Dimension(sizes[i]);
			for (Iterator groups = sizeGroups.keySet().iterator(); groups.hasNext(); ) {
				Map members = ((SizeGroup)groups.next()).members;
				Integer mode = (Integer)members.get(components[i]);
				if (mode == null) continue;
				for (Iterator it = members.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry member = (Map.Entry)it.next();
					Component c = (Component)member.getKey();
					int sharedAxes = mode.intValue() & ((Integer)member.getValue()).intValue();
					int j = indexOf(components, c);
					Dimension size = (j >= 0)? sizes[j]: c.getPreferredSize();
					if ((sharedAxes & HORIZONTAL) != 0) result[i].width = Math.max(result[i].width, size.width);
					if ((sharedAxes & VERTICAL) != 0) result[i].height = Math.max(result[i].height, size.height);
				}
			}
		}
		return result;
	}
}

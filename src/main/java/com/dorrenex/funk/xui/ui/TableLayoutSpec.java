/*
 * Lays out the components of a single container as a table, with an extra gap row or column
 * between each pair of cells. checkRequests reads every cell's minimum, preferred and maximum
 * sizes. It caches them per row (heights) and per column (widths), then combines them into row,
 * column and whole-table totals. layoutContainer and the size and alignment queries all read those
 * caches. The caches are rebuilt only after invalidateLayout has discarded them. Cells are filled
 * row by row in the container's component order.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.Box;
import javax.swing.SizeRequirements;

public class TableLayoutSpec implements LayoutManager2
{
	/**
	 * The one container this layout serves; every LayoutManager2 call made with another container
	 * is rejected by checkTarget.
	 */
	private Container          target   = null;
	private int                hgap   = 5;
	private int                vgap   = 5;
	/**
	 * Requested counts; zero means derive from the component count, as getRows2 and getColumns2
	 * do.
	 */
	private int                rows   = 0;
	private int                cols   = 1;

	/**
	 * Per-cell height requirements indexed [row][col], summarised per row in ryTotal and for the
	 * whole table in yTotal; null means the cache must be rebuilt.
	 */
	private SizeRequirements[][] ryChildren = null;
	private SizeRequirements[]   ryTotal    = null;
	/**
	 * Per-cell width requirements indexed [col][row], the transpose of ryChildren, summarised per
	 * column in cxTotal and overall in xTotal.
	 */
	private SizeRequirements[][] cxChildren = null;
	private SizeRequirements[]   cxTotal    = null;
	private SizeRequirements   yTotal    = null;
	private SizeRequirements   xTotal    = null;
	
	public TableLayoutSpec(Container target)
	{
		// With rows and cols both zero, getRows2 yields one row per component and getColumns2
		// yields 1, giving a single column.
		this(target, 0, 0);
	}

	public TableLayoutSpec(Container target, int rows, int cols)
	{
		this(target, rows, cols, 5, 5);
	}

	public TableLayoutSpec(Container target, int rows, int cols, int hgap, 
	                                                             int vgap)
	{
		this.target = target;
		this.rows = rows;
		this.cols = cols;
		this.hgap   = hgap;
		this.vgap   = vgap;
	}


	private void printDebug(String s)
	{
	}
	
	private void checkTarget(Container target)
	{
		// Compared by identity, so an equal but distinct container is still rejected with an
		// AWTError.
		if (this.target != target) {
			throw new AWTError("TableLayoutSpec can't be shared");
		}
	}

	/**
	 * Nothing is recorded here because cells are read from the target by index at layout time.
	 */
	public void addLayoutComponent(String name, Component c)
	{
	}

	public void addLayoutComponent(Component c, Object l)
	{
	}

	/**
	* getRows() and getColumns() include the gap rows/columns placed
	* between cells: a 3-row, 3-column Table will return 5 for
	* both getRows() and getColumns(). getRows2() and getColumns2()
	* do not count them.
	*/

	public void setRows(int rows)
	{
		this.rows = rows;
	}

	public int getRows()
	{
		int r = 2 * getRows2() - 1;

		if (r == -1)
			r = 0;

printDebug("getRows(): " + r);

		return r;
	}
	
	public int getRows2()
	{
		// With rows fixed the row count ignores the component count; otherwise it is the ceiling
		// of components over columns, e.g. 7 components in 3 columns gives (7 + 2) / 3 = 3 rows.
		if (rows > 0) {
			return rows;
		} else if (cols == 0) {
			return target.getComponentCount();
		} else {
			return (target.getComponentCount() + cols - 1) / cols;
		}
	}

	public void setColumns(int cols)
	{
		this.cols = cols;
	}

	public int getColumns()
	{
		// Same rule as getRows: n real columns plus n - 1 gaps, and 0 instead of -1 when there are
		// no columns.
		int c = 2 * getColumns2() - 1;

		if (c == -1)
			c = 0;

printDebug("getColumns(): " + c);

		return c;
	}

	public int getColumns2()
	{
		if (cols > 0) {
			return cols;
		} else if (rows == 0) {
			return 1;
		} else {
			// Ceiling of components over fixed rows, e.g. 7 components in 2 rows gives 4 columns.
			return (target.getComponentCount() + rows - 1) / rows;
		}
	}

	public Component getComponent(int row, int column)
	{

printDebug("getComponent(" + row + ", " + column + ")");

		// Any odd row or column index is a gap, filled by a fresh rigid hgap by vgap spacer.
		if (row % 2 == 1 || column % 2 == 1) {
			return new Box.Filler(
							new Dimension(getHgap(), getVgap()),
	                    new Dimension(getHgap(), getVgap()),
	                    new Dimension(getHgap(), getVgap()));
		} else {
			// Even indices map back to real cells, e.g. grid (2, 4) is cell row 1, column 2, which
			// with 3 columns is component 3 * 1 + 2 = 5.
			row /= 2;
			column /= 2;

			int comp = getColumns2() * row + column;
		
printDebug("getComponent(): comp: " + comp);
		
			if (comp < target.getComponentCount()) {
				return target.getComponent(comp);
			} else {
				// Cells past the last component, in a partly filled final row, get a zero-size
				// filler so the grid stays rectangular.
				return new Box.Filler(
							new Dimension(0, 0),
	                    new Dimension(0, 0),
	                    new Dimension(0, 0));
			}
		}

	}

	public void setHgap(int hgap)
	{
		this.hgap = hgap;
	}

	public int getHgap()
	{
		return hgap;
	}

	public void setVgap(int vgap)
	{
		this.vgap = vgap;
	}

	public int getVgap()
	{
		return vgap;
	}

	public void layoutContainer(Container c)
	{
		checkTarget(c);
		// Brings the cached requirements up to date before they are used; getRows and getColumns
		// must agree with the cache's dimensions.
		checkRequests();

		int nrows = getRows();
		int ncols = getColumns();
		int n = target.getComponentCount();
		int[][] ryOffsets = new int[nrows][ncols];
		int[][] rySpans   = new int[nrows][ncols];
		int[][] cxOffsets = new int[ncols][nrows];
		int[][] cxSpans   = new int[ncols][nrows];
		int[] yOffsets = new int[nrows];
		int[] ySpans   = new int[nrows];
		int[] xOffsets = new int[ncols];
		int[] xSpans   = new int[ncols];

		// Usable space is the container size minus its insets; the insets are added back when
		// positioning.
		Dimension alloc = target.getSize();
		Insets in = target.getInsets();
		alloc.width  -= in.left + in.right;
		alloc.height -= in.top + in.bottom;

		// Divides the width among the columns using each column's combined requirements, giving
		// each column's x offset and width.
		SizeRequirements.calculateTiledPositions(alloc.width,
		                                               null,
		                                               cxTotal,
		                                               xOffsets,
		                                               xSpans);

		SizeRequirements.calculateTiledPositions(alloc.height,
		                                               null,
		                                               ryTotal,
		                                               yOffsets,
		                                               ySpans);

		// Within each row's height, positions every cell vertically according to its own alignment
		// and height range.
		for (int row = 0; row < nrows; row++) {
			SizeRequirements.calculateAlignedPositions(ySpans[row],
	                                                   ryTotal[row],
	                                                   ryChildren[row],
	                                                   ryOffsets[row],
	                                                   rySpans[row]);
		}

		// Same within each column's width, for horizontal position and width.
		for (int col = 0; col < ncols; col++) {
			SizeRequirements.calculateAlignedPositions(xSpans[col],
	                                                   cxTotal[col],
	                                                   cxChildren[col],
	                                                   cxOffsets[col],
	                                                   cxSpans[col]);
		}

		for (int row = 0; row < nrows; row++) {
			for (int col = 0; col < ncols; col++) {
				Component cm = getComponent(row, col);

printDebug(":X:" + (int) Math.min(((long) in.left) + cxOffsets[col][row] + xOffsets[col], Integer.MAX_VALUE));
printDebug(":Y:" + (int) Math.min(((long) in.top) + ryOffsets[row][col] + yOffsets[row], Integer.MAX_VALUE));
printDebug(":x.:" + cxSpans[col][row]);
printDebug(":y.:" + rySpans[row][col]);

				// Final x is inset + column start + offset within the column, summed in long and
				// capped at Integer.MAX_VALUE to avoid wraparound.
				cm.setBounds((int) Math.min(((long) in.left) + cxOffsets[col][row] + xOffsets[col], Integer.MAX_VALUE),
				             (int) Math.min(((long) in.top) + ryOffsets[row][col] + yOffsets[row], Integer.MAX_VALUE),
				             cxSpans[col][row],
				             rySpans[row][col]);
			}
		}
	}

	public float getLayoutAlignmentX(Container c)
	{
		checkTarget(c);
		checkRequests();
		// Alignment of the whole table as computed by tiling the column totals.
		return (float) xTotal.alignment;
	}

	public float getLayoutAlignmentY(Container c)
	{
		checkTarget(c);
		checkRequests();
		return (float) yTotal.alignment;
	}

	public void invalidateLayout(Container c)
	{
		checkTarget(c);
		// Only the per-cell arrays are cleared; checkRequests tests these two, so the next query
		// rebuilds all totals too. AWT calls this from Container.invalidate.
		ryChildren = null;
		cxChildren = null;
	}

	public Dimension minimumLayoutSize(Container c)
	{
		checkTarget(c);
		checkRequests();
		Dimension size = new Dimension(xTotal.minimum, yTotal.minimum);
		Insets insets = target.getInsets();
		// Insets are added in long arithmetic and capped, since a component's maximum size may
		// already be near Integer.MAX_VALUE.
		size.width  = (int) Math.min((long) size.width + insets.left + insets.right, Integer.MAX_VALUE);
		size.height = (int) Math.min((long) size.height + insets.top + insets.bottom, Integer.MAX_VALUE);
		return size;
	}

	public Dimension maximumLayoutSize(Container c)
	{
		checkTarget(c);
		checkRequests();
		Dimension size = new Dimension(xTotal.maximum, yTotal.maximum);
		Insets insets = target.getInsets();
		size.width  = (int) Math.min((long) size.width + insets.left + insets.right, Integer.MAX_VALUE);
		size.height = (int) Math.min((long) size.height + insets.top + insets.bottom, Integer.MAX_VALUE);
		return size;
	}
	
	public Dimension preferredLayoutSize(Container c)
	{
		checkTarget(c);
		checkRequests();
		Dimension size = new Dimension(xTotal.preferred, yTotal.preferred);
		Insets insets = target.getInsets();
		size.width  = (int) Math.min((long) size.width + insets.left + insets.right, Integer.MAX_VALUE);
		size.height = (int) Math.min((long) size.height + insets.top + insets.bottom, Integer.MAX_VALUE);
		return size;
	}

	public void removeLayoutComponent(Component c)
	{
	}

	private void checkRequests()
	{
		// Size requirements are recomputed only after the cached
		// ones have been discarded by invalidateLayout().

		if (ryChildren == null || cxChildren == null) {

			int nrows = getRows();
			int ncols = getColumns();
			int n = target.getComponentCount();

			// For every row and column, a SizeRequirements object
			// is created to store the size of its components.
	
			ryChildren = new SizeRequirements[nrows][ncols];
			cxChildren = new SizeRequirements[ncols][nrows];

			ryTotal = new SizeRequirements[nrows];
			cxTotal = new SizeRequirements[ncols];

			for (int row = 0; row < nrows; row++) {
				for (int col = 0; col < ncols; col++) {
					// Gap and empty cells take part too, so gap rows and columns claim their vgap
					// or hgap in the totals.
					Component c = getComponent(row, col);

					Dimension min = c.getMinimumSize();
					Dimension typ = c.getPreferredSize();
					Dimension max = c.getMaximumSize();
	
					SizeRequirements x = new SizeRequirements(
					                                   min.width,
					                                   typ.width,
					                                   max.width,
					                                   c.getAlignmentX());
					SizeRequirements y = new SizeRequirements(
					                                   min.height,
					                                   typ.height,
					                                   max.height,
					                                   c.getAlignmentY());
	
					cxChildren[col][row] = x;
					ryChildren[row][col] = y;
				}
			}

			for (int row = 0; row < nrows; row++) {
				// A row must hold every cell in it, so its height requirement is the aligned
				// combination of its cells' heights.
				ryTotal[row] = SizeRequirements.getAlignedSizeRequirements(
				                                            ryChildren[row]);
			}

			for (int col = 0; col < ncols; col++) {
				cxTotal[col] = SizeRequirements.getAlignedSizeRequirements(
				                                            cxChildren[col]);
			}

			// Rows stack and columns sit side by side, so the table totals are tiled sums of the
			// row and column totals.
			yTotal = SizeRequirements.getTiledSizeRequirements(ryTotal);
			xTotal = SizeRequirements.getTiledSizeRequirements(cxTotal);

		}
	}

}

/*
 * Keeps saved ParserFrame state on a linked stack and recycles popped frames through a free list
 * instead of allocating new ones; each restore must follow a matching save.
 */
package com.dorrenex.funk.xui.vdom;

class VParserContext extends ParserContext
{
	VParserFrame freeList;
	VParserFrame stack;


	class VParserFrame extends ParserFrame
	{
		VParserFrame next;
	}


	protected void save()
	{
		VParserFrame frame;

		if ( freeList != null )
		{
			frame = freeList;
			freeList = frame.next;
		}
		else
			frame = new VParserFrame();

		saveFrame( frame );

		// push frame
		frame.next = stack;
		stack = frame;
	}

	protected void restore()
	{
		VParserFrame frame = stack;
		stack = frame.next;

		restoreFrame( frame );

		frame.next = freeList;
		freeList = frame;
	}
}

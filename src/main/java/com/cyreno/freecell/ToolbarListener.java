/*
 * Receives toolbar button presses; Toolbar calls the first seven, one per button type, and never
 * calls winning or gaming.
 */
package com.cyreno.freecell;

public interface ToolbarListener
{
	public abstract void moreGames();
	public abstract void settings();
	public abstract void goals();
	public abstract void play();
	public abstract void hints();
	public abstract void undo();
	public abstract void autoComplete();
	
	public abstract void winning();
	public abstract void gaming();
}

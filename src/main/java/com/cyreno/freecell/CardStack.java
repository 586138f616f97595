package com.cyreno.freecell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Base view for one pile. Subclasses change where new cards land by overriding newCardY; this base
 * places every card at the pile origin.
 */
public class CardStack extends View {

	/**
	 * The index of this CardStack
	 */
	private int index;

	protected int x, y;

	/**
	 * A static variable to maintain the current width of the cards in this
	 * CardStack
	 */
	protected static int w = 43;

	/**
	 * A static variable to maintain the current height of the cards in this
	 * CardStack
	 */
	protected static int h = 64;

	/**
	 * A Paint object for the Spots drawn onto the View
	 */
	private final Paint spotPaint = new Paint();

	/**
	 * The spot bitmap drawn for this CardStack
	 */
	protected Bitmap spot;

	/**
	 * A reference to a Game specific ImageManager
	 */
	protected ImageManager imageManager;

	/**
	 * The cards in this CardStack
	 */
	protected ArrayList<Card> cards;

	/**
	 * The stack of moves that can be undone
	 */
	protected Stack<Move> undos;

	public CardStack(Context context, int spotID, ImageManager im, int idx, Stack<Move> undos) {

		super(context);

		// Assign the references for a given ImageManager and a Stack
		this.undos = undos;
		index = idx;
		imageManager = im;

		w = im.getCardW(FreeCell.landscape);
		h = im.getCardH(FreeCell.landscape);

		cards = new ArrayList<Card>();

		// Set a bitmap to designate the outline of the current CardStack
		spot = imageManager.getSpot(spotID);
	}// CardStack( Context context, int spotID, ImageManager im, int idx,
	// Stack<Move> )

	/**
	 * <p>
	 * Getter to retrieve the index of a given Card object
	 * </p>
	 * 
	 * @param c
	 *            - A Card object to fetch the index for
	 * @return - The index for the given Card object if the card is retrieved
	 *         from the {@link ArrayList} <br>
	 *         - A -1 value if the card is not found
	 */
	public final int getCardIndex(Card c) {
		return cards.indexOf(c);
	}// getCardIndex( Card )

	/**
	 * <p>
	 * A getter to retrieve the last Card in the CardStack
	 * </p>
	 * 
	 * @return - A Card object positioned at the end of the CardStack <br>
	 *         - A null reference if the current CardStack has no cards
	 */
	public final Card getLastCard() {
		return (cards.size() == 0) ? null : cards.get(cards.size() - 1);
	}// getLastCard( )

	/**
	 * <p>
	 * A getter to retrieve the first Card in the CardStack
	 * </p>
	 * 
	 * @return - A Card object positioned at the start of the CardStack <br>
	 *         - A null reference if the current CardStack has no cards
	 */
	public final Card getFirstCard() {
		return (cards.size() == 0) ? null : cards.get(0);
	}// getFirstCard( )

	/**
	 * <p>
	 * A getter to retrieve the index for the current CardStack
	 * </p>
	 * 
	 * @return - A integer value representing which index of the
	 *         {@link ArrayList} of CardStacks the given instance is
	 *         positioned at
	 */
	public final int getIndex() {
		return index;
	}// getIndex( )

	/**
	 * <p>
	 * A method to clear the contents of a CardStack's {@link ArrayList} of
	 * cards.
	 * </p>
	 */
	public void clear() {
		// Clearing each card's stack first reveals any progression token it carries before the
		// list is emptied.
		for(Card card: cards)	//reset token info
			card.setStack (null);
		
		cards.clear();
	}// clear( )

	/**
	 * <p>
	 * A method to reapply a {@link CardStack} 's X coordinate and Y
	 * coordinate and call for a repaint for the current {@link CardStack}
	 * </p>
	 */
	public void refreshLocation() {
		setLocation( x, y );
		repaint();
	}// refreshLocation( )

	/**
	 * <p>
	 * A method to update the coordinates for all the cards associated with the
	 * a given CardStack
	 * </p>
	 */
	public void repaint() {
		for( Card c: cards )
			c.setLocation( x, y );
	}// repaint( )

	/**
	 * <p>
	 * A method to animate {@link Card} objects across the Board.
	 * </p>
	 * 
	 * @param c
	 *            - A reference for a Card object
	 * @param undo
	 *            - A valued to decide whether the animation was part of an undo
	 *            or a user given input
	 */
	public void animateAdd(Card c, boolean undo) {
		// The target is read before add so it reflects the pile as it was without this card.
		int destY = newCardY();
		add(c);
		c.animateToDest(x, destY);

	}// animateAdd( Card, boolean)

	/**
	 * <p>
	 * A method to provide the Y position for the new card to be added to the
	 * CardStack
	 * </p>
	 * 
	 * @return - An integer value representing the Y coordinate for the new
	 *         {@link Card} to added to the {@link CardStack}
	 */
	public int newCardY() {
		return newCardY(true);
	}

	public int newCardY(boolean recalculateCurrSpread) {
		return y;
	}

	/**
	 * <p>
	 * A getter to return the number of cards in a given CardStack
	 * </p>
	 * 
	 * @return - An integer indicating the number of Card objects within the
	 *         current CardStack
	 */
	public final int size() {
		return cards.size();
	}// size( )

	/**
	 * <p>
	 * A getter to retrieve the current {@link ArrayList} of card objects
	 * associated with this {@link CardStack}
	 * </p>
	 * 
	 * @return A reference to the {@link ArrayList} of Card objects for the
	 *         current CardStack
	 */
	public final ArrayList<Card> getCards() {
		return cards;
	}// getCards( )

	/**
	 * <p>
	 * A method to remove a Card object from the CardStack
	 * </p>
	 */
	public void remove(Card c) {
		cards.remove(c);
	}// remove( Card )

	/**
	 * <p>
	 * A method to calculate the position for the new Card to be located in the
	 * {@link CardStack} and then add it to the stack
	 * </p>
	 */
	public final void undoAdd(CardGroup cg) {
		// All cards in the group share one target row here; the group animation fans them out from
		// its first card.
		int destY = newCardY();
		ArrayList<Card> cl = cg.getCards();

		for(Card c: cl)
			add(c);

		cg.animateToDest(getStackX(), destY);
	}// undoAdd( )

	/**
	 * <p>
	 * An overloaded helper method to add a Card object to the end of the
	 * {@link CardStack}
	 * </p>
	 */
	public void add(Card c) {
		// Remember the stack the card was in before
		CardStack cs = c.getStack();

		// Add the card and set this CardStack as its stack
		cards.add( c );
		c.setStack (this);

		// Ensure we don't leave a reference to the card in its previous stack
		if (cs != null)
			cs.remove (c);
	}// add( )

	/**
	 * <p>
	 * A method to add a cardGroup to the current CardStack
	 * </p>
	 * 
	 * @param cg
	 *            - A group of cards to be added to the CardStack
	 * @param animate
	 *            - A Boolean value indicating whether the cards should be
	 *            animated in order to be added to the stack
	 * @return - Always true
	 */
	public boolean add(CardGroup cg, boolean animate) {
		// When animate is true, each card measures newCardY before it is added, so cards land one
		// after another.
		for(Card c: cg.getCards())
			if (animate)
				animateAdd( c, true );
			else
				add( c );
		
		return true;
	}// add( CardGroup, boolean )

	/**
	 * <p>
	 * A getter to retrieve a Card from the CardStack
	 * </p>
	 * 
	 * @param i - A integer representing the index of the {@link Card} to be
	 *            retrieved from the this CardStack
	 * @return - A reference to the Card found at the location within the ArrayList
	 */
	public final Card get(int i) {
		return cards.get(i);
	}// get( int )

	/**
	 * <p>
	 * A getter to return a {@link CardGroup} from the stack
	 * </p>
	 * 
	 * @param c
	 *            - The {@link Card} from which the CardGroup starts
	 * @return - A CardGroup holding the first card of this CardStack
	 */
	public CardGroup getCardGroup( Card c ) {
		
		CardGroup cg = new CardGroup();
		// The group always starts at this stack's first card, whatever card is passed, and holds
		// only that card. An empty stack throws here.
		cg.add( cards.get(0 ));
		
		return cg;
	}// getCardGroup( Card )

	/**
	 * <p>
	 * A getter to retrieve the card width
	 * </p>
	 * 
	 * @return - An integer indicating the width value of the standard cards
	 */
	public final int getW() {
		return w;
	}// getW( )

	/**
	 * <p>
	 * A getter to retrieve the card height
	 * </p>
	 * 
	 * @return - An integer indicating the height value of the standard cards
	 */
	public final int getH() {
		return h;
	}// getH( )

	/**
	 * <p>
	 * A getter to retrieve the X coordinate for a given CardStack
	 * </p>
	 * 
	 * @return - An integer value indicating a X coordinate
	 */
	public final int getStackX() {
		return x;
	}// getStackX( )

	/**
	 * <p>
	 * A getter to retrieve the Y coordinate for a given CardStack
	 * </p>
	 * 
	 * @return - An integer indicating a Y coordinate
	 */
	public final int getStackY() {
		return y;
	}// getStackY( )

	/**
	 * <p>
	 * A setter method to adjust a given CardStack's X,Y coordinates
	 * </p>
	 * 
	 * @param nx
	 *            - An integer value representing a X coordinate
	 * @param ny
	 *            - An integer value representing a Y coordinate
	 */
	public void setLocation(int nx, int ny) {
		x = nx;
		y = ny;
	}// setLocation( int, int )

	/**
	 * <p>
	 * A method to check whether the current CardStack intersects a given
	 * {@link Rect}
	 * </p>
	 * 
	 * @return - True if the current CardStack's location intersects the
	 *         given {@link Rect}
	 */
	public boolean intersects(Rect r) {
		return Rect.intersects(getRect(), r);
	}// intersects( Rect )

	/**
	 * <p>
	 * A getter to retrieve a Rect object from the associate {@link CardStack}
	 * </p>
	 * 
	 * @return - A {@link Rect} object representing the current CardStack's
	 *         location
	 */
	public Rect getRect() {
		return new Rect(x, y, (x + w), (y + h));
	}// getRect( )

	/**
	 * <p>
	 * A method to verify whether a Card was touched within the CardStack
	 * </p>
	 * 
	 * @param xx
	 *            - A X coordinate value for a touch
	 * @param yy
	 *            - A Y coordinate value for a touch
	 * @return - A boolean value indicating whether the touch was registered
	 *         within the CardStack
	 */
	public boolean hit(float xx, float yy) {
		return (xx >= x) && (xx <= (x + w)) && (yy >= y) && (yy <= (y + h));
	}// hit( float, float )

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		canvas.drawBitmap(spot, x, y, spotPaint);
	}// onDraw( Canvas )

	/**
	 * <p>
	 * Refresh the size of the cards from the given {@link ImageManager}
	 * </p>
	 * 
	 * @param im
	 *            - A image manager instance to help determine the standards for
	 *            the Card size
	 */
	public void refreshStackSize(ImageManager im) {
		w = im.getCardW(FreeCell.landscape);
		h = im.getCardH(FreeCell.landscape);
		
		Log.d( "DEBUG", "DEBUG--refreshStackSize: " + w + " " + h );

		repaint();
		
		invalidate();
	}// refreshStackSize ( ImageManager )

	/**
	 * <p>
	 * A getter to retrieve the {@link CardStack}'s onboarding intersections
	 * </p>
	 * 
	 * @return - A {@link Rect} if the {@link CardStack} has no cards, we use
	 *         the current {@link CardStack}'s {@link Rect} as the intersection.
	 *         Otherwise, we use the bounds of the {@link CardStack}'s last
	 *         {@link Card} as the intersection
	 */
	public Rect getOnBoardingIntersectionRect() {

		Rect rect = null;

		try {
			// Any failure yields null, so callers must handle a missing rect.
			rect = (size() == 0 ? getRect() : cards.get(size() - 1).getRect());
		} 
		catch (Throwable e) {
		}

		return rect;
	}// getOnBoardingIntersectionRect( )

	/**
	 * <p>
	 * Invalidate all the Card objects associated with a given CardStack. It is
	 * to ensure a re-draw for the cards
	 * </p>
	 */
	public void invalidateCards() {
		for(Card c: cards)
			c.invalidate();
	}// invalidateCards( )
}// CardStack

/*
 * Models a playing card as two ints, rank 1–13 and suit 1–4, and supplies static helpers that turn
 * those ints into colour, face-card status, resource strings and suit drawable IDs through
 * SFLApp.Resource. The instance methods pass their own fields to the same static helpers, so
 * callers holding bare ints and callers holding a card get identical results. The setters reject
 * values outside the constant ranges by leaving the field as it was.
 */
package com.cyreno.sfl.common;

/**
 * SFLCard defines a single playing card with a SFLCard.rank and SFLCard.suit.
 */
public class SFLCard {
	// Values for the Card.suit field
	public static final int SPADES = 1;
	public static final int DIAMONDS = 2;
	public static final int CLUBS = 3;
	public static final int HEARTS = 4;

	// Values for the Card.rank field
	public static final int ACE = 1;
	public static final int JACK = 11;
	public static final int QUEEN = 12;
	public static final int KING = 13;

	// Helper methods
	public static boolean isRed(int suit) {
		// Any value outside the four suits, including the 0 of a suit that was never accepted, is
		// neither red nor black.
		return suit == SFLCard.DIAMONDS || suit == HEARTS;
	}

	public static boolean isBlack(int suit) {
		return suit == SFLCard.SPADES || suit == SFLCard.CLUBS;
	}

	/**
	 * Aces are not face cards: only 11, 12 and 13 pass this test.
	 */
	public static boolean isFaceCard(int rank) {
		return (rank >= JACK && rank <= KING);		
	}

	public static String getRankShortString(int rank) {
		return getRankShortString(rank, false);
	}

	/**
	 * Only ace and face cards have separate short names, so for ranks 2–10 and any other value the
	 * short and full forms come out the same through getNumberedRankString.
	 */
	public static String getRankShortString(int rank, boolean pluralForm) {
		String rankName;
		switch (rank) {
		case JACK:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_JACK_SHORT_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_JACK_SHORT.getString());
			break;
		case QUEEN:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_QUEEN_SHORT_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_QUEEN_SHORT.getString());
			break;
		case KING:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_KING_SHORT_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_KING_SHORT.getString());
			break;
		case ACE:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_ACE_SHORT_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_ACE_SHORT.getString());
			break;
		default:
			rankName = getNumberedRankString(rank, pluralForm);
		}
		return rankName;
	}

	public static String getRankString(int rank) {
		return getRankString(rank, false);
	}

	public static String getRankString(int rank, boolean pluralForm) {
		String rankName;
		switch (rank) {
		case JACK:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_JACK_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_JACK.getString());
			break;
		case QUEEN:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_QUEEN_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_QUEEN.getString());
			break;
		case KING:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_KING_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_KING.getString());
			break;
		case ACE:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_CARD_ACE_PLURAL.getString())
					: (SFLApp.Resource.STRING_CARD_ACE.getString());
			break;
		default:
			rankName = getNumberedRankString(rank, pluralForm);
		}
		return rankName;
	}

	/**
	 * Only reached from the default branches, so in practice it sees 2–10 or an unexpected value.
	 * Ranks 2–10 map to resource words, and anything else falls through to its decimal digits,
	 * e.g. 0 becomes "0".
	 */
	private static String getNumberedRankString(int rank, boolean pluralForm) {
		String rankName;
		switch (rank) {
		case 2:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_2_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_2.getString());
			break;
		case 3:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_3_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_3.getString());
			break;
		case 4:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_4_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_4.getString());
			break;
		case 5:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_5_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_5.getString());
			break;
		case 6:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_6_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_6.getString());
			break;
		case 7:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_7_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_7.getString());
			break;
		case 8:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_8_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_8.getString());
			break;
		case 9:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_9_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_9.getString());
			break;
		case 10:
			rankName = (pluralForm) ? (SFLApp.Resource.STRING_NUMBER_10_PLURAL.getString())
					: (SFLApp.Resource.STRING_NUMBER_10.getString());
			break;
		default:
			// Digit
			rankName = Integer.toString(rank);
		}
		return rankName;
	}
	
	public static String getSuitString(int suit) {
		String suitName;
		switch (suit) {
		case CLUBS:
			suitName = SFLApp.Resource.STRING_CARD_CLUBS.getString();
			break;
		case DIAMONDS:
			suitName = SFLApp.Resource.STRING_CARD_DIAMONDS.getString();
			break;
		case HEARTS:
			suitName = SFLApp.Resource.STRING_CARD_HEARTS.getString();
			break;
		case SPADES:
			suitName = SFLApp.Resource.STRING_CARD_SPADES.getString();
			break;
		default:
			// An unknown suit yields an empty string, so getCardName(5, 0) gives the word for five
			// followed by " of " and nothing after it.
			suitName = "";
		}
		return suitName;
	}

	public static int getSuitDrawableID(int suit) {
		int id;
		switch (suit) {
		case SPADES:
			id = SFLApp.Resource.DRAWABLE_SUIT_SPADE.getID();
			break;
		case DIAMONDS:
			id = SFLApp.Resource.DRAWABLE_SUIT_DIAMOND.getID();
			break;
		case HEARTS:
			id = SFLApp.Resource.DRAWABLE_SUIT_HEART.getID();
			break;
		case CLUBS:
			id = SFLApp.Resource.DRAWABLE_SUIT_CLUB.getID();
			break;
		// Any other suit gives 0 instead of throwing, and callers get the same 0 from the two
		// flat-icon variants below.
		default:
			id = 0;
			break;
		}
		return id;
	}
	
	public static int getSuitDrawableIDFlat(int suit) {
		int id;
		switch (suit) {
		case SPADES:
			id = SFLApp.Resource.DRAWABLE_ICON_SPADE.getID();
			break;
		case DIAMONDS:
			id = SFLApp.Resource.DRAWABLE_ICON_DIAMOND.getID();
			break;
		case HEARTS:
			id = SFLApp.Resource.DRAWABLE_ICON_HEART.getID();
			break;
		case CLUBS:
			id = SFLApp.Resource.DRAWABLE_ICON_CLUB.getID();
			break;
		default:
			id = 0;
			break;
		}
		return id;
	}

	public static int getSuitDrawableIDFlatWhite(int suit) {
		int id;
		switch (suit) {
		case SPADES:
			id = SFLApp.Resource.DRAWABLE_ICON_SPADE_WHITE.getID();
			break;
		case DIAMONDS:
			id = SFLApp.Resource.DRAWABLE_ICON_DIAMOND_WHITE.getID();
			break;
		case HEARTS:
			id = SFLApp.Resource.DRAWABLE_ICON_HEART_WHITE.getID();
			break;
		case CLUBS:
			id = SFLApp.Resource.DRAWABLE_ICON_CLUB_WHITE.getID();
			break;
		default:
			id = 0;
			break;
		}
		return id;
	}
	
	public static String getCardName(int rank, int suit) {
		// Always uses the full singular rank name, e.g. (QUEEN, HEARTS) gives the queen string, "
		// of ", then the hearts string.
		return String.format("%s of %s", getRankString(rank), getSuitString(suit));
	}

	/**
	 * Both fields stay at Java's default of 0 if construction passes an out-of-range value,
	 * because the setters ignore it.
	 */
	private int rank;
	private int suit;

	// defaults to Ace of Spades
	public SFLCard() {
		this(ACE, SPADES);
	}

	/**
	 * Goes through set so the range checks apply. For example, new SFLCard(14, HEARTS) leaves rank
	 * 0 and suit HEARTS.
	 */
	public SFLCard(int initialRank, int initialSuit) {
		set(initialRank, initialSuit);
	}

	public void setRank(int newRank) {
		// Out-of-range values are dropped silently without an exception, and the previous rank is
		// kept.
		if (newRank < SFLCard.ACE || newRank > SFLCard.KING) {
			return;
		}

		rank = newRank;
	}

	public void setSuit(int newSuit) {
		if (newSuit < SFLCard.SPADES || newSuit > SFLCard.HEARTS) {
			return;
		}

		suit = newSuit;
	}

	/**
	 * Each half is validated on its own, so a bad rank paired with a good suit still updates the
	 * suit.
	 */
	public void set(int newRank, int newSuit) {
		setRank(newRank);
		setSuit(newSuit);
	}

	public int getRank() {
		return rank;
	}

	public int getSuit() {
		return suit;
	}

	public boolean isBlack() {
		return isBlack(suit);
	}

	public boolean isRed() {
		return isRed(suit);
	}

	public boolean isFaceCard() {
		return isFaceCard(rank);
	}

	public String toString() {
		return getCardName(rank, suit);
	}
}

/*
 * Models one collectible XP token shown on a card: its rarity picks how many icons are drawn (1, 2
 * or 3), and each icon sits at a preset point on the card with a random tilt. The rarity, XP,
 * collected flag and card location are saved under a caller-given key prefix. Call order matters:
 * set the rarity (setRarity or loadData), then initViews, then updateCardDimensions or reveal.
 * reveal shows the XP popup, and when its show callback runs the icons move into the popup and fly
 * to its XP icon. The "+XP" text then slides up while the icons fade and are removed; collect adds
 * the XP only once.
 */
package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLEvent;
import com.cyreno.sfl.common.SFLEventManager;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.SFLStorageManager;
import com.cyreno.sfl.common.Shared;

public class SFLProgressionToken {

    /**
     * Storage key suffixes; saveData and loadData append each one to the caller's prefix, so a
     * prefix of "t0_" stores the rarity under "t0_rarity".
     */
    private static final String TAG = "SFL.ProgressionToken";

    private static final String RARITY_KEY = "rarity";
    private static final String XP_KEY = "xp";
    private static final String COLLECTED_KEY = "collected";
    private static final String TABLEAU_KEY = "tableau";
    private static final String CARD_KEY = "card";

    /**
     * Milliseconds given to the popup for filling its bar; the bar's start time is set to the end
     * of the token move.
     */
    private static final int XP_DROP_DOWN_BAR_FILL_DURATION = 500;
    private static final int TOKENS_MOVE_UP_ANIM_DURATION = 500;

    private final static float TOKEN_WIDTH_RATIO_CARD_WIDTH = 0.5f; // token width is this fraction of the width of the card to which it is attached
    /**
     * Icons get a tilt in [-15, 15) degrees.
     */
    private final static float ROTATION_RANGE_DEGREES = 15;

    public enum Rarity {COMMON, UNCOMMON, RARE};

    /**
     * Static and shared by every token, so it is loaded once; the fade animates each view's alpha,
     * not this drawable's alpha.
     */
    private static Drawable tokenDrawable; // all tokens use the same drawable

    // sets of 1, 2, or 3 tokens, each as a set of relative points (x,y) on the card
    private final static PointF[][] SINGLE_TOKEN_POINTS = {
            {new PointF(0.542f, 0.647f)}
    };

    /**
     * Each row is one layout for that token count, and pointsIndex picks a row. Coordinates are
     * fractions of card width and height and mark the icon's centre.
     */
    private final static PointF[][] DOUBLE_TOKEN_POINTS = {
            {new PointF(0.675f, 0.579f), new PointF(0.450f, 0.763f)},
            {new PointF(0.417f, 0.565f), new PointF(0.658f, 0.750f)}
    };

    private final static PointF[][] TRIPLE_TOKEN_POINTS = {
            {new PointF(0.400f, 0.635f), new PointF(0.667f, 0.805f), new PointF(0.700f, 0.565f)},
            {new PointF(0.642f, 0.560f), new PointF(0.358f, 0.630f), new PointF(0.608f, 0.774f)}
    };



    /**
     * XP added to progression on collect, and the number shown in the collect text.
     */
    private int xp;
    private boolean collected;
    private Context context;

    private ImageView[] icons; // this array has either 1, 2, or 3 ImageViews -- one for each coin
    private Rarity rarity = null;

    // Positional and dimension info for drawing the token
    private int tableauIndex;
    private int cardIndex;

    private int cardWidth;
    private int cardHeight;
    private int cardX;
    private int cardY;
    /**
     * Row of the points array chosen once in initViews, so the icons keep the same arrangement
     * across relayouts.
     */
    private int pointsIndex;
    /**
     * Pixel side of each square icon, kept so startTokenAnimation can scale it to the popup's XP
     * icon size.
     */
    private int iconSize;

    // paint for the outline layer drawn behind the collect text
    private Paint textPaint = new Paint();

    // for sliding the xp text up...
    private TextView collectText;
    /**
     * Dark outline colour drawn under the white collect text.
     */
    private static final int TEXT_LAYER_BLUE = Color.rgb( 10, 28, 64);

    private View card;

    /**
     * Once set, nothing in this class clears it, so the card is never raised again for this token.
     */
    private boolean preventBringCardToFront;

    public SFLProgressionToken(Context context) {
        this.context = context;
    }

    /**
     * Builds the icon views and the collect text. rarity must already be set: switching on a null
     * enum throws NullPointerException. The default branch falls through to RARE's count of 3.
     */
    public void initViews()
    {
        if (tokenDrawable == null) {
            tokenDrawable = SFLFancyPants.getDrawable("img_global_token_", false);
        }

        if (tokenDrawable != null) {
            // The drawable is shared, so its alpha is reset to fully opaque on each init.
            tokenDrawable.setAlpha(255);
        }

        int numTokens;
        switch (rarity) {
            case COMMON: numTokens = 1; break;
            case UNCOMMON: numTokens = 2; break;
            default:
            case RARE: numTokens = 3; break;
        }

        icons = new ImageView[numTokens]; // will need 'rarity' computed first

        for (int i = 0; i < numTokens; i++) {
            icons[i] = new ImageView(context);

            // FIT_CENTER will scale up the images if necessary -- desired
            icons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            icons[i].setImageDrawable(tokenDrawable);

            // apply a random rotation
            icons[i].setRotation(((((float)Math.random()) * (ROTATION_RANGE_DEGREES * 2))) - ROTATION_RANGE_DEGREES);
        }

        // Chosen from the row count for this token count (1 row for one token, 2 for two or
        // three), so it indexes a valid layout.
        pointsIndex = RandomUtil.randIntInRange(0, getPointsArray(numTokens).length);

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // onDraw first strokes the text in dark blue with a thick round stroke, then super draws
        // the white fill on top, giving an outline. At a 36 px text size the stroke is 9 px wide.
        // The paint is centre-aligned at half the view width to match the view's centred text.
        collectText = new TextView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                final String s = getText().toString();
                final float textSize = getTextSize();
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(getTypeface());
                textPaint.setFlags(getPaintFlags());

                // draw the text layer
                textPaint.setColor(TEXT_LAYER_BLUE);
                textPaint.setStrokeWidth(textSize * 0.25f);
                textPaint.setStrokeJoin(Paint.Join.ROUND);
                textPaint.setStrokeCap(Paint.Cap.ROUND);

                canvas.drawText(s, getWidth() * 0.5f, getBaseline(), textPaint);

                super.onDraw(canvas);
            }
        };
        collectText.setTextColor(Color.WHITE);
        collectText.setGravity(Gravity.CENTER);

        collectText.setTypeface(Typeface.DEFAULT_BOLD);

        updatedCollectText();
    }

    /**
     * Maps a token count to its layout table; any count other than 2 or 3 gets the single-token
     * table.
     */
    private PointF[][] getPointsArray(int numTokens) {

        PointF[][] array;

        switch (numTokens) {
            case 1: array = SINGLE_TOKEN_POINTS; break;
            case 2: array = DOUBLE_TOKEN_POINTS; break;
            case 3: array = TRIPLE_TOKEN_POINTS; break;
            default:array = SINGLE_TOKEN_POINTS; break;
        }

        return array;
    }


    // positions the token icons on the card whenever the card's size or position changes

    public void updateCardDimensions(int cardWidth, int cardHeight, int cardX, int cardY, int cardBevelMargin) {

        // Relayout happens only when size or position changes; icons must exist, so initViews has
        // to run first. Example: a 200x300 card at (10,20) with one token at (0.542,0.647) and
        // bevel margin 4 gives iconSize 100, iconX round(10+108.4-50)=68 and iconY
        // round(20+max(0,194.1-50-4))=160.
        if (this.cardWidth != cardWidth || this.cardHeight != cardHeight || this.cardX != cardX || this.cardY != cardY) {

            this.cardWidth = cardWidth;
            this.cardHeight = cardHeight;
            this.cardX = cardX;
            this.cardY = cardY;

            PointF[][] pointsArray = getPointsArray(icons.length);
            PointF[] points = pointsArray[pointsIndex];

            iconSize = Math.round(cardWidth * TOKEN_WIDTH_RATIO_CARD_WIDTH);

            for (int i = 0; i < icons.length; i++) {

                final int iconX = Math.round(cardX + ((cardWidth * points[i].x) - (iconSize / 2.0f)));
                // The max keeps the icon's top from rising above the card's top after the bevel
                // margin is taken off.
                final int iconY = Math.round(cardY + Math.max(0, ((cardHeight * points[i].y) - (iconSize / 2.0f)) - cardBevelMargin));

                icons[i].setLayoutParams(new AbsoluteLayout.LayoutParams(iconSize, iconSize, iconX, iconY));

            }
        }

    }

    public Rarity getRarity() {
        return rarity;
    }

    public int getXp() {
        return xp;
    }

    public boolean isCollected() {
        return collected;
    }

    public int getTableauIndex() {
        return tableauIndex;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public void setRarity(int rarity) {
        // 0, 1 and 2 map to COMMON, UNCOMMON and RARE; any other value throws
        // ArrayIndexOutOfBoundsException.
        this.rarity = Rarity.values()[rarity];
    }

    public void setXp(int xp) {
        this.xp = xp;
        updatedCollectText();
    }

    /**
     * Does nothing until initViews has created the text, which is why initViews calls it at the
     * end.
     */
    private void updatedCollectText() {
        if (collectText != null) {
            collectText.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_COLLECT_TOKEN_TEXT.getString(), xp));
        }
    }

    /**
     * rarity must be non-null here, since its ordinal is stored.
     */
    public void saveData(String prefix) {
        SFLStorageManager storage = SFLStorageManager.instance();

        storage.putInt(prefix + RARITY_KEY, rarity.ordinal());
        storage.putInt(prefix + XP_KEY, xp);
        storage.putBoolean(prefix + COLLECTED_KEY, collected);
        storage.putInt(prefix + TABLEAU_KEY, tableauIndex);
        storage.putInt(prefix + CARD_KEY, cardIndex);
    }

    public void loadData(String prefix) {
        SFLStorageManager storage = SFLStorageManager.instance();

        // A missing rarity defaults to ordinal 0 (COMMON). The other fields default to their
        // current values, so absent keys leave them unchanged.
        rarity = Rarity.values()[storage.getInt(prefix + RARITY_KEY, 0)];
        xp = storage.getInt(prefix + XP_KEY, xp);
        collected = storage.getBoolean(prefix + COLLECTED_KEY, collected);
        tableauIndex = storage.getInt(prefix + TABLEAU_KEY, tableauIndex);
        cardIndex = storage.getInt(prefix + CARD_KEY, cardIndex);
    }

    public void setCardReference(View card) {
        this.card = card;
    }

    public void setCardLocation(int tableauIndex, int cardIndex) {
        this.tableauIndex = tableauIndex;
        this.cardIndex = cardIndex;
    }

    public void reveal(final SFLXPEarnedPopup xpEarnedPopup) {
        // The progress record is captured before any XP is added, so the popup animates from the
        // old state.
        final SFLProgressionManager.SFLProgressionRecord startXpRecord = SFLProgressionManager.instance().getCurrProgressRecord();

        // show pop up
        xpEarnedPopup.show(startXpRecord, new Runnable() {
            @Override
            public void run() {

            // start animating the token
            startTokenAnimation(xpEarnedPopup, startXpRecord);

            }
        });

        // set up XP increasing text
        setupTextAnimation(xpEarnedPopup);

        // The card is raised now and again in the posted runnable after the icons and text are
        // raised, so the card ends on top of them.
        bringCardToFront();

        Shared.post(new Runnable() {
            @Override
            public void run() {
                bringToFront();
                collectText.bringToFront();

                bringCardToFront();

            }
        });
    }

    /**
     * Sizes and centres the collect text on the popup's XP icon. With a 40 px icon the font is 36
     * px, the height is round(43.2)=43, and text measuring 80 px gets width 96, placed at x =
     * iconX + 20 - 48. It is added hidden until startTextAnimation shows it.
     */
    private void setupTextAnimation(SFLXPEarnedPopup xpEarnedPopup) {
        Point xpIconPoint = xpEarnedPopup.getXPIconPosition();
        int xpIconSize = xpEarnedPopup.getXPIconSize();

        float xpIconFontSize = xpIconSize * 0.9f;
        collectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, xpIconFontSize);
        int collectTextWidth = Math.round(collectText.getPaint().measureText(collectText.getText().toString()) * 1.2f);

        int collectTextHeight = Math.round(xpIconFontSize * 1.2f);

        int collectTextX = xpIconPoint.x + (xpIconSize / 2) - collectTextWidth / 2;
        int collectTextY = xpIconPoint.y + (xpIconSize / 2) - collectTextHeight / 2;

        collectText.setLayoutParams(new AbsoluteLayout.LayoutParams(collectTextWidth, collectTextHeight, collectTextX, collectTextY));
        xpEarnedPopup.addView(collectText);
        collectText.setVisibility(View.INVISIBLE);
    }


    /**
     * Runs from the popup's show callback. It reparents the icons into the popup, then animates
     * each one so that its scaled centre lands on the XP icon's centre.
     */
    private void startTokenAnimation(final SFLXPEarnedPopup xpEarnedPopup,
                                     final SFLProgressionManager.SFLProgressionRecord startXPRecord) {
        if (xpEarnedPopup == null || icons.length <= 0) {
            return;
        }

        switchTokenViewGroup(xpEarnedPopup);

        bringToFront();
        collectText.bringToFront();

        final Point xpIconPoint = xpEarnedPopup.getXPIconPosition();
        final int xpIconSize = xpEarnedPopup.getXPIconSize();
        // Scaling uses the default centre pivot, so after scaling the icon's centre stays where it
        // was.
        final float scaleRatio = (float) xpIconSize / (float) iconSize;
        // Four animators per icon, in slots i*4 to i*4+3: translationX, translationY, scaleX,
        // scaleY.
        ObjectAnimator[] tokenAnimations = new ObjectAnimator[icons.length * 4];
        for (int i = 0; i < icons.length; i++) {
            // Half the size difference offsets the translation so the centres match. A 100 px icon
            // going to a 40 px target is moved 30 px less than its top-left gap.
            final int xWidthDiff = (icons[i].getLayoutParams().width - xpIconSize) / 2;
            final int yWidthDiff = (icons[i].getLayoutParams().height - xpIconSize) / 2;
            tokenAnimations[i * 4] = ObjectAnimator.ofFloat(icons[i], "translationX", xpIconPoint.x - Shared.getAbsParamX(icons[i]) - xWidthDiff);
            tokenAnimations[i * 4 + 1] = ObjectAnimator.ofFloat(icons[i], "translationY", xpIconPoint.y - Shared.getAbsParamY(icons[i]) - yWidthDiff);
            tokenAnimations[i * 4 + 2] = ObjectAnimator.ofFloat(icons[i], "scaleX", 1.0f, scaleRatio);
            tokenAnimations[i * 4 + 3] = ObjectAnimator.ofFloat(icons[i], "scaleY", 1.0f, scaleRatio);
        }
        // update bar
        xpEarnedPopup.showIncrease(startXPRecord, xp, new Runnable() {
            @Override
            public void run() {
                // The popup is hidden only when no further shows are queued, so back-to-back
                // tokens reuse the open popup.
                if (!xpEarnedPopup.hasQueuedCallsToShow()) {
                    // hide pop up
                    xpEarnedPopup.hide();
                }
            }
        }, SystemClock.uptimeMillis() + TOKENS_MOVE_UP_ANIM_DURATION, XP_DROP_DOWN_BAR_FILL_DURATION);

        // this moves the tokens up to the xp bar
        AnimatorSet moveTokensAnimSet = new AnimatorSet();
        moveTokensAnimSet.setInterpolator(new LinearInterpolator());
        moveTokensAnimSet.playTogether(tokenAnimations);
        moveTokensAnimSet.setDuration(TOKENS_MOVE_UP_ANIM_DURATION);
        moveTokensAnimSet.addListener(new Shared.AnimatorListenerAdaptor() {
            @Override
            public void onAnimationStart(Animator animation) {
                SFLProgressionSounds.playTokenSound(icons.length);
            }

            // Text, fade and landing notice all start together when the move ends, which is also
            // the time passed to showIncrease.
            @Override
            public void onAnimationEnd(Animator animation) {
                // now start the text animation
                startTextAnimation(xpEarnedPopup.getXPIconSize());

                // now fade out the token(s)
                startTokenFadeAnimation();

                xpEarnedPopup.onCoinParticleLanding();
            }
        });
        moveTokensAnimSet.start();
    }

    // fade out and remove token(s)
    private void startTokenFadeAnimation() {
        ObjectAnimator[] tokenFadeAnimations = new ObjectAnimator[icons.length];
        for (int i = 0; i < icons.length; i++) {
            tokenFadeAnimations[i] = ObjectAnimator.ofFloat(icons[i], "alpha", 1.0f, 0.0f);
        }
        AnimatorSet tokenAnimSet = new AnimatorSet();
        tokenAnimSet.setInterpolator(new AccelerateInterpolator(1.0f));
        tokenAnimSet.playTogether(tokenFadeAnimations);
        tokenAnimSet.setDuration(250);
        tokenAnimSet.addListener(new Shared.AnimatorListenerAdaptor() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After switchTokenViewGroup all icons share the popup as their parent, so
                // icons[0]'s parent is used for all of them.
                removeFromViewGroup((ViewGroup)icons[0].getParent());
            }
        });
        tokenAnimSet.start();
    }

    // text slides up, then is removed
    private void startTextAnimation(int xpIconSize) {
        // Moves the text up by one XP icon height over 500 ms, then detaches it from whatever
        // parent it has.
        ObjectAnimator textWidthAnim = ObjectAnimator.ofFloat(collectText, "translationY", 0f, 0f - xpIconSize);

        collectText.setVisibility(View.VISIBLE);

        AnimatorSet textAnimSet = new AnimatorSet();
        textAnimSet.setInterpolator(new DecelerateInterpolator(1.0f));
        textAnimSet.play(textWidthAnim);
        textAnimSet.setDuration(500);
        textAnimSet.addListener(new Shared.AnimatorListenerAdaptor() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (collectText.getParent() != null) {
                    ((ViewGroup)collectText.getParent()).removeView(collectText);
                }

            }
        });
        textAnimSet.start();
    }

    /**
     * Moves the icons to a new parent. Layout params are saved before removal and reapplied after
     * adding, so each icon keeps its size and card-based position in the new group. If the icons
     * have no parent, removal does nothing and they are simply added.
     */
    private void switchTokenViewGroup(ViewGroup viewGroup) {
        if (icons == null || icons.length < 1)
            return;

        ViewGroup iconParent = (ViewGroup)icons[0].getParent();
        ViewGroup.LayoutParams[] layoutParams = new ViewGroup.LayoutParams[icons.length];
        for (int i = 0; i < icons.length; i++) {
            layoutParams[i] = icons[i].getLayoutParams();
        }
        removeFromViewGroup(iconParent);
        addToViewGroup(viewGroup);
        for (int i = 0; i < icons.length; i++) {
            icons[i].setLayoutParams(layoutParams[i]);
        }
        // The redraw is posted so it runs after the reparenting has been processed.
        Shared.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView icon : icons) {
                    // invalidate the view
                    icon.invalidate();
                }
            }
        });
    }

    /**
     * Guarded by the flag, so XP is added and the event sent at most once per token.
     */
    public void collect() {

        if (!collected) {
            collected = true;

            SFLProgressionManager.instance().addXp(xp);

            SFLEventManager.instance().sendEvent(new SFLEvent("SFL.TokenCollected"));
            SFLApp.logEvent("TokenEarn", "Token Type", rarity == null ? "null" : rarity.toString());
        }
    }

    private void bringCardToFront() {
        // A null card (no setCardReference call) is skipped.
        if (card != null && !preventBringCardToFront) {
            card.bringToFront();
        }
    }

    public void preventBringCardToFront() {
        preventBringCardToFront = true;
    }

    public String toString() {
        return String.format("SFLProgressionToken: rarity=%s, xp=%d, collected=%b, tableauIndex=%d, cardIndex=%d",
                rarity == null ? "" : rarity.toString(), xp, collected, tableauIndex, cardIndex);
    }

    public void bringToFront() {

        // Requires initViews to have run, as do addToViewGroup and removeFromViewGroup.
        for (int i = 0; i < icons.length; i++) {
            icons[i].bringToFront();
        }
    }

    public void addToViewGroup(ViewGroup viewGroup) {
        if (viewGroup != null) {
            for (int i = 0; i < icons.length; i++) {
                // Icons that already have a parent are skipped, which avoids adding a view to two
                // parents.
                if (icons[i].getParent() == null) {
                    viewGroup.addView(icons[i]);
                }
            }
        }
    }

    public void removeFromViewGroup(ViewGroup viewGroup) {
        if (viewGroup != null) {
            for (int i = 0; i < icons.length; i++) {
                // The check is only that an icon has some parent; the removal is from the group
                // that was passed in.
                if (icons[i].getParent() != null) {
                    viewGroup.removeView(icons[i]);
                }
            }
        }

    }

    /**
     * Converts frames at 24 fps to milliseconds, e.g. 12 frames gives 500 ms.
     */
    private static int framesToMillis(int frames) {
        return Math.round(((float) frames / 24.0f) * 1000.0f);
    }

}

/*
 * Plays a win animation in which cards leave the foundation piles, travel around a closed path
 * read from one of three XML resources, and then fade out. start() picks a resource at random and
 * has parseSVGPath turn its path data into an android Path. getPathBounds samples that path so it
 * can be scaled and centred on the display, and a linear ValueAnimator then feeds update() a time
 * running from 0 to 1. When the animator ends it runs EndTask, and cardCleanupTask later resets
 * every card's view transforms. The parser helpers share the static tokens and tokenIndex, so only
 * one parse can run at a time.
 */
package com.cyreno.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.res.XmlResourceParser;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.cyreno.sfl.common.Shared;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WinningAnimationSVGPath extends WinningAnimation {

    /**
     * start() compares the device API level against this value and ends immediately when the
     * device is below it.
     */
    public static int MIN_SDK_LEVEL = 11;

    /**
     * One entry is picked per start, and it is read twice: once for its path data and once by
     * WinningAnimationSVG.parseSVG for card sizing.
     */
    private static final int[] SVG_PATH_ANIM_IDS = {R.xml.castle_path, R.xml.spiral, R.xml.fourloop};

    /**
     * Length of the animator in milliseconds; update() receives this span as a fraction from 0 to
     * 1.
     */
    private static final int ANIM_TIME = 8000;

    /**
     * Card i of n starts leaving at (i/n)*0.3 of the run, so departures are staggered and the last
     * card leaves just before 0.3.
     */
    private static final float ALL_CARDS_LEFT_BY_TIME = 0.3f;
    /**
     * Each card takes 0.1 of the run (800 ms) to move from its start position onto the path.
     */
    private static final float CARD_ANIM_TO_PATH_TIME = 0.1f;
    /**
     * Fade start times spread from 0.9 for the first card up to 0.975 for the last, so every fade
     * ends by 1.0.
     */
    private static final float ALL_CARDS_START_FADE_TIME = 0.9f;
    private static final float CARD_FADE_DURATION = 0.025f;
    /**
     * Fraction of the path length a card travels per unit of animation time, so over the whole run
     * each card goes half way round.
     */
    private static final float ANIM_SPEED = 0.5f;

    /**
     * The fitted path fills 90% of the space left after reserving room for a card.
     */
    private static final float SCREEN_SIZE_RATIO = 0.9f;

    protected static final int CLEAN_UP_TASK_DELAY = 300;

    public WinningAnimationSVGPath(Card[] cards, FoundationStack[] cardStacks) {
        super(cards, cardStacks);
    }

    /**
     * Holds each card's position at animation start, so update() can interpolate from there onto
     * the path.
     */
    private static class CardInfo {
        float startX;
        float startY;
        Card card;
    }
    private CardInfo[] cardInfo;

    /**
     * Path-space bounding box, plus the scale and offsets that map path coordinates to screen
     * coordinates.
     */
    private RectF pathBounds;
    private PathMeasure pathMeasure;
    private float pathLength;
    private float pathScale;
    private float pathCardScale;
    private float pathXOffset;
    private float pathYOffset;

    @Override
    public void start() {

        // Below the minimum level, no animation runs and the end task fires at once.
        if (Build.VERSION.SDK_INT < MIN_SDK_LEVEL) {
            Log.e("WinningAnimationSVGPath", "SVG Path winning animations can't run on this api level");
            // just do the clean up right away
            EndTask.run();
        }
        else {
            try {
                super.start();
                teleportToFoundation = true;

                // Math.random() is in [0,1), so the product truncates to a valid index of 0, 1 or
                // 2.
                int shapeID = SVG_PATH_ANIM_IDS[(int) (Math.random() * SVG_PATH_ANIM_IDS.length)];
                Path svgPath = parseSVGPath(shapeID);
                if (svgPath != null) {
                    WinningAnimationSVG.CardInfo[] shapeCardInfo = WinningAnimationSVG.parseSVG(shapeID);

                    // Forcing the path closed makes its length include the closing segment, so
                    // positions taken modulo the length loop back smoothly.
                    pathMeasure = new PathMeasure(svgPath, true);
                    pathLength = pathMeasure.getLength();

                    pathBounds = getPathBounds(pathMeasure, pathLength, 250);

                    // The first shape card's width divided by 43 gives the scale cards use while
                    // on the path.
                    pathCardScale = shapeCardInfo[0].width / 43.0f;

                    // Subtracting the scaled card size keeps cards at the path's edges on screen.
                    float availableWidth = dispWidth - cardWidth * pathCardScale;
                    float availableHeight = dispHeight - cardHeight * pathCardScale;

                    float pathXScale = availableWidth / pathBounds.width();
                    float pathYScale = availableHeight / pathBounds.height();
                    // The smaller axis scale wins so the path keeps its aspect ratio; e.g.
                    // 900x1500 available over 300x400 bounds gives 3 and 3.75, so the scale is
                    // 3*0.9 = 2.7.
                    pathScale = Math.min(pathXScale, pathYScale) * SCREEN_SIZE_RATIO;

                    float scaledPathWidth = pathBounds.width() * pathScale;
                    float scaledPathHeight = pathBounds.height() * pathScale;

                    // Centres the scaled path in the available area. The second term shifts by the
                    // gap that scaling a card about its centre leaves at its left or top edge.
                    pathXOffset = ((availableWidth - scaledPathWidth) / 2) - (cardWidth * 0.5f * (1 - pathCardScale));
                    pathYOffset = ((availableHeight - scaledPathHeight) / 2) - (cardHeight * 0.5f * (1 - pathCardScale));

                    // Entries are filled in foundation order, and that index sets each card's
                    // departure time and spacing along the path.
                    cardInfo = new CardInfo[cards.length];
                    int cardInfoIndex = 0;
                    for (FoundationStack stack : foundations) {
                        for (Card card : stack.getCards()) {
                            cardInfo[cardInfoIndex] = new CardInfo();
                            cardInfo[cardInfoIndex].card = card;
                            cardInfo[cardInfoIndex].startX = card.getCardX();
                            cardInfo[cardInfoIndex].startY = card.getCardY();
                            cardInfoIndex++;
                        }
                    }

                    ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                    animator.setDuration(ANIM_TIME);
                    // A linear interpolator makes the animated value equal the elapsed fraction of
                    // ANIM_TIME.
                    animator.setInterpolator(new LinearInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            update((Float) animation.getAnimatedValue());
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            EndTask.run();
                        }
                    });
                    animator.start();
                    addCleanupListener(animator);
                }
            } catch (Throwable t) {
                // Any failure during setup is logged and the end task runs, so the game does not
                // wait on an animation that never started.
                Log.i("WinAnimSVGPath", "Exception", t);
                // just do the clean up right away
                EndTask.run();
            }
        }
    }

    /**
     * Positions every card for time animTime in [0,1]. With 52 cards, card 26 has glob 0.5: it
     * leaves at 0.15, reaches the path at 0.25, starts fading at 0.9375 and is invisible by
     * 0.9625.
     */
    private void update(float animTime) {
        try {
            float[] pos = new float[2];
            float[] tan = new float[2];

            for (int cardIndex = 0; cardIndex < cardInfo.length; ++cardIndex) {
                // glob in [0,1) spaces cards evenly around the path and staggers their timing.
                float glob = (float) cardIndex / (float) cardInfo.length;
                float allCardsLeftByTime = glob * ALL_CARDS_LEFT_BY_TIME;
                float allCardsStartFadeTime = ALL_CARDS_START_FADE_TIME + (1f - ALL_CARDS_START_FADE_TIME - CARD_FADE_DURATION) * glob;
                // A card before its departure time keeps its current foundation position.
                if (animTime < allCardsLeftByTime)
                    continue;

                float animTimeRun = animTime - allCardsLeftByTime;

                // Each card is offset by its glob and all cards advance together, wrapping at 1;
                // card 26 at time 1 gives (0.5+0.5)%1 = 0, the path start.
                float distance = ((animTime * ANIM_SPEED) + glob) % 1.0f;

                pathMeasure.getPosTan(distance * pathLength, pos, tan);

                // Maps path coordinates into screen space using the bounds origin, the scale and
                // the centring offsets.
                float curX = (pos[0] - pathBounds.left) * pathScale + pathXOffset;
                float curY = (pos[1] - pathBounds.top) * pathScale + pathYOffset;
                // Turns the path tangent into degrees and adds 90.
                float angle = (float) Math.toDegrees(Math.atan2(tan[1], tan[0])) + 90;

                // Reaches 1 once the card has run for CARD_ANIM_TO_PATH_TIME; e.g. 0.05 into its
                // run gives 0.5, halfway between the start and the path point. After that the card
                // follows the path exactly.
                float cardTransitionTime = Math.min(animTimeRun / CARD_ANIM_TO_PATH_TIME, 1.0f);

                cardInfo[cardIndex].card.setX(Shared.lerp(cardInfo[cardIndex].startX, curX, cardTransitionTime));
                cardInfo[cardIndex].card.setY(Shared.lerp(cardInfo[cardIndex].startY, curY, cardTransitionTime));
                cardInfo[cardIndex].card.setRotation(angle * cardTransitionTime);
                cardInfo[cardIndex].card.setScaleX(Shared.lerp(1.0f, pathCardScale, cardTransitionTime));
                cardInfo[cardIndex].card.setScaleY(Shared.lerp(1.0f, pathCardScale, cardTransitionTime));

                if (animTime >= allCardsStartFadeTime) {
                    // Alpha drops from 1 to 0 over CARD_FADE_DURATION; 0.0125 past the fade start
                    // gives 0.5. Math.max keeps the value from going below 0 after the fade ends.
                    float alphaX = Shared.lerp(1.0f, 0.0f, ((animTime - allCardsStartFadeTime) / CARD_FADE_DURATION));
                    cardInfo[cardIndex].card.setAlpha(Math.max(alphaX, 0.0f));
                }
            }
        } catch (Throwable t) {
            Log.i("WinAnimSVGPath", "Exception", t);
        }
    }

    @Override
    protected void scheduleCleanup() {
        // Marks a cleanup as pending and resets the cards CLEAN_UP_TASK_DELAY ms later on the
        // handler.
        cleanupScheduled = true;
        handler.postDelayed(cardCleanupTask, CLEAN_UP_TASK_DELAY);
    }
    /**
     * Sets the card back to its original position after the animation is finished.
     */
    protected Runnable cardCleanupTask = new Runnable() {
        // Undoes every transform update() applies: translation, rotation, scale and alpha. Null
        // entries are skipped.
        public void run() {
            if (cards != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                for (int i=0; i<cards.length; i++) {
                    if (cards[i] != null) {
                        cards[i].setTranslationX(0.0f);
                        cards[i].setTranslationY(0.0f);
                        cards[i].setRotation(0.0f);
                        cards[i].setScaleX(1.0f);
                        cards[i].setScaleY(1.0f);
                        cards[i].setAlpha(1.0f);
                    }
                }
            }
            cleanupScheduled = false;
        }
    };


    /**
     * Parser state shared by parseSVGPath and its helpers; it is reset at the start of each parse.
     */
    private static String[] tokens;
    private static int tokenIndex = 0;

    /**
     * Reads the d attribute of the first path element and builds a Path from the M, L, H, V, C, S,
     * Q, T and Z commands, where lowercase means relative. For example, "M10,20 l5 0" gives
     * moveTo(10,20) then lineTo(15,20). Returns null when there is no app instance, no d
     * attribute, or any exception.
     */
    public static Path parseSVGPath(int pathResourceID) {
        try {
            Path retVal = null;
            if (FreeCell.appInstance != null) {
                String d = null;
                XmlResourceParser pathsData = FreeCell.appInstance.getResources().getXml(pathResourceID);
                int eventType = pathsData.getEventType();

                // Stops at the first path element that has a d value.
                while (eventType != XmlPullParser.END_DOCUMENT && d == null) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (pathsData.getName().equals("path")) {
                            d = pathsData.getAttributeValue(null, "d");
                        }
                    }
                    eventType = pathsData.next();
                }

                if (d != null) {
                    // Command letters and numbers must be separated by spaces or commas. Repeated
                    // separators produce empty tokens, which advanceToNextToken skips.
                    tokens = d.split("[ ,]");
                    tokenIndex = 0;
                    String currCommandType = "";
                    boolean isRelative = false;

                    retVal = new Path();

                    PointF currPoint = new PointF();
                    PointF prevEndPoint = new PointF();
                    PointF midPoint1 = new PointF();
                    PointF midPoint2 = new PointF();

                    while (tokenIndex < tokens.length) {
                        advanceToNextToken();
                        // if the next token isn't a float, it's a command token
                        Float test;
                        // A token that is not a number starts a new command; a number repeats the
                        // current command with fresh arguments.
                        test = readFloat(tokens[tokenIndex]);
                        if (test == null) {
                            currCommandType = tokens[tokenIndex++];
                            // lower case commands are relative to the previous end point
                            isRelative = Character.isLowerCase(currCommandType.charAt(0));
                            currCommandType = currCommandType.toUpperCase(Locale.US);
                        }
                        switch (currCommandType) {
                            case "M": {
                                currPoint = getNextPoint(isRelative, prevEndPoint);
                                retVal.moveTo(currPoint.x, currPoint.y);
                                // change the type to L so that multiple arguments map to 'line to' commands
                                currCommandType = "L";
                                break;
                            }
                            case "L": {
                                currPoint = getNextPoint(isRelative, prevEndPoint);
                                retVal.lineTo(currPoint.x, currPoint.y);
                                break;
                            }
                            case "H": {
                                float x = getNextFloat();
                                currPoint = new PointF((isRelative ? prevEndPoint.x : 0) + x, prevEndPoint.y);
                                retVal.lineTo(currPoint.x, currPoint.y);
                                break;
                            }
                            case "V": {
                                float y = getNextFloat();
                                currPoint = new PointF(prevEndPoint.x, (isRelative ? prevEndPoint.y : 0) + y);
                                retVal.lineTo(currPoint.x, currPoint.y);
                                break;
                            }
                            case "C": {
                                midPoint1 = getNextPoint(isRelative, prevEndPoint);
                                midPoint2 = getNextPoint(isRelative, prevEndPoint);
                                currPoint = getNextPoint(isRelative, prevEndPoint);

                                retVal.cubicTo(midPoint1.x, midPoint1.y, midPoint2.x, midPoint2.y, currPoint.x, currPoint.y);
                                break;
                            }
                            case "S": {
                                // The first control point of S is the previous second control
                                // point reflected through the current point; e.g. end (10,10) and
                                // control (8,6) give (12,14).
                                PointF reflectedPoint = new PointF(prevEndPoint.x * 2 - midPoint2.x, prevEndPoint.y * 2 - midPoint2.y);
                                midPoint1 = reflectedPoint;

                                midPoint2 = getNextPoint(isRelative, prevEndPoint);
                                currPoint = getNextPoint(isRelative, prevEndPoint);

                                retVal.cubicTo(midPoint1.x, midPoint1.y, midPoint2.x, midPoint2.y, currPoint.x, currPoint.y);
                                break;
                            }
                            case "Q": {
                                // The Q control point is stored in midPoint2 so that a following T
                                // can reflect it.
                                midPoint2 = getNextPoint(isRelative, prevEndPoint);
                                currPoint = getNextPoint(isRelative, prevEndPoint);

                                retVal.quadTo(midPoint2.x, midPoint2.y, currPoint.x, currPoint.y);
                                break;
                            }
                            case "T": {
                                PointF reflectedPoint = new PointF(prevEndPoint.x * 2 - midPoint2.x, prevEndPoint.y * 2 - midPoint2.y);
                                midPoint2 = reflectedPoint;

                                currPoint = getNextPoint(isRelative, prevEndPoint);

                                retVal.quadTo(midPoint2.x, midPoint2.y, currPoint.x, currPoint.y);
                                break;
                            }
                            case "Z": {
                                retVal.close();
                                currPoint = prevEndPoint;
                                break;
                            }
                            default: {
                                // Unsupported commands are skipped, one numeric argument at a time.
                                if (test != null) {
                                    // Consumes the numeric token so an unknown command cannot
                                    // stall the loop.
                                    tokenIndex++;
                                }
                                break;
                            }
                        }

                        // The end point becomes the base for the next relative command and for S/T
                        // reflections.
                        prevEndPoint = currPoint;
                    }

                }
            }
            return retVal;
        } catch (Throwable t) {
            Log.i("WinAnimSVGPath", "Exception", t);
            return null;
        }
    }

    /**
     * Reads an x,y pair and offsets it by the previous end point when the command is relative.
     */
    private static PointF getNextPoint(boolean isRelative, PointF prevEndPoint) {
        float x = getNextFloat();
        float y = getNextFloat();

        return new PointF((isRelative ? prevEndPoint.x : 0) + x, (isRelative ? prevEndPoint.y : 0) + y);
    }

    /**
     * Skips empty tokens, then consumes one token. A missing or non-numeric token yields 0.
     */
    private static float getNextFloat() {
        Float value = null;
        advanceToNextToken();
        if (tokenIndex < tokens.length) {
            value = readFloat(tokens[tokenIndex++]);
        }
        return value != null ? value : 0;
    }

    /**
     * Returns null instead of throwing, which lets the parser tell command letters from numbers.
     */
    private static Float readFloat(String str) {
        Float value = null;
        try {
            value = Float.parseFloat(str);
        } catch (Throwable t) {
        }

        return value;
    }

    /**
     * Moves tokenIndex past empty strings left by consecutive separators.
     */
    private static void advanceToNextToken() {
        while (tokenIndex < tokens.length && tokens[tokenIndex].isEmpty()) {
            tokenIndex++;
        }
    }

    /**
     * Estimates the bounding box by sampling numPointsToCheck evenly spaced points from 0 to just
     * under the length. The box starts inverted so the first sample sets it, and any extremes of
     * curves that fall between samples are not counted.
     */
    private static RectF getPathBounds(PathMeasure pathMeasure, float pathLength, int numPointsToCheck) {
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
        float[] point = new float[2];
        for (int pointNum = 0; pointNum < numPointsToCheck; ++pointNum) {
            float fractionAttPath = ((float)pointNum / (float)numPointsToCheck) * pathLength;
            pathMeasure.getPosTan(fractionAttPath, point, null);
            bounds.left = Math.min(bounds.left, point[0]);
            bounds.right = Math.max(bounds.right, point[0]);
            bounds.top = Math.min(bounds.top, point[1]);
            bounds.bottom = Math.max(bounds.bottom, point[1]);
        }
        return bounds;
    }
}

/*
 * Builds a card-shape winning animation: one of several SVG xml resources is picked at random and
 * its image elements are parsed into CardInfo records (position, size, transform matrix, rank,
 * suit), one per card. start() turns each record into a screen position, rotation and scale that
 * fit the shape inside the smaller screen dimension and centre it. Three phases then run in
 * sequence, each posted on the handler after the previous phase's fixed duration: a begin phase
 * moves cards into the shape, a performance phase plays one randomly chosen effect, and an end
 * phase sends the cards away before EndTask runs. The random choices, the parsed cardInfo and the
 * hit-box fields are shared by all phases, and cardCleanupTask later resets each card's rotation
 * and scale.
 */
package com.cyreno.freecell;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.XmlResourceParser;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import org.xmlpull.v1.XmlPullParser;

import java.util.Scanner;

/**
 * Winning animation that arranges the cards into a shape parsed from an SVG xml resource
 * and then animates them (api-11). On older api levels the animation ends immediately.
 */
public class WinningAnimationSVG extends WinningAnimation {

    /**
     * start() compares the running SDK level with this value; below it the animation skips
     * straight to EndTask.
     */
    public static int MIN_SDK_LEVEL = 11;
    /**
     * Marker searched for in each image href; the text right after it holds the card's rank digits
     * followed by a suit letter.
     */
    final static String SEARCH_STRING = "2x/l";
    /**
     * Card size in SVG units, used to turn each image's width and height into a scale factor and
     * to find the card's centre.
     */
    final static int SVG_CARD_WIDTH = 43;
    final static int SVG_CARD_HEIGHT = 64;
    /**
     * Phase lengths in milliseconds; the begin and performance values are also the handler delays
     * that start the next phase.
     */
    final static int BEGIN_ANIM_TIME = 1500;
    final static int PERFORMANCE_ANIM_TIME = 5500;
    final static int END_ANIM_TIME = 1000;
    /**
     * Waves are posted at i * (5500 / 3) ms, which is 0, 1833 and 3666 ms.
     */
    final static int NUM_WAVES = 3;

    /**
     * start() picks one of these shapes at random on every run.
     */
    final static int[] SVG_ANIM_IDS = new int[]{
            R.xml.apple, R.xml.castle, R.xml.club,
            R.xml.crown, R.xml.diamond, R.xml.happyface,
            R.xml.heart, R.xml.shield, R.xml.smile,
            R.xml.spade, R.xml.sword,
    };

    private enum BeginType {
        BASIC_DEAL, DEAL_CORNERS, PINPOINT
    }

    /**
     * Order matters: below API 16 only values before REASSEMBLE can be picked, i.e. THROB through
     * TRAVEL_BOUNCE.
     */
    private enum PerformanceType {
        THROB, WAVE_SCALE, WAVE_ROTATE, WAVE_FLIP, WAVE_FLIP_3D, TRAVEL_SPIRAL,
        TRAVEL_BOUNCE, REASSEMBLE,
        SWING
    }


    /**
     * Order matters: below API 16 VANISHING_POINT is excluded because only ordinals below it are
     * picked.
     */
    private enum EndType {
        SPLIT_HORIZONTAL, SPLIT_VERTICAL, SPLIT_FOUR_WAYS, EXPLODE_CENTER, RAIN,
        VANISHING_POINT
    }


    /**
     * Chooses how the delay of each card's wave is derived: from its X position, its Y position,
     * or its slot index in cardInfo.
     */
    private enum WaveScanType {
        SCAN_HORIZONTAL, SCAN_VERTICAL, SCAN_ORDERING
    }

    BeginType beginType;
    PerformanceType performanceType;
    EndType endType;
    WaveScanType waveScanType;

    // parsed SVG data
    CardInfo[] cardInfo;
    /**
     * Ratio of the SVG card width in screen pixels to the real card width; multiplied into every
     * card's scale.
     */
    float cardSizeScale;
    boolean flipOrientation;
    /**
     * Width and height of the fitted shape in screen pixels, including one scaled card size.
     */
    float shapeWidth, shapeHeight;
    boolean spiralClockwise;

    // helper variables for misc animation styles
    float hitBoxX, hitBoxY;
    /**
     * The hit box is half the shape's size and centred on it; travel effects move it, and cards
     * follow its offset from the start position.
     */
    float hitBoxWidth, hitBoxHeight;
    float hitBoxXStart, hitBoxYStart;
    /**
     * Animated value of the previous travel frame, so each frame moves by the elapsed milliseconds
     * only; reset to 0 in start().
     */
    float travelTimeLastFrame;
    boolean travelMovingLeft;
    boolean travelMovingUp;
    /**
     * Toggled at the start of every wave, so consecutive waves sweep in opposite directions.
     */
    boolean reverseWaveScan;

    public WinningAnimationSVG(Card[] c, FoundationStack[] f) {
        super(c, f);
    }

    @Override
    public void start() {

        // Below the minimum level the phases are never scheduled and EndTask is run at once.
        if (Build.VERSION.SDK_INT < WinningAnimationSVG.MIN_SDK_LEVEL) {
            Log.e("WinningAnimationsSVG", "SVG winning animations can't run on this api level");
            EndTask.run();
            return;
        }

        super.start();

        teleportToFoundation = true;
        cardInfo = parseSVG(SVG_ANIM_IDS[(int) (Math.random() * SVG_ANIM_IDS.length)]);
        beginType = BeginType.values()[(int) (Math.random() * BeginType.values().length)];
        performanceType = PerformanceType.values()[(int) (Math.random() * PerformanceType.values().length)];

        endType = EndType.values()[(int) (Math.random() * EndType.values().length)];
        waveScanType = WaveScanType.values()[(int) (Math.random() * WaveScanType.values().length)];

        // Below API 16, DEAL_CORNERS is forced because it sets scale and rotation directly instead
        // of animating them, and later enum values are left out of the random picks.
        if (Build.VERSION.SDK_INT < 16) {
            beginType = BeginType.DEAL_CORNERS;
            performanceType = PerformanceType.values()[(int) (Math.random() *
                    PerformanceType.REASSEMBLE.ordinal())];
            endType = EndType.values()[(int) (Math.random() * EndType.VANISHING_POINT.ordinal())];
        }

        // calculate the width and height of the shapes
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;

        // matrices reused for every card
        Matrix3x3 posMatrix = new Matrix3x3();
        Matrix3x3 scaleMatrix = new Matrix3x3();
        Matrix3x3 centerMatrix = new Matrix3x3();
        Matrix3x3 finalTransform = new Matrix3x3();

        // Null slots are skipped because parseSVG leaves every slot after the last parsed image
        // empty.
        for (CardInfo ci : cardInfo) {
            if (ci == null)
                continue;
            posMatrix.setTranslate(ci.x, ci.y);
            // Maps the image's own size onto the SVG card size; an image 86 wide gives a
            // horizontal factor of 86 / 43 = 2.
            scaleMatrix.setScale(ci.width / SVG_CARD_WIDTH, ci.height / SVG_CARD_HEIGHT);
            centerMatrix.setTranslate(SVG_CARD_WIDTH / 2.f, SVG_CARD_HEIGHT / 2.f);

            // final = pos * scale * transform * center;

            finalTransform.set(posMatrix);
            // setConcat(a, b) stores a × b, so the product becomes transform × scale × pos, and
            // the last step multiplies the centre offset on the right.
            finalTransform.setConcat(scaleMatrix, finalTransform);
            finalTransform.setConcat(ci.transform, finalTransform);
            finalTransform.setConcat(finalTransform, centerMatrix);

            // Indices 2 and 5 are the translation entries of Android's 3x3 matrix, giving the
            // card's centre in SVG space.
            ci.x = finalTransform.get(2);
            ci.y = finalTransform.get(5);
            // Rotation in degrees from the matrix's cos and sin entries; SVG matrix(0,1,-1,0,0,0)
            // stores 1 at index 3 and 0 at index 0, so atan2 gives 90 degrees.
            ci.rotation = (float) (Math.atan2(ci.transform.get(3), ci.transform.get(0)) * (180 / Math.PI));
            ci.scale = (float) Math.sqrt(Math.pow(ci.transform.get(0), 2) + Math.pow(ci.transform.get(1), 2))
                    * ci.width / SVG_CARD_WIDTH;

            minX = Math.min(minX, ci.x);
            minY = Math.min(minY, ci.y);
            maxX = Math.max(maxX, ci.x);
            maxY = Math.max(maxY, ci.y);

            // Links the record to the card with the same rank and suit; if none matches,
            // cardArrayIndex stays 0.
            for (int i = 0; i < 52; i++) {
                if (cards[i].getRank() == ci.rank && cards[i].getSuit() == ci.suit) {
                    ci.cardArrayIndex = i;
                    break;
                }
            }
        }
        // Span between the outermost card positions, padded by one SVG card height on both axes.
        float shapeWidthRaw = (maxX - minX) + SVG_CARD_HEIGHT;
        float shapeHeightRaw = (maxY - minY) + SVG_CARD_HEIGHT;

        // scale the shape to fit within the smaller screen dimension
        float coordScale = Math.min(smallerScreenDimension / shapeWidthRaw,
                smallerScreenDimension / shapeHeightRaw);

        // improve appearance a little
        coordScale *= (dispWidth < dispHeight) ? .95f : .85f;

        // With coordScale 1.368 and cardWidth 100, the scale is 43 × 1.368 / 100 ≈ 0.588.
        cardSizeScale = SVG_CARD_WIDTH * coordScale / cardWidth;

        shapeWidth = (maxX - minX) * coordScale + (cardWidth * cardSizeScale);
        shapeHeight = (maxY - minY) * coordScale + (cardHeight * cardSizeScale);

        // Centres the fitted shape on the display.
        float offsetX = (dispWidth - shapeWidth) / 2;
        float offsetY = (dispHeight - shapeHeight) / 2;

        for (CardInfo ci : cardInfo) {
            if (ci == null)
                continue;
            // Moves each record into screen coordinates, relative to the shape's top-left; this
            // overwrites the SVG values, so start() must run only once per parse.
            ci.x = ((ci.x - minX) * coordScale) + offsetX;
            ci.y = ((ci.y - minY) * coordScale) + offsetY;
            ci.scale *= cardSizeScale;
        }

        // keep track of the current hit box size
        hitBoxWidth = shapeWidth / 2;
        hitBoxHeight = shapeHeight / 2;

        // A quarter of the shape in from its corner, so the half-size box is centred on the shape.
        hitBoxXStart = (hitBoxWidth / 2) + offsetX;
        hitBoxYStart = (hitBoxHeight / 2) + offsetY;
        hitBoxX = hitBoxXStart;
        hitBoxY = hitBoxYStart;
        travelTimeLastFrame = 0;

        // roll a random direction
        travelMovingLeft = Math.random() < .5;
        travelMovingUp = Math.random() < .5;
        spiralClockwise = Math.random() < .5;
        flipOrientation = Math.random() < .5;
        // The flag is toggled before each wave, so this also sets the first wave's direction.
        reverseWaveScan = Math.random() > .5;

        // start the animation off
        doBeginAnimation();
    }

    private void doBeginAnimation() {
        // Slot index i, not the card's deck index, drives the deal corner and the stagger delay.
        for (int i = 0; i < 52; i++) {

            if (cardInfo[i] == null)
                continue;

            CardInfo ci = cardInfo[i];
            Card c = cards[ci.cardArrayIndex];
            c.bringToFront();

            // do any necessary pre-set work
            if (beginType == BeginType.PINPOINT) {
                // Cards begin as zero-sized points at the screen centre and grow through the scale
                // animators below.
                c.setScaleX(0);
                c.setScaleY(0);
                c.setLocation((dispWidth - cardWidth) / 2, (dispHeight - cardHeight) / 2);
            } else if (beginType == BeginType.DEAL_CORNERS) {
                // i % 4 of 0 or 1 starts off the left edge, 2 or 3 off the right; even i starts
                // below the screen, odd above. For example, i = 2 comes from bottom-right and i =
                // 5 from top-left.
                int cx = -cardWidth, cy = -cardHeight;
                if (i % 4 > 1)
                    cx = dispWidth + cardWidth;
                if (i % 2 == 0)
                    cy = dispHeight + cardHeight;
                c.setLocation(cx, cy);
            }

            int x = (int) ci.x, y = (int) ci.y;
            float rotation = ci.rotation, scale = ci.scale;

            // modify end positions
            if (performanceType == PerformanceType.REASSEMBLE) {
                x = (int) (Math.random() * (dispWidth - cardWidth));
                y = (int) (Math.random() * (dispHeight - cardHeight));
                rotation = (float) Math.random() * 360;
                scale = 1;
            }

            // The last slot (51) starts at 765 ms and ends at 1365 ms, inside the 1500 ms begin
            // phase.
            int delay = i * 15;
            animateCardTo(c, x, y, 600, delay, null);

            // DEAL_CORNERS takes the final scale and rotation at once, which is why the pre-API-16
            // path can force it.
            if (beginType != BeginType.DEAL_CORNERS) {
                ObjectAnimator sx = ObjectAnimator.ofFloat(c, "scaleX", scale);
                ObjectAnimator sy = ObjectAnimator.ofFloat(c, "scaleY", scale);
                ObjectAnimator r = ObjectAnimator.ofFloat(c, "rotation", rotation);
                animate(600, delay, null, sx, sy, r);
            } else {
                c.setScaleX(scale);
                c.setScaleY(scale);
                c.setRotation(rotation);
            }
        }

        // The performance phase starts after a fixed delay, whatever the begin phase actually
        // took.
        handler.postDelayed(new Runnable() {
            public void run() {
                doPerformanceAnimation();
            }
        }, BEGIN_ANIM_TIME);
    }

    private void doPerformanceAnimation() {

        if (performanceType == PerformanceType.REASSEMBLE || performanceType == PerformanceType.THROB) {
            for (CardInfo ci : cardInfo) {
                if (ci == null)
                    continue;

                Card c = cards[ci.cardArrayIndex];

                switch (performanceType) {
                    case REASSEMBLE:
                        // 4400 ms finishes the reassembly before the end phase begins at 5500 ms.
                        int reassembleTime = 4400;
                        animateCardTo(c, (int) ci.x, (int) ci.y, reassembleTime, 0, null);
                        ObjectAnimator sx = ObjectAnimator.ofFloat(c, "scaleX", ci.scale);
                        ObjectAnimator sy = ObjectAnimator.ofFloat(c, "scaleY", ci.scale);
                        ObjectAnimator r = ObjectAnimator.ofFloat(c, "rotation", ci.rotation);
                        animate(reassembleTime, 0, null, sx, sy, r);
                        break;

                    case THROB:
                        // Seven keyframes give six linear segments of about 917 ms each, returning
                        // to the card's shape scale at the end.
                        float A = ci.scale, B = ci.scale * 1.5f, C = ci.scale * .75f;
                        animate(PERFORMANCE_ANIM_TIME,
                                0,
                                new LinearInterpolator(),
                                ObjectAnimator.ofFloat(c, "scaleX", A, B, C, B, C, B, A),
                                ObjectAnimator.ofFloat(c, "scaleY", A, B, C, B, C, B, A));
                        break;
                }
            }
        } else if (performanceType == PerformanceType.WAVE_FLIP || performanceType == PerformanceType.WAVE_ROTATE
                || performanceType == PerformanceType.WAVE_SCALE || performanceType == PerformanceType.WAVE_FLIP_3D) {

            // Each wave's delay is at most 1033 ms and each card animates for 800 ms, so one wave
            // fits exactly in the 1833 ms before the next.
            for (int i = 0; i < NUM_WAVES; i++) {
                if (i == 0)
                    WaveTask.run();
                else
                    handler.postDelayed(WaveTask, i * (PERFORMANCE_ANIM_TIME / NUM_WAVES));
            }

        } else if (performanceType == PerformanceType.SWING) {

            // Running from 0 to 5500 linearly over 5500 ms makes the animated value equal the
            // elapsed milliseconds.
            ValueAnimator anim = ValueAnimator.ofFloat(0, PERFORMANCE_ANIM_TIME)
                    .setDuration(PERFORMANCE_ANIM_TIME);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {

                    // use a ValueAnimator to good effect as a large period counter
                    float fraction = ((Float) animation.getAnimatedValue()) / PERFORMANCE_ANIM_TIME;

                    // three full swings over the performance time
                    float swingRotation = easeInOutQuartic(fraction % .3333f, .3333f, 0, 360);

                    // rotate around a point near the bottom of the shape
                    Matrix m = new Matrix();
                    // Pivot at the horizontal centre less one card width, and one card height
                    // above the fitted shape's bottom edge.
                    m.setRotate(swingRotation, (dispWidth - cardWidth) / 2.f, (dispHeight - shapeHeight)
                            / 2 + shapeHeight - cardHeight);

                    // transform all the points on my cards
                    for (CardInfo ci : cardInfo) {
                        if (ci == null || cards == null || cards[ci.cardArrayIndex] == null)
                            continue;

                        // Starts from the stored shape position every frame, so rotations never
                        // build up between frames.
                        float[] pos = new float[]{ci.x, ci.y};
                        m.mapPoints(pos);
                        cards[ci.cardArrayIndex].setLocation((int) pos[0], (int) pos[1]);
                        cards[ci.cardArrayIndex].setRotation(ci.rotation + swingRotation);
                    }
                }
            });

            addCleanupListener(anim);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();

        } else if (performanceType == PerformanceType.TRAVEL_BOUNCE
                || performanceType == PerformanceType.TRAVEL_SPIRAL) {

            ValueAnimator anim = ValueAnimator.ofFloat(0, PERFORMANCE_ANIM_TIME)
                    .setDuration(PERFORMANCE_ANIM_TIME);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                public void onAnimationUpdate(ValueAnimator animation) {

                    // distance moved per millisecond
                    final float MOVE_SPEED = smallerScreenDimension / 1800.f;
                    // At 720 px for the smaller dimension the speed is 0.4 px per ms, so a 16 ms
                    // frame moves the box 6.4 px on each axis.
                    float delta = (Float) animation.getAnimatedValue() - travelTimeLastFrame;
                    travelTimeLastFrame = (Float) animation.getAnimatedValue();

                    if (performanceType == PerformanceType.TRAVEL_BOUNCE) {
                        hitBoxX += (travelMovingLeft ? -MOVE_SPEED : MOVE_SPEED) * delta;
                        hitBoxY += (travelMovingUp ? -MOVE_SPEED : MOVE_SPEED) * delta;

                        // Direction flips only while still heading outward, so a box that has
                        // overshot the edge turns back once instead of flipping every frame.
                        if ((hitBoxX < 0 && travelMovingLeft)
                                || (hitBoxX + hitBoxWidth > dispWidth && !travelMovingLeft))
                            travelMovingLeft = !travelMovingLeft;

                        if ((hitBoxY < 0 && travelMovingUp)
                                || hitBoxY + hitBoxHeight > dispHeight && !travelMovingUp)
                            travelMovingUp = !travelMovingUp;

                    } else if (performanceType == PerformanceType.TRAVEL_SPIRAL) {
                        // D is the fraction of the performance elapsed; distance grows to half the
                        // smaller dimension at D = 0.5 and returns to 0 at the end. The angle is
                        // in radians, so 30 radians is nearly five turns; at D = 0.25 the distance
                        // is a quarter of the dimension and the angle 7.5 radians.
                        final float D = travelTimeLastFrame / PERFORMANCE_ANIM_TIME;
                        float distance = smallerScreenDimension / 2.f * (D < .5f ? D * 2 : (1.f - D) * 2);
                        float angle = D * 30 * (spiralClockwise ? 1 : -1);

                        hitBoxX = (float) (hitBoxXStart + Math.cos(angle) * distance);
                        hitBoxY = (float) (hitBoxYStart + Math.sin(angle) * distance);
                    }

                    // transform all the coords of the points on my cards
                    for (CardInfo ci : cardInfo) {
                        if (ci == null || cards == null || cards[ci.cardArrayIndex] == null)
                            continue;

                        // Every card is shifted by the box's displacement from its start, so the
                        // shape moves as one piece.
                        cards[ci.cardArrayIndex].setLocation(
                                (int) (ci.x + (hitBoxX - hitBoxXStart)),
                                (int) (ci.y + (hitBoxY - hitBoxYStart)));
                    }
                }
            });

            addCleanupListener(anim);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
        }

        // The end phase is scheduled from the performance start, whatever effect was chosen.
        handler.postDelayed(new Runnable() {
            public void run() {
                doEndAnimation();
            }
        }, PERFORMANCE_ANIM_TIME);
    }

    private void doEndAnimation() {
        for (int i = 0; i < 52; i++) {

            if (cardInfo[i] == null || cards[cardInfo[i].cardArrayIndex] == null)
                continue;

            Card c = cards[cardInfo[i].cardArrayIndex];

            // Destinations are offsets from each card's current spot, which after a travel effect
            // may be away from the screen centre.
            int destX = c.getCardX(), destY = c.getCardY();
            int time = 950;
            int delay = 0;
            TimeInterpolator interpolator = new AccelerateInterpolator();

            float hitBoxCenterX = hitBoxX + hitBoxWidth / 2;
            float hitBoxCenterY = hitBoxY + hitBoxHeight / 2;

            // Offsets of 1.4 times the display size carry cards fully off screen from anywhere on
            // it.
            int xOffset = (int) (dispWidth * 1.4);
            int yOffset = (int) (dispHeight * 1.4);

            switch (endType) {
                case SPLIT_HORIZONTAL:
                    // Even slots leave to the right, odd slots to the left.
                    destX += i % 2 == 0 ? xOffset : -xOffset;
                    break;

                case SPLIT_VERTICAL:
                    destY += i % 2 == 0 ? yOffset : -yOffset;
                    break;

                case SPLIT_FOUR_WAYS:
                    // Slots with i % 4 of 0 or 1 leave horizontally and those with 2 or 3
                    // vertically, each split by parity.
                    if (i % 4 < 2)
                        destX += i % 2 == 0 ? xOffset : -xOffset;
                    else
                        destY += i % 2 == 0 ? yOffset : -yOffset;
                    break;

                case EXPLODE_CENTER:
                    float cardCenterX = c.getCardX() + cardWidth / 2.f;
                    float cardCenterY = c.getCardY() + cardHeight / 2.f;

                    // Direction runs from the hit-box centre to the card's centre; on a 1000 ×
                    // 2000 display the offsets are 1400 and 2800, so the radius is about 3130 px.
                    double angle = Math.atan2(cardCenterY - hitBoxCenterY, cardCenterX - hitBoxCenterX);
                    double radius = Math.sqrt(xOffset * xOffset + yOffset * yOffset);

                    destX += Math.cos(angle) * radius;
                    destY += Math.sin(angle) * radius;
                    break;

                case RAIN:
                    destY += yOffset;
                    // A random start of up to 400 ms plus the shortened 550 ms flight still ends
                    // by 950 ms.
                    delay = (int) (Math.random() * 400);
                    time -= 400;
                    break;

                case VANISHING_POINT:
                    // Only TRAVEL_BOUNCE can leave the shape away from the centre at the end, so
                    // only then do cards shrink toward the hit-box centre.
                    if (performanceType != PerformanceType.TRAVEL_BOUNCE) {
                        destX = (dispWidth - cardWidth) / 2;
                        destY = (dispHeight - cardHeight) / 2;
                    } else {
                        destX = (int) hitBoxCenterX;
                        destY = (int) hitBoxCenterY;
                    }
                    interpolator = new DecelerateInterpolator();
                    animate(time, 0, interpolator,
                            ObjectAnimator.ofFloat(c, "scaleX", 0),
                            ObjectAnimator.ofFloat(c, "scaleY", 0)
                    );
                    break;
            }
            animateCardTo(c, destX, destY, time, delay, interpolator);
        }

        // Every end flight lasts at most 950 ms, so EndTask runs after all of them.
        handler.postDelayed(EndTask, END_ANIM_TIME);
    }

    protected Runnable WaveTask = new Runnable() {
        public void run() {

            // cardInfo is checked because this runnable is posted on the handler and can run apart
            // from start().
            if (cardInfo != null) {
                // find the min and max card X or Y, depending on the scan direction
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                for (int i = 0; i < 52; i++) {
                    if (cardInfo[i] == null || cards[cardInfo[i].cardArrayIndex] == null)
                        continue;

                    Card c = cards[cardInfo[i].cardArrayIndex];
                    // For the vertical and ordering scans this gathers Y; the ordering scan
                    // ignores min and max.
                    int cardPos = waveScanType == WaveScanType.SCAN_HORIZONTAL ?
                            c.getCardX() : c.getCardY();
                    min = Math.min(cardPos, min);
                    max = Math.max(cardPos, max);
                }
                reverseWaveScan = !reverseWaveScan;

                // start the wave animation on each card
                for (int i = 0; i < 52; i++) {
                    if (cardInfo[i] == null || cards[cardInfo[i].cardArrayIndex] == null)
                        continue;

                    Card c = cards[cardInfo[i].cardArrayIndex];

                    // time for the wave to get to this card (0 <= time <= 1033)
                    int timeTillTarget = 0;

                    // The delay sets the wave's arrival at this card; with ordering, slot 26 gets
                    // 26 / 52 × 1033 = 516 ms.
                    if (waveScanType == WaveScanType.SCAN_HORIZONTAL)
                        timeTillTarget = (int) ((float) (c.getCardX() - min) / max * 1033f);
                    else if (waveScanType == WaveScanType.SCAN_VERTICAL)
                        timeTillTarget = (int) ((float) (c.getCardY() - min) / max * 1033f);
                    else if (waveScanType == WaveScanType.SCAN_ORDERING)
                        timeTillTarget = (int) (i / 52.f * 1033f);

                    if (reverseWaveScan)
                        timeTillTarget = 1033 - timeTillTarget;

                    // range check
                    timeTillTarget = Math.min(timeTillTarget, 1033);
                    timeTillTarget = Math.max(timeTillTarget, 0);

                    if (performanceType == PerformanceType.WAVE_ROTATE) {
                        // Turns a full circle relative to the current angle, so each wave leaves
                        // the card as it was; the direction follows the scan direction.
                        float rotation = c.getRotation() + ((reverseWaveScan ? 360 : -360));

                        ObjectAnimator anim = ObjectAnimator.ofFloat(c, "rotation", rotation);
                        animate(800, timeTillTarget, null, anim);

                    } else if (performanceType == PerformanceType.WAVE_SCALE) {
                        // Grows to 1.5 times the current scale over 200 ms, then returns to the
                        // same scale over 600 ms: 800 ms in total, like the other wave types.
                        ObjectAnimator sx1 = ObjectAnimator.ofFloat(c, "scaleX", c.getScaleX() * 1.5f).setDuration(200);
                        ObjectAnimator sy1 = ObjectAnimator.ofFloat(c, "scaleY", c.getScaleY() * 1.5f).setDuration(200);
                        ObjectAnimator sx2 = ObjectAnimator.ofFloat(c, "scaleX", c.getScaleX()).setDuration(600);
                        ObjectAnimator sy2 = ObjectAnimator.ofFloat(c, "scaleY", c.getScaleY()).setDuration(600);

                        addCleanupListener(sx1, sy1, sx2, sy2);

                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(sx1).with(sy1);
                        animSet.play(sx2).with(sy2);
                        // The shrink is chained after the growth, and the growth waits for this
                        // card's wave delay.
                        animSet.play(sx2).after(sx1);
                        animSet.play(sx1).after(timeTillTarget);
                        animSet.start();

                    } else if (performanceType == PerformanceType.WAVE_FLIP) {
                        ObjectAnimator anim;
                        // The flip axis is chosen once per run, so every card and every wave flips
                        // along the same axis.
                        if (flipOrientation)
                            anim = ObjectAnimator.ofFloat(c, "scaleX", c.getScaleX(), 0, c.getScaleX());
                        else
                            anim = ObjectAnimator.ofFloat(c, "scaleY", c.getScaleY(), 0, c.getScaleY());
                        animate(800, timeTillTarget, null, anim);

                    } else if (performanceType == PerformanceType.WAVE_FLIP_3D) {
                        ObjectAnimator anim;
                        // A full 360 degree turn about the X or Y axis brings the card back face
                        // up.
                        if (flipOrientation)
                            anim = ObjectAnimator.ofFloat(c, "rotationX", 0f, 360f);
                        else
                            anim = ObjectAnimator.ofFloat(c, "rotationY", 0f, 360f);
                        animate(800, timeTillTarget, null, anim);
                    }
                }
            }
        }
    };

    /**
     * Delay in milliseconds before the per-card reset runs.
     */
    protected static final int CLEAN_UP_TASK_DELAY = 300;

    /**
     * Restores every card's rotation, 3D rotation and scale to their defaults, then clears the
     * flag so later cleanups can be scheduled.
     */
    protected Runnable cardCleanupTask = new Runnable() {
        public void run() {
            if (cards != null && Build.VERSION.SDK_INT >= 11) {
                for (int i = 0; i < 52; i++) {
                    if (cards[i] == null)
                        continue;
                    cards[i].setRotation(0);
                    cards[i].setScaleX(1);
                    cards[i].setScaleY(1);
                    cards[i].setRotationX(0);
                    cards[i].setRotationY(0);
                }
            }
            cleanupScheduled = false;
        }
    };

    @Override
    protected void scheduleCleanup() {
        // The flag is set before posting and cleared only when the task runs.
        cleanupScheduled = true;
        handler.postDelayed(cardCleanupTask, CLEAN_UP_TASK_DELAY);
    }


    /***************************************************************************
     * * Utilities   *
     ***************************************************************************/

    // quartic ease in/out from min to min + max over the given duration
    private static float easeInOutQuartic(float t, float duration, float min, float max) {
        if ((t /= duration / 2) < 1)
            return ((max / 2) * (t * t * t * t)) + min;
        return -max / 2 * (((t -= 2) * t * t * t) - 2) + min;
    }


    /**
     * Each get() copies all nine values in Android's row-major order (0 scale X, 2 translate X, 5
     * translate Y).
     */
    private static class Matrix3x3 extends Matrix {
        public float get(int index) {
            float values[] = new float[9];
            getValues(values);
            return values[index];
        }
    };


    /**
     * x and y first hold the image's SVG attributes; start() overwrites them with the screen
     * position and fills in rotation and scale. cardArrayIndex indexes the cards array.
     */
    public static class CardInfo {
        float x, y;
        float width, height;
        float rotation, scale;
        Matrix3x3 transform;
        int rank, suit;
        int cardArrayIndex;
    }


    /**
     * Returns 52 slots; slots past the last image stay null, reading stops after 52 images, and
     * any error keeps the records parsed so far. With no app instance every slot is null.
     */
    public static CardInfo[] parseSVG(int xmlResID) {
        CardInfo[] cardInfo = new CardInfo[52];
        int cardCount = 0;

        try {
            if (FreeCell.appInstance == null)
                return cardInfo;
            XmlResourceParser parser = FreeCell.appInstance.getResources().getXml(xmlResID);

            int event = parser.getEventType();
            while (cardCount < 52 && event != XmlPullParser.END_DOCUMENT) {

                if (event == XmlPullParser.START_TAG && parser.getName().equals("image")) {
                    CardInfo ci = new CardInfo();
                    ci.x = parseAttributeAsFloat(parser, "x");
                    ci.y = parseAttributeAsFloat(parser, "y");
                    ci.width = parseAttributeAsFloat(parser, "width");
                    ci.height = parseAttributeAsFloat(parser, "height");
                    ci.transform = parseTransformMatrix(parser);
                    parseRankAndSuit(parser, ci);
                    cardInfo[cardCount++] = ci;
                }
                event = parser.next();
            }
        } catch (Throwable e) {
            Log.i("WinAnimSVG", e.getMessage());
        }
        return cardInfo;
    }

    /**
     * A missing attribute gives 0; text that is not a float is parsed as an int, and if that also
     * fails the outer catch returns 0.
     */
    public static float parseAttributeAsFloat(XmlResourceParser parser, String attribute) {
        float value = 0;
        try {
            String val = parser.getAttributeValue(null, attribute);
            if (val != null) {
                try {
                    value = Float.parseFloat(val);
                } catch (NumberFormatException e) {
                    value = Integer.parseInt(val);
                }
            }

        } catch (Throwable e) {
            // ignored
        }
        return value;
    }


    /**
     * Reads only the SVG matrix(a b c d e f) form; any other form, or a missing attribute, leaves
     * the identity.
     */
    public static Matrix3x3 parseTransformMatrix(XmlResourceParser parser) {
        float[] matrix = new float[6];

        try {
            String attributeName = "transform";
            String transVal = parser.getAttributeValue(null, attributeName);

            matrix[0] = 1;
            matrix[3] = 1;

            if (transVal != null) {
                // Brackets and commas become spaces, so "matrix(1,0,0,1,10,20)" splits into the
                // keyword and six numbers.
                Scanner scanner = new Scanner(transVal.replaceAll("[(),]", " "));

                if (scanner.next().equals("matrix")) {
                    for (int i = 0; i < matrix.length; i++) {
                        matrix[i] = Float.parseFloat(scanner.next());
                    }
                }
                scanner.close();
            }
        } catch (Throwable e) {
            // continue with the values parsed so far
        }

        Matrix3x3 matrix3 = new Matrix3x3();

        // SVG's a c e / b d f column layout becomes the first two rows, so the example above
        // translates by 10 and 20.
        matrix3.setValues(new float[]{
                matrix[0], matrix[2], matrix[4],
                matrix[1], matrix[3], matrix[5],
                0, 0, 1});
        return matrix3;
    }


    // find the rank and suit of the image based on its filename
    public static void parseRankAndSuit(XmlResourceParser parser, CardInfo ci) {
        try {
            String attributeName = "href";
            // The href is read from the XLink namespace.
            String transVal = parser.getAttributeValue("http://www.w3.org/1999/xlink", attributeName);
            if (transVal != null) {
                // the href sub string containing the card value attribute
                String cardFilenameValue = transVal.substring(transVal.indexOf(SEARCH_STRING)
                        + SEARCH_STRING.length());

                // the card rank will be one or two characters
                int rankLength = (cardFilenameValue.charAt(2) == '@' ? 1 : 2);
                ci.rank = Integer.parseInt(cardFilenameValue.substring(0, rankLength));

                char suitChar = cardFilenameValue.charAt(rankLength);
                // An unknown suit letter leaves suit at 0; a parse failure leaves rank and suit
                // unchanged, so no card matches and start() keeps index 0.
                switch (suitChar) {
                    case 'c':
                        ci.suit = 3;
                        break;
                    case 'h':
                        ci.suit = 4;
                        break;
                    case 'd':
                        ci.suit = 2;
                        break;
                    case 's':
                        ci.suit = 1;
                        break;
                }
            }
        } catch (Throwable e) {
            // ignored
        }
    }
}

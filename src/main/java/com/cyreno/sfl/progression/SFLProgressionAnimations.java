package com.cyreno.sfl.progression;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLParticle;
import com.cyreno.sfl.common.SFLParticleRendererView;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains generic SFL progression-specific particle animation types for popup screens.
 */
public class SFLProgressionAnimations {
    /**
     * Used as totalDuration when the caller does not give one.
     */
    private static final int XP_COLLECT_DEFAULT_DURATION = 1200; // Default duration for the animation
    /**
     * Example: a 400 px path lets the control point sit up to 0.75 * 200 = 150 px from the
     * midpoint, on either side.
     */
    private static final float XP_COLLECT_CURVE_RANGE = 0.75f; // Max control point offset as a fraction of half the distance
    private static final int XP_COLLECT_MAX_QUANITY = 30; // Maximum number of particles in animation
    private static final int XP_COLLECT_MIN_QUANITY = 15; // Minimum number of particles in animation
    private static final int XP_COLLECT_AVG_DURATION = 500; // Duration for average distance
    private static final float EXPLODE_FROM_RECT_PARTICLE_SPEED = 0.45f; // Speed multiplier per particle
    private static final int EXPLODE_FROM_RECT_NUM_QUADRANT = 5; // Number of iterations, each placing particles in all quadrants
    private static final float[] EXPLODE_FROM_RECT_X_OFFSETS = { // Array of X offsets per iteration
    0.3f, 0.4f, 0.6f, 0.8f, 1.0f };
    private static final float[] EXPLODE_FROM_RECT_Y_OFFSETS = { // Array of Y offsets per iteration
    0.5f, 0.0f, 1.0f, 0.0f, 0.5f };
    private static final float EXPLODE_FROM_RECT_X_BUFFER_INSET = 0.2f;
    private static final float EXPLODE_FROM_RECT_Y_OFFSET = 0.2f;

    /**
     * Starts an XP coin collect animation for a popup screen using {@link XPCollectParticle}. Use the alternate
     * version, which requires the time to be set, if your use case requires setting that.
     * 
     * @param startX Start position of the animation X
     * @param startY Start position of the animation Y
     * @param xpEarnedPopup XPEarnedPopup instance to use
     * @param xpCollected Amount of XP to collect
     * @param allStartInstantly Set all particles to start instantly or start with a random stagger
     */
    public static SFLParticleRendererView startXPCollectAnimation(int startX, int startY, SFLXPEarnedPopup xpEarnedPopup,
            int xpCollected, boolean allStartInstantly) {
        return startXPCollectAnimation(startX, startY, xpEarnedPopup, xpCollected, XP_COLLECT_DEFAULT_DURATION,
                allStartInstantly);
    }

    /**
     * Starts an XP coin collect animation for a popup screen using {@link XPCollectParticle}
     * 
     * @param startX Start position of the animation X
     * @param startY Start position of the animation Y
     * @param xpEarnedPopup XPEarnedPopup instance to use
     * @param xpCollected Amount of XP to collect
     * @param totalDuration Total duration of the animation
     * @param allStartInstantly Set all particles to start instantly or start with a random stagger
     */
    public static SFLParticleRendererView startXPCollectAnimation(int startX, int startY, SFLXPEarnedPopup xpEarnedPopup,
            int xpCollected, int totalDuration, boolean allStartInstantly) {
        // Get the end point by getting the position of the pseudo-icon for the XP earned popup
        Point endPoint = xpEarnedPopup.getXPIconPosition();
        int particleSize = xpEarnedPopup.getXPIconSize();

        Bitmap bitmap = Shared.getBitmapFromDrawable(xpEarnedPopup.getXPIconDrawable());
        long startTime = SystemClock.uptimeMillis(); // Get the start time

        float distance = Shared.getLineLength(startX, startY, endPoint.x, endPoint.y);

        // Scale the number of coins with the XP collected, using it as a lerp value
        float xpAmount = Shared.clamp(Shared.unlerp(100.0f, 300.0f, xpCollected), 0.0f, 1.0f);
        int numParticles = Math.round(XP_COLLECT_MIN_QUANITY + ((XP_COLLECT_MAX_QUANITY - XP_COLLECT_MIN_QUANITY) * xpAmount));

        // Get the number of milliseconds it takes on average for the particle to travel its distance
        // versus a distance average. (e.g. if the distance is really far, the time to travel
        // that distance will be much greater).
        float avgDistScale = distance
                / Shared.getLineLength(SFLApp.getWidth() / 2, SFLApp.getHeight() / 2, endPoint.x, endPoint.y);
        long travelDuration = Math.round(XP_COLLECT_AVG_DURATION * avgDistScale);

        // Clamp to total duration
        travelDuration = Math.min(travelDuration, totalDuration);

        List<SFLParticle> particleList = new ArrayList<SFLParticle>();

        for (int i = 0; i < numParticles; i++) {
            // Get a random offset and negate it half the time (so < 0.5) to flip the particle in the
            // opposite direction, making the particles travel in opposing directions right and left;
            // the offset is applied to the midpoint to get the control point
            float distanceToControlPoint = (float) (Math.random() * XP_COLLECT_CURVE_RANGE * distance / 2);
            // About half the curves bow to each side of the straight line.
            distanceToControlPoint *= (Math.random() < 0.5 ? 1 : -1);

            Point controlPoint = Shared.getPointTangentToMidPoint(startX, startY, endPoint.x, endPoint.y,
                    distanceToControlPoint);
            SFLParticle particle = new XPCollectParticle(startX, startY, controlPoint.x, controlPoint.y, endPoint.x,
                    endPoint.y, xpEarnedPopup);
            particle.setBitmap(bitmap);
            particle.setSize(particleSize);
            particle.setInterpolator(new AccelerateInterpolator(0.75f));

            if (allStartInstantly) {
                particle.setStartTime(startTime);
                // In this mode travelDuration is unused; each particle ends between 10% and 100%
                // of totalDuration, so closer ends mean faster flight.
                particle.setEndTime(startTime + (long) RandomUtil.randFloatInRange(totalDuration * 0.1f, totalDuration)); // Stagger
                                                                                                                         // ending
            } else {
                // Set random stagger for particle
                particle.setStartTime(startTime + (long) (Math.random() * (totalDuration - travelDuration)));
                particle.setEndTime(particle.getStartTime() + travelDuration);
            }

            particleList.add(particle);
        }

        SFLParticleRendererView particleRendererView = new SFLParticleRendererView(SFLApp.getContext());
        particleRendererView.addParticles(particleList);
        SFLPopupViewManager.instance().addPopupView(particleRendererView);
        return particleRendererView;
    }


    /**
     * Starts a sparkle field animation within a given rectangle.
     * 
     * @param rect Rectangle to start sparkles in
     * @param particleSize Size of each particle sparkle in pixels
     * @param maxParticles Max number of particles on the screen at a time. Adjust the particle size and number of particles depending on the effect you want
     * @param totalDuration Total duration for all sparkles to remove
     * @param sparkleDuration Duration of each individual sparkle
     */
    public static SFLParticleRendererView startSparkleFieldAnimation(final Rect rect, Drawable drawable, final int particleSize, int maxParticles,
            final int totalDuration, final int sparkleDuration) {
        Bitmap bitmap = Shared.getBitmapFromDrawable(drawable); // Get a bitmap from the static image
        long startTime = SystemClock.uptimeMillis(); // Get the start time

        // Create a list of particles
        final List<SFLParticle> particleList = new ArrayList<SFLParticle>();
        for (int i = 0; i < maxParticles; i++) {
            SparkleFieldParticle particle = new SparkleFieldParticle();
            particle.setBitmap(bitmap);
            particle.setSize(particleSize);
            particle.setStartTime(startTime);
            particle.setEndTime(startTime + totalDuration);
            // Hidden until onUpdate first schedules a sparkle for it.
            particle.setAlpha(0f);

            particleList.add(particle);
        }

        // Property value holder to animate the particle over time to simulate a sparkle effect
        Keyframe kf0 = Keyframe.ofFloat(0, 0f);
        Keyframe kf1 = Keyframe.ofFloat(0.25f, 0.5f);
        Keyframe kf2 = Keyframe.ofFloat(0.5f, 0.6f);
        Keyframe kf3 = Keyframe.ofFloat(0.75f, 1f);
        Keyframe kf4 = Keyframe.ofFloat(1, 0.5f);

        // The empty property name works because values are read with getAnimatedValue and not set
        // on a target.
        final PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe("", kf0, kf1, kf2, kf3, kf4);

        final SFLParticleRendererView particleRendererView = new SFLParticleRendererView(SFLApp.getContext());
        particleRendererView.addParticles(particleList);
        particleRendererView.setListener(new SFLParticleRendererView.SFLParticleRendererViewListener() {

            @Override
            public void onUpdate() {
                long currTime = SystemClock.uptimeMillis();

                // Iterate through all the particles and see if one can be animated
                for (int i = 0; i < particleList.size(); i++) {
                    final SparkleFieldParticle particle = (SparkleFieldParticle) particleList.get(i);

                    // Check if the particle has died and that the animation will not be cut off in mid-animation before starting
                    if ((particle.aliveTime + sparkleDuration < currTime)
                            && ((sparkleDuration * 2) + currTime < startTime + totalDuration)) { // Don't overlap start/end times

                        // Randomly delay the start of the sparkle by up to one sparkle duration
                        particle.aliveTime = (int) (Math.random() * sparkleDuration) + currTime;

                        // Place the particle, centered, at a random position within the rectangle
                        particle.setX(rect.left + (((float) Math.random()) * rect.width() - particleSize / 2f));
                        particle.setY(rect.top + (((float) Math.random()) * rect.height() - particleSize / 2f));

                        // Set the sparkle intro
                        ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(pvh);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setStartDelay(particle.aliveTime - currTime);
                        anim.setDuration(sparkleDuration);

                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Alpha is set on every update, so it stays 0 during the start
                                // delay and shows only while the animation runs.
                                particle.setAlpha(1f);
                                particle.setScale((Float) animation.getAnimatedValue());
                            }
                        });
                        anim.addListener(new Shared.AnimatorListenerAdaptor() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                particle.setAlpha(0f); // Hide the particle
                            }
                        });
                        anim.start();
                    }
                }
            }
        });

        SFLPopupViewManager.instance().addPopupView(particleRendererView);
        return particleRendererView;
    }

    /**
     * Animates a set of particles exploding outward from a {@link Rect}.
     * 
     * @param rect Rect to explode particles from
     * @param drawable Drawable to use for the particles
     * @param minParticleSize Minimum size of the particles
     * @param maxParticleSize Maximum size of the particles
     * @param duration Duration of the animation
     */
    public static SFLParticleRendererView startExplodeFromRect(Rect rect, Drawable drawable, int minParticleSize,
            int maxParticleSize, int duration) {
        List<SFLParticle> particleList = new ArrayList<SFLParticle>();
        Bitmap bitmap = Shared.getBitmapFromDrawable(drawable);
        long startTime = SystemClock.uptimeMillis();

        // Create the particles, eight per iteration
        for (int i = 0; i < (EXPLODE_FROM_RECT_NUM_QUADRANT * 4) * 2; i++) {
            ExplodeFromRectParticle particle = new ExplodeFromRectParticle(rect);
            particle.setBitmap(bitmap);
            particle.setStartTime(startTime);
            particle.setEndTime(startTime + duration);

            particleList.add(particle);
        }

        int index = 0;

        for (int i = 0; i < EXPLODE_FROM_RECT_NUM_QUADRANT; i++) {
            // One random size is shared by all eight particles of an iteration.
            float size = RandomUtil.randFloatInRange(minParticleSize, maxParticleSize);
            float centerOffsetX = Shared.lerp(0f, rect.width() * 0.3f,
                    EXPLODE_FROM_RECT_X_OFFSETS[i]);
            // With a Y offset of 0 the particle sits 0.3 * height from centre, and with 1 it sits
            // at the edge (0.5 * height). The axes are swapped for the left and right set below.
            float centerOffsetY = Shared.lerp(rect.height() * 0.3f, rect.height() / 2f,
                    EXPLODE_FROM_RECT_Y_OFFSETS[i]);

            // Top and bottom
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() - centerOffsetX - size / 2,
                    rect.centerY() - centerOffsetY - size / 2, size);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() + centerOffsetX - size / 2,
                    rect.centerY() - centerOffsetY - size / 2, size);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() - centerOffsetX - size / 2,
                    rect.centerY() + centerOffsetY - size / 2, size);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() + centerOffsetX - size / 2,
                    rect.centerY() + centerOffsetY - size / 2, size);

            // Left and right
            centerOffsetY = Shared.lerp(0, rect.height() * 0.3f,
                    EXPLODE_FROM_RECT_X_OFFSETS[i]);
            centerOffsetX = Shared.lerp(rect.width() * 0.3f, rect.width() / 2f,
                    EXPLODE_FROM_RECT_Y_OFFSETS[i]);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() - centerOffsetX - size / 2,
                    rect.centerY() - centerOffsetY - size / 2, size);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() + centerOffsetX - size / 2,
                    rect.centerY() - centerOffsetY - size / 2, size);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() - centerOffsetX - size / 2,
                    rect.centerY() + centerOffsetY - size / 2, size);
            ((ExplodeFromRectParticle) particleList.get(index++)).init(rect.centerX() + centerOffsetX - size / 2,
                    rect.centerY() + centerOffsetY - size / 2, size);
        }

        SFLParticleRendererView particleRendererView = new SFLParticleRendererView(SFLApp.getContext());
        particleRendererView.addParticles(particleList);
        SFLPopupViewManager.instance().addPopupView(particleRendererView);
        return particleRendererView;
    }

    /**
     * Particle for the coin collect effect for popup screens
     */
    private static class XPCollectParticle extends SFLParticle {
        private SFLXPEarnedPopup xpEarnedPopup;
        private PathMeasure pathMeasure;

        public XPCollectParticle(int startX, int startY, int controlX, int controlY, int endX, int endY,
                SFLXPEarnedPopup xpEarnedPopup) {
            this.xpEarnedPopup = xpEarnedPopup;

            Path path = new Path(); // Create a new path

            path.moveTo(startX, startY); // Set start point
            path.quadTo(controlX, controlY, endX, endY); // Curve through the control point to the end point
            pathMeasure = new PathMeasure(path, false);
        }

        @Override
        public void update(float t) {
            // Position is taken by arc length, so t moves evenly along the curve; the interpolator
            // set on the particle shapes t.
            float[] posXY = new float[2];
            pathMeasure.getPosTan(pathMeasure.getLength() * t, posXY, null);
            x = posXY[0];
            y = posXY[1];

            // Fade in and fade out particle
            if (t < 0.2f) {
                alpha = Shared.lerp(0f, 1f, t / 0.2f);
            } else if (t >= 0.8f) {
                alpha = Shared.lerp(1f, 0f, (t - 0.8f) / 0.2f);
            } else {
                alpha = 1f;
            }
        }

        @Override
        public void onEndTimeReached() {
            // Called once per particle, so the popup gets one callback per coin.
            xpEarnedPopup.onCoinParticleLanding();
        }
    }

    private static class SparkleFieldParticle extends SFLParticle {
        /**
         * Time in uptime millis when the current sparkle starts; 0 marks the particle as free on
         * the first update.
         */
        public long aliveTime = 0;

        public SparkleFieldParticle() {
            super();
        }
    }

    private static class ExplodeFromRectParticle extends SFLParticle {
        private Rect rect;
        private float startX, startY, dirX, dirY;

        public ExplodeFromRectParticle(Rect rect) {
            super();
            this.rect = rect;
        }

        public void init(float startX, float startY, float size) {
            this.startX = startX;
            this.startY = startY;
            setSize(size);

            // Get the direction that the particle should travel
            dirX = startX - rect.centerX();
            dirY = startY - rect.centerY();

            // A start point exactly at the centre gives len 0 and a NaN direction.
            float len = Shared.getLineLength(0, 0, dirX, dirY);
            // Distance travelled scales with the rect height whatever the width. Example: height
            // 200 moves 0.45 * 200 = 90 px by t = 1.
            dirX = (dirX / len) * (rect.height() * EXPLODE_FROM_RECT_PARTICLE_SPEED);
            dirY = (dirY / len) * (rect.height() * EXPLODE_FROM_RECT_PARTICLE_SPEED);
        }

        @Override
        public void update(float t) {
            x = (startX + (dirX * t));
            y = (startY + (dirY * t));
            // Fades quadratically, staying mostly opaque early on. Example: t = 0.5 gives alpha
            // 0.75.
            alpha = 1 - (t * t);
        }
    }
}

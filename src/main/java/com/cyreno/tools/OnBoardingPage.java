/*
 * Builds and manages an onboarding overlay inside a single RelativeLayout. The layout holds a
 * dimmed full-screen view with a rounded cut-out around a highlighted area, a bottom panel with
 * text and a button, a bottom caption, a centred caption, and three icon views. setupResourceIds
 * must run before the constructor, because the constructor and its setup methods load drawables by
 * those static IDs. Callers switch between view groups with the show and hide methods. The
 * overlay's onDraw reads shared fields (highlightRect, the bracket settings, containerHeight,
 * width and height) that the setters and measureContainerView change. Clicks on the overlay and on
 * the button go to static OnBoardingManager methods.
 */
package com.cyreno.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;

public class OnBoardingPage {
    /**
     * The enabled button blue is fully opaque; the disabled blue uses the same RGB at alpha 100 of
     * 255. The panel background is black at alpha 192, the same value as OVERLAY_ALPHA.
     */
    public static final int BUTTON_BLUE = Color.argb(255, 0, 117, 255);
    public static final int BUTTON_BLUE_DISABLED = Color.argb(100, 0, 117, 255);
    public static final int TEXT_VIEW_TRANSPARENT_BLACK = Color.argb(192, 0, 0, 0);

    /**
     * These static IDs are shared by every instance and stay at Java's default of 0 until
     * setupResourceIds assigns them.
     */
    public static int HINT_GLOW_RESOURCE_ID;
    public static int ARROW_RESOURCE_ID;
    public static int CIRCULAR_GLOW_RESOURCE_ID;
    public static int TOOLBAR_ICON_RESOURCE_ID;

    /**
     * Reused on every overlay draw, where it receives the glow drawable's padding. drawBrackets
     * also reads it for the portrait offset, so it only holds current values after onDraw has
     * filled it in the same frame.
     */
    private Rect paddingRect = new Rect();
    /**
     * 192 of 255 is about 75% opacity. It is used for the dim paint, the caption backgrounds and
     * the band drawn by special brackets.
     */
    private final int OVERLAY_ALPHA = 192;

    private RelativeLayout rootLayout;
    private View overlay;
    private LinearLayout container;
    private TextView canvasTextView;
    private TextView overlayTextView;
    private MWRoundedView button;
    private TextView clearCenterTextView;
    private ImageView toolbarIcon;
    private ImageView circularGlow;
    private ImageView arrow;

    private Drawable highlightGlow;

    /**
     * These are the size of the dimmed area that onDraw fills. They start from the constructor and
     * are replaced by onSizeChanged.
     */
    private int width;
    private int height;
    private int maxDimension;
    private int minDimension;

    /**
     * Both paddings are derived from textSize in the constructor and applied to each caption view.
     */
    private int xPadding;
    private int yPadding;
    private float textSize;

    /**
     * Holds the bottom panel's measured height plus a toolbar offset, set later by
     * measureContainerView. While it is 0, special and landscape brackets are skipped.
     */
    private int containerHeight;

    /**
     * Marks the area left undimmed. While it is null, the whole screen is dimmed and no glow or
     * brackets are drawn.
     */
    private RectF highlightRect;

    private boolean drawBrackets = false;
    private boolean verticalBracketsOnLeftSide = false;
    private boolean specialBrackets = false;
    private String bracketText = "";

    /**
     * paint and path are created on the first draw and reused on later frames.
     */
    private Paint paint;
    private Path path;
    /**
     * Created once with sizes taken from the maxDimension at that moment. Its colour, style and
     * alignment are changed by each bracket branch, so every branch sets the values it needs
     * before drawing.
     */
    private Paint bracketPaint;

    /**
     * Must be called before any OnBoardingPage is constructed, because the constructor resolves
     * its drawables from these values.
     */
    public static void setupResourceIds(int hintGlowResourceId, int arrowResourceId, int iconResourceId, int toolbarIconResourceId){
        HINT_GLOW_RESOURCE_ID = hintGlowResourceId;
        ARROW_RESOURCE_ID = arrowResourceId;
        CIRCULAR_GLOW_RESOURCE_ID = iconResourceId;
        TOOLBAR_ICON_RESOURCE_ID = toolbarIconResourceId;
    }

    /**
     * The order of steps matters. textSize and the paddings are set before the setup methods,
     * which read them. The overlay is added first, so it sits lowest in the z-order. The container
     * is created before the text view and button that are added into it. The page ends hidden. Any
     * Throwable is logged and leaves rootLayout null.
     */
    public OnBoardingPage(Context activity, int width, int height) {
        containerHeight = 0;

        this.width = width;
        this.height = height;
        minDimension = Math.min(this.width, this.height);
        maxDimension = Math.max(this.width, this.height);

        rootLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        try {
            highlightGlow = activity.getResources().getDrawable(HINT_GLOW_RESOURCE_ID);

            // Worked example: at 1920x1080, maxDimension is 1920, giving textSize 67.2 px,
            // xPadding 50 and yPadding 33 after truncation.
            setTextSize(maxDimension * 0.035f);
            xPadding = (int) (textSize * 0.75f);
            yPadding = (int) (textSize * 0.5f);
            setupOverlayView(activity);
            setupLinearLayout(activity);
            setupOverlayTextView(activity);
            setupButton(activity);
            setupCanvasTextView(activity);
            setupClearCenterTextView(activity);
            setupToolbarIcon(activity);
            setupCircularGlow(activity);
            setupArrow(activity);
            hidePage();
        } catch (Throwable t) {
            Log.e("FreeCell", "OnBoardingPage error: ", t);
            // A null root marks a failed build. getPagesRootLayout then returns null, and
            // bringRootToFront checks for it.
            this.rootLayout = null;
        }
    }

    /**
     * Only the stored dimensions change, so the next overlay draw covers the new size. The button
     * size, padding and bracketPaint sizes keep their values from creation.
     */
    public void onSizeChanged(int w, int h) {
        width = w;
        height = h;
        minDimension = Math.min(width, height);
        maxDimension = Math.max(width, height);

        canvasTextView.getWidth();
    }

    /**
     * This only stores the value. Views already built in the constructor keep the size they were
     * given.
     */
    public void setTextSize(float fontSize) {
        this.textSize = fontSize;
    }

    public void setOverlayText(CharSequence text) {
        overlayTextView.setText(text);
    }

    public void setCanvasText(CharSequence text) {
        canvasTextView.setText(text);
    }

    /**
     * The rect is kept by reference and no redraw is requested. Call invalidateOverlayView to show
     * the change.
     */
    public void setHighlightRect(RectF rect) {
        this.highlightRect = rect;
    }

    private void setupOverlayView(Context activity) {
        // Draws the dim layer with a hole. When a highlight is set, the dim path is drawn first,
        // then the glow on top, then any brackets.
        overlay = new View(activity) {
            @Override
            protected void onDraw(Canvas c) {
                super.onDraw(c);

                try {
                    if(paint == null){
                        paint = new Paint();
                        paint.setColor(Color.BLACK);
                        paint.setAlpha(OVERLAY_ALPHA);
                        paint.setStyle(Paint.Style.FILL);
                    }

                    if(path == null){
                        path = new Path();
                        // With EVEN_ODD, points inside both the full-screen rect and the highlight
                        // round rect are enclosed twice, so they stay unfilled and form the hole.
                        path.setFillType(Path.FillType.EVEN_ODD);
                    }

                    path.reset();

                    // Add the main rect
                    path.moveTo(0, 0);
                    path.lineTo(width, 0);
                    path.lineTo(width, height);
                    path.lineTo(0, height);
                    path.close();

                    // The corner radius is 2% of minDimension, e.g. 21.6 px at 1080. The glow
                    // bounds are pushed out by the drawable's own padding so its content frames
                    // the highlight edges.
                    if (highlightRect != null) {
                        path.addRoundRect(highlightRect, minDimension * 0.02f, minDimension * 0.02f, Path.Direction.CW);
                        highlightGlow.getPadding(paddingRect);
                        highlightGlow.setBounds((int) highlightRect.left - paddingRect.left, (int) highlightRect.top - paddingRect.top, (int) highlightRect.right + paddingRect.right, (int) highlightRect.bottom + paddingRect.bottom);

                        c.drawPath(path, paint);

                        highlightGlow.draw(c);

                        if (drawBrackets) {
                            drawBrackets(c);
                        }
                    } else {
                        c.drawPath(path, paint);
                    }
                } catch (Throwable t){
                }
            }
        };

        // Any tap on the dimmed layer is forwarded to OnBoardingManager.overlayClicked.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                OnBoardingManager.overlayClicked();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(params);

        rootLayout.addView(overlay);
    }

    /**
     * Chooses one of three layouts. Special brackets put a label in a band under the highlight.
     * Portrait brackets draw a bracket with a stem and label below the highlight. Landscape
     * brackets draw a side bracket. It is only called from onDraw after highlightRect was checked
     * non-null and paddingRect was filled.
     */
    private void drawBrackets(Canvas c){
        boolean landscape = width > height;

        if (bracketPaint == null) {
            bracketPaint = new Paint();
            bracketPaint.setColor(Color.WHITE);
            // Worked example: at maxDimension 1920, the stroke is 11.52 px and the text size is
            // 76.8 px.
            bracketPaint.setStrokeWidth(maxDimension * 0.006f);
            bracketPaint.setStrokeCap(Paint.Cap.ROUND);
            bracketPaint.setStyle(Paint.Style.STROKE);
            bracketPaint.setTextSize(maxDimension * 0.04f);
            bracketPaint.setTypeface(Typeface.DEFAULT_BOLD);
            bracketPaint.setTextAlign(Paint.Align.CENTER);
        }

        // At maxDimension 1920 this is 23.04 px; it sets the tick and stem lengths.
        float lineLength = maxDimension * 0.012f;

        if (specialBrackets){
            if (containerHeight > 0){
                // buffer is half the text size, and bottom is the band height (text plus two
                // buffers), e.g. 38.4 and 153.6. overlayTop is the highlight bottom, unless that
                // leaves less than a band's height above the panel; then the band is raised to
                // height - containerHeight - bottom.
                float buffer = bracketPaint.getTextSize() / 2;
                float top = buffer;
                float bottom = top + bracketPaint.getTextSize() + buffer;
                boolean adjusted = (highlightRect.bottom < height - containerHeight - bottom);
                float overlayTop = Math.min(highlightRect.bottom, height - containerHeight - bottom);

                // Trace with height 1920, panel 400 and band 153.6, so the limit is 1366.4. A
                // highlight bottom of 1200 fits. A highlight bottom of 1500 does not, so
                // overlayTop becomes 1366.4 and this dim rect covers the part of the hole under
                // the band.
                if(!adjusted){
                    bracketPaint.setColor(Color.BLACK);
                    bracketPaint.setAlpha(OVERLAY_ALPHA);
                    bracketPaint.setStyle(Paint.Style.FILL);
                    c.drawRect(0, overlayTop, width, height - containerHeight, bracketPaint);
                }
                bracketPaint.setStyle(Paint.Style.FILL);
                bracketPaint.setColor(Color.WHITE);
                bracketPaint.setAlpha(255);
                bracketPaint.setTextAlign(Paint.Align.CENTER);

                float leftX = highlightRect.left + (highlightRect.width() / 2);
                // Baseline of the label, e.g. 1200 + 76.8 + 38.4 = 1315.2 with the numbers above.
                float topY = overlayTop + bottom / 2 + bracketPaint.getTextSize() * 0.5f;
                c.drawText(bracketText, leftX, topY, bracketPaint);

                // The text width sets the gap left in the horizontal line, so the line stops short
                // of the label on both sides.
                float textWidth = bracketPaint.measureText(bracketText);

                bracketPaint.setStyle(Paint.Style.STROKE);

                // The ticks sit one stroke width outside the highlight. topY moves up one text
                // size, e.g. to 1238.4, and bottomY sits half a text size lower, at 1276.8.
                float offset = bracketPaint.getStrokeWidth();
                leftX = highlightRect.left - offset;
                float rightX = highlightRect.right + offset;
                topY = topY - bracketPaint.getTextSize();
                float bottomY = topY + bracketPaint.getTextSize() / 2;

                // Left
                c.drawLine(leftX, topY, leftX, bottomY, bracketPaint);
                c.drawLine(leftX, bottomY, leftX + (rightX - leftX) / 2 - textWidth / 2 - 2 * offset, bottomY, bracketPaint);
                // Right
                c.drawLine(leftX + (rightX - leftX) / 2 + textWidth / 2 + 2 * offset, bottomY, rightX, bottomY, bracketPaint);
                c.drawLine(rightX, topY, rightX, bottomY, bracketPaint);
            }
        }

        // Regular brackets
        else if (!landscape) {
            // The bracket starts below the highlight by twice the glow's bottom padding, and its
            // ends are inset by half a tick length. The stem adds one more lineLength below the
            // bar.
            float leftX = highlightRect.left + lineLength / 2;
            float topY = highlightRect.bottom + (paddingRect.bottom * 2);
            float rightX = highlightRect.right - lineLength / 2;
            float bottomY = highlightRect.bottom + (paddingRect.bottom * 2) + lineLength;
            float centerX = leftX + (rightX - leftX) / 2;
            float centerBottomY = bottomY + lineLength;

            // Bracket
            bracketPaint.setStyle(Paint.Style.STROKE);
            c.drawLine(leftX, topY, leftX, bottomY, bracketPaint);
            c.drawLine(leftX, bottomY, rightX, bottomY, bracketPaint);
            c.drawLine(rightX, topY, rightX, bottomY, bracketPaint);
            c.drawLine(centerX, bottomY, centerX, centerBottomY, bracketPaint);

            // Text
            float yPosition = centerBottomY + (lineLength * 1.5f) + bracketPaint.getTextSize() * 0.60f ;
            bracketPaint.setStyle(Paint.Style.FILL);
            bracketPaint.setTextAlign(Paint.Align.CENTER);

            c.drawText(bracketText, centerX, yPosition, bracketPaint);
        } else { // Landscape Mode
            if(containerHeight > 0) {
                float lineTopX;
                // On the right side, lineLength is negated so every "minus lineLength" step moves
                // right and the text is left-aligned after the bracket. On the left side the steps
                // move left and the text is right-aligned before it. The sign change only affects
                // this local value.
                if (!verticalBracketsOnLeftSide) {
                    lineLength *= -1;
                    lineTopX = highlightRect.right;
                    bracketPaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    lineTopX = highlightRect.left;
                    bracketPaint.setTextAlign(Paint.Align.RIGHT);
                }
                // Example on the right with highlight.right 800: lineTopX 823.04, lineBottomX
                // 846.08, lineLowerTopX 869.12, textX 892.16.
                lineTopX -= lineLength;

                float buffer = Math.abs(lineLength / 2);
                float lineMidTopY = highlightRect.top + buffer;
                // The lower end is clamped to the panel's top edge, less the buffer and stroke
                // width, so the bracket does not run beneath the panel.
                float lineMidBottomY = Math.min(highlightRect.bottom, height - containerHeight) - buffer - bracketPaint.getStrokeWidth();

                float lineBottomX = lineTopX - lineLength;
                float lineLowerTopX = lineBottomX - lineLength;
                // This is the midpoint where the stem attaches. textY offsets the baseline by half
                // the text size so the label lines up with the stem.
                float lineBottomY = lineMidTopY + (lineMidBottomY - lineMidTopY) / 2;
                float textX = lineLowerTopX - lineLength;
                float textY = lineBottomY + bracketPaint.getTextSize() * 0.5f - bracketPaint.getStrokeWidth();

                bracketPaint.setStyle(Paint.Style.STROKE);
                c.drawLine(lineTopX, lineMidTopY, lineBottomX, lineMidTopY, bracketPaint);
                c.drawLine(lineBottomX, lineMidTopY, lineBottomX, lineMidBottomY, bracketPaint);
                c.drawLine(lineTopX, lineMidBottomY, lineBottomX, lineMidBottomY, bracketPaint);
                c.drawLine(lineBottomX, lineBottomY, lineLowerTopX, lineBottomY, bracketPaint);

                bracketPaint.setStyle(Paint.Style.FILL);
                c.drawText(bracketText, textX, textY, bracketPaint);
            }
        }
    }

    /**
     * The panel stacks overlayTextView and then the button, centred horizontally, in the order the
     * later setup calls add them.
     */
    private void setupLinearLayout(Context activity) {
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setBackgroundColor(TEXT_VIEW_TRANSPARENT_BLACK); // Semi-transparent black background

        // Set parameters for positioning at the bottom
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored to the bottom; setOverlayContainerBottomOffset later raises it with a bottom
        // margin.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.setLayoutParams(params);

        rootLayout.addView(container);
    }

    private void setupOverlayTextView(Context activity) {
        overlayTextView = new TextView(activity);
        overlayTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        overlayTextView.setText("Test");
        // textSize is already in pixels derived from the screen size, so pixel units avoid a
        // second scaling.
        overlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        overlayTextView.setTextColor(Color.WHITE);
        overlayTextView.setPadding(xPadding, yPadding, xPadding, yPadding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        overlayTextView.setLayoutParams(params);
        container.addView(overlayTextView);
    }

    private void setupButton(Context activity) {
        button = new MWRoundedView(activity);
        // Worked example: at minDimension 1080 the corner radius is 21.6 px and the button is
        // 360x120 px, with yPadding above and below it.
        button.setRounded(minDimension * 0.02f, false);
        button.setBackgroundColors(BUTTON_BLUE, Color.WHITE, BUTTON_BLUE_DISABLED);
        button.setText("Test");
        button.setTextColors(Color.WHITE, BUTTON_BLUE, Color.WHITE);
        button.setTextSizePercentage(0.55f);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button advances the tutorial through OnBoardingManager.cycleToNextPage.
                OnBoardingManager.cycleToNextPage(false);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(minDimension / 3, minDimension / 9);
        params.setMargins(0, yPadding, 0, yPadding);
        button.setLayoutParams(params);
        container.addView(button);
    }

    /**
     * A full-width caption pinned to the bottom. It is the only visible view in the canvas group,
     * which has no dim layer.
     */
    private void setupCanvasTextView(Context activity) {
        canvasTextView = new TextView(activity);
        canvasTextView.setBackgroundColor(Color.argb(OVERLAY_ALPHA, 0, 0, 0));
        canvasTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        canvasTextView.setText("Test");
        canvasTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        canvasTextView.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        canvasTextView.setPadding(xPadding, yPadding, xPadding, yPadding);

        canvasTextView.setLayoutParams(params);
        rootLayout.addView(canvasTextView);
    }

    /**
     * A full-width caption centred vertically and horizontally, shown by showClearCenterTextGroup.
     */
    private void setupClearCenterTextView(Context activity) {
        clearCenterTextView = new TextView(activity);
        clearCenterTextView.setBackgroundColor(Color.argb(OVERLAY_ALPHA, 0, 0, 0));
        clearCenterTextView.setGravity(Gravity.CENTER);
        clearCenterTextView.setText("Test");
        clearCenterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        clearCenterTextView.setTextColor(Color.WHITE);

        clearCenterTextView.setPadding(xPadding, yPadding, xPadding, yPadding);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        clearCenterTextView.setLayoutParams(params);
        rootLayout.addView(clearCenterTextView);
    }

    /**
     * The three icon views start at 100x100 px in the bottom-left corner until resizeIcons gives
     * them their sizes and margins.
     */
    private void setupToolbarIcon(Context activity) {
        toolbarIcon = new ImageView(activity);
        toolbarIcon.setImageResource(TOOLBAR_ICON_RESOURCE_ID);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbarIcon.setLayoutParams(params);
        rootLayout.addView(toolbarIcon);
    }

    private void setupCircularGlow(Context activity) {
        circularGlow = new ImageView(activity);
        circularGlow.setImageResource(CIRCULAR_GLOW_RESOURCE_ID);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        circularGlow.setLayoutParams(params);
        rootLayout.addView(circularGlow);
    }

    private void setupArrow(Context activity) {
        arrow = new ImageView(activity);
        arrow.setImageResource(ARROW_RESOURCE_ID);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        arrow.setLayoutParams(params);
        rootLayout.addView(arrow);
    }

    /**
     * Margins count from the left and bottom edges because of the ALIGN_PARENT rules. Example with
     * width 80, height 60, startX 100, startY 20: the glow is 120x120 at left 80 and bottom -10,
     * centred on the icon's centre 50 px up. The arrow's bottom margin is 100, so it sits 20 px
     * above the icon.
     */
    public void resizeIcons(int width, int height, int startXPosition, int startYPosition, Drawable icon) {
        toolbarIcon.setImageDrawable(icon);

        RelativeLayout.LayoutParams paramsToolbarIcon = (RelativeLayout.LayoutParams) toolbarIcon.getLayoutParams();
        paramsToolbarIcon.width = width;
        paramsToolbarIcon.height = height;
        paramsToolbarIcon.setMargins(startXPosition, 0, 0, startYPosition);

        RelativeLayout.LayoutParams paramsCircularGlow = (RelativeLayout.LayoutParams) circularGlow.getLayoutParams();
        paramsCircularGlow.width = height * 2;
        paramsCircularGlow.height = height * 2;
        paramsCircularGlow.setMargins((width / 2) + startXPosition - height, 0, 0, startYPosition - height / 2);

        RelativeLayout.LayoutParams paramsArrow = (RelativeLayout.LayoutParams) arrow.getLayoutParams();
        paramsArrow.width = width;
        paramsArrow.height = height;
        paramsArrow.setMargins(startXPosition, 0, 0, startYPosition + height + height / 3);
    }

    /**
     * The overlay is brought forward before the container and its children, so the panel stays
     * above the dim layer. The caption, icons and centre text are hidden, so call showIconGroup
     * afterwards if icons are wanted.
     */
    public void showOverlayGroup() {
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();

        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        overlayTextView.setVisibility(View.VISIBLE);
        overlayTextView.bringToFront();
        button.setVisibility(View.VISIBLE);
        button.bringToFront();

        canvasTextView.setVisibility(View.INVISIBLE);
        hideIconGroup();
        hideClearCenterTextView();
    }

    /**
     * Shows only the bottom caption. With the overlay invisible there is no dimming and no overlay
     * click handling.
     */
    public void showCanvasGroup() {
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();

        canvasTextView.setVisibility(View.VISIBLE);
        canvasTextView.bringToFront();

        overlay.setVisibility(View.INVISIBLE);
        container.setVisibility(View.INVISIBLE);
        overlayTextView.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);

        hideIconGroup();
        hideClearCenterTextView();
    }

    /**
     * Root visibility is not touched, so the icons only appear while the root is visible. The
     * arrow is raised last and ends on top.
     */
    public void showIconGroup() {
        toolbarIcon.setVisibility(View.VISIBLE);
        toolbarIcon.bringToFront();
        circularGlow.setVisibility(View.VISIBLE);
        circularGlow.bringToFront();
        arrow.setVisibility(View.VISIBLE);
        arrow.bringToFront();
    }

    public void hideIconGroup() {
        toolbarIcon.setVisibility(View.INVISIBLE);
        circularGlow.setVisibility(View.INVISIBLE);
        arrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the panel and its contents but leaves the overlay and the root visibility unchanged.
     */
    public void showClearCenterTextGroup() {
        clearCenterTextView.setVisibility(View.VISIBLE);
        clearCenterTextView.bringToFront();
        overlayTextView.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        container.setVisibility(View.INVISIBLE);
    }

    public void hideClearCenterTextView() {
        clearCenterTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * The icon views are not hidden one by one here; they disappear with the invisible root.
     */
    public void hidePage() {
        rootLayout.setVisibility(View.INVISIBLE);
        canvasTextView.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.INVISIBLE);
        container.setVisibility(View.INVISIBLE);
        overlayTextView.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        clearCenterTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns null if construction failed. Callers attach the returned view to their own
     * hierarchy.
     */
    public View getPagesRootLayout() {
        return rootLayout;
    }

    public void bringRootToFront() {
        if(rootLayout != null){
            rootLayout.bringToFront();
        }
    }

    /**
     * Any Throwable, such as a missing overlay, is reported as not visible.
     */
    public boolean overlayIsVisible(){
        try{
            return overlay.getVisibility() == View.VISIBLE;
        } catch (Throwable t){
            return false;
        }
    }

    public void setButtonText(String text) {
        try{
            button.setText(text);
        } catch (Throwable t){

        }
    }

    public void setClearCenterText(String text){
        try{
            clearCenterTextView.setText(text);
        } catch (Throwable t){

        }
    }

    /**
     * Turns brackets on but does not reset containerHeight or request a redraw.
     */
    public void setBracketVariables(String bracketText, boolean onLeftSide, boolean specialBrackets){
        drawBrackets = true;
        this.verticalBracketsOnLeftSide = onLeftSide;
        this.specialBrackets = specialBrackets;
        this.bracketText = bracketText;
    }

    /**
     * containerHeight is reset too, so special and landscape brackets stay off until
     * measureContainerView runs again.
     */
    public void clearBracketVariables(){
        drawBrackets = false;
        verticalBracketsOnLeftSide = false;
        bracketText = "";
        containerHeight = 0;
    }

    /**
     * Changes the existing params in place, lifting the panel by offset pixels from the bottom.
     */
    public void setOverlayContainerBottomOffset(int offset){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.setMargins(0, 0, 0, offset);
    }

    public void invalidateOverlayView(){
        overlay.invalidate();
    }

    /**
     * post defers the read until after the current call, so the measured height can reflect a
     * pending layout. Example: measured 300 plus offset 120 gives 420. The overlay is then redrawn
     * with that height.
     */
    public void measureContainerView(final int toolbarOffset){
        container.post(new Runnable(){
            @Override
            public void run() {
                containerHeight = container.getMeasuredHeight() + toolbarOffset;
                invalidateOverlayView();
            }
        });
    }
}

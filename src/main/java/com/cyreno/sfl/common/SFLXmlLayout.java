/*
 * Parses one XML resource into a list of designs, each a design size plus named layer rectangles
 * and text styles. It then keeps one current design, with a scale and offset that map design
 * pixels to screen pixels. updateScreenDimensions must be called with the real size before placing
 * views, since it picks the design by orientation and recomputes the mapping; setRootOrigin then
 * shifts results for views inside a container. Every placing method goes through getRect, so all
 * views placed between two size updates share one mapping. Missing designs or layers are logged
 * and give empty rectangles rather than failing.
 */
package com.cyreno.sfl.common;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Places and styles views from a design file in res/xml. It never creates views: the caller makes
 * them and asks for each one to be put where the design's layer of the given name is, at the
 * current screen size.
 *
 * Design file format (all numbers in design pixels):
 * <pre>
 * &lt;layout&gt;
 *   &lt;design orientation="p|l|a" [device="pho|tab"] width="750" height="1334"&gt;
 *     &lt;layer name="Img_Global_PopUp_BG_" x="40" y="200" w="670" h="900"/&gt;
 *     &lt;layer name="Text_Popup_Header_" x=".." y=".." w=".." h=".." size="48" color="#FFFFFF"
 *            align="left|center|right" bold="true|false"/&gt;
 *   &lt;/design&gt;
 * &lt;/layout&gt;
 * </pre>
 * The design best matching the screen (orientation first, then device type) is used. Layer names are
 * looked up without regard to case. By default a design is scaled uniformly and centred (keeping its
 * aspect); with turnAllAspectScalingOff() x and y are stretched separately to fill the screen.
 * Layer names double as SFLFancyPants image names.
 */
public class SFLXmlLayout {

	private static final String TAG = "SFL.XmlLayout";

	/** Text style of one layer, in design pixels. */
	public static class FancyTextAttributes {
		public float textSize = 0;           // design px, 0 = leave the view's size alone
		public int textColor = Color.WHITE;
		public boolean hasTextColor = false;
		public int gravity = Gravity.CENTER;
		public boolean bold = false;

		public FancyTextAttributes() {
		}

		public FancyTextAttributes(FancyTextAttributes other) {
			textSize = other.textSize;
			textColor = other.textColor;
			hasTextColor = other.hasTextColor;
			gravity = other.gravity;
			bold = other.bold;
		}
	}

	/**
	 * A rectangle in design pixels plus its text style; the name is kept as written, while the map
	 * key is lowercased.
	 */
	private static class Layer {
		String name;
		float x, y, w, h;
		FancyTextAttributes text = new FancyTextAttributes();
	}

	private static class Design {
		String orientation = "a";
		String device = null;
		float width, height;
		Map<String, Layer> layers = new HashMap<String, Layer>();
	}

	/**
	 * In file order; the order decides ties in chooseDesign.
	 */
	private final List<Design> designs = new ArrayList<Design>();
	private Design current;

	private boolean aspectScaling = true;
	/**
	 * Zero until updateScreenDimensions is called, in which case computeScale uses scale 1 and no
	 * offset.
	 */
	private int screenWidth, screenHeight;
	private boolean isPortrait = true;
	private float scaleX = 1f, scaleY = 1f, offsetX = 0f, offsetY = 0f;
	private int rootX = 0, rootY = 0;

	public SFLXmlLayout() {
	}

	/** Reads the design file with the given res/xml id. */
	public void readXMLLayout(int xmlResId) {
		// Reading again replaces every design from an earlier read.
		designs.clear();
		current = null;
		if (xmlResId == 0) {
			Log.e(TAG, "readXMLLayout(): no layout resource");
			return;
		}
		XmlResourceParser parser = null;
		try {
			parser = SFLApp.getContext().getResources().getXml(xmlResId);
			Design design = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					// A design without an orientation keeps the default "a", which suits either
					// orientation at a lower score; a missing width and height default to 750 by
					// 1334.
					if ("design".equals(tag)) {
						design = new Design();
						String orientation = parser.getAttributeValue(null, "orientation");
						if (orientation != null) design.orientation = orientation.toLowerCase(Locale.US);
						design.device = parser.getAttributeValue(null, "device");
						design.width = parseFloat(parser.getAttributeValue(null, "width"), 750);
						design.height = parseFloat(parser.getAttributeValue(null, "height"), 1334);
						designs.add(design);
					} else if ("layer".equals(tag) && design != null) {
						Layer layer = readLayer(parser);
						if (layer.name != null) {
							// Keys are lowercased with Locale.US, so lookups do not depend on the
							// device's locale; a later layer of the same name replaces an earlier
							// one.
							design.layers.put(layer.name.toLowerCase(Locale.US), layer);
						}
					}
				} else if (event == XmlPullParser.END_TAG && "design".equals(parser.getName())) {
					design = null;
				}
				event = parser.next();
			}
		} catch (Throwable t) {
			Log.e(TAG, "readXMLLayout() failed", t);
		} finally {
			if (parser != null) parser.close();
		}
		chooseDesign();
	}

	private Layer readLayer(XmlResourceParser parser) {
		Layer layer = new Layer();
		layer.name = parser.getAttributeValue(null, "name");
		layer.x = parseFloat(parser.getAttributeValue(null, "x"), 0);
		layer.y = parseFloat(parser.getAttributeValue(null, "y"), 0);
		layer.w = parseFloat(parser.getAttributeValue(null, "w"), 0);
		layer.h = parseFloat(parser.getAttributeValue(null, "h"), 0);
		FancyTextAttributes text = layer.text;
		text.textSize = parseFloat(parser.getAttributeValue(null, "size"), 0);
		String color = parser.getAttributeValue(null, "color");
		if (color != null) {
			try {
				// A bad value leaves white with hasTextColor false, so the view keeps its own
				// colour.
				text.textColor = Color.parseColor(color);
				text.hasTextColor = true;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Bad color " + color + " in layer " + layer.name);
			}
		}
		String align = parser.getAttributeValue(null, "align");
		if ("left".equalsIgnoreCase(align)) {
			text.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		} else if ("right".equalsIgnoreCase(align)) {
			text.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		} else {
			// A missing or unknown align centres the text both ways.
			text.gravity = Gravity.CENTER;
		}
		text.bold = "true".equalsIgnoreCase(parser.getAttributeValue(null, "bold"));
		return layer;
	}

	private static float parseFloat(String value, float defValue) {
		// Missing or malformed numbers fall back to the default instead of failing the read.
		if (value == null) return defValue;
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/** Stretch x and y separately to the screen instead of keeping the design's aspect. */
	public void turnAllAspectScalingOff() {
		aspectScaling = false;
		computeScale();
	}

	/** Sets the screen size the design is fitted to; also selects the portrait or landscape design. */
	public void updateScreenDimensions(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// A square screen counts as portrait.
		isPortrait = width <= height;
		chooseDesign();
	}

	private void chooseDesign() {
		Design best = null;
		int bestScore = -1;
		String wantOrientation = isPortrait ? "p" : "l";
		// The score is orientation (exact 2, any 1, other -10) times 4, plus device (unspecified
		// 1, matching 2, other 0). An exact-orientation design for the other device scores 8 and
		// beats an any-orientation design for this device (4 + 2 = 6). A wrong orientation scores
		// -40 or less, so it wins only when nothing else exists. Ties keep the earlier design.
		String wantDevice = SFLFancyPants.isDeviceTablet() ? "tab" : "pho";
		for (Design design : designs) {
			int score = 0;
			if (design.orientation.equals(wantOrientation)) score += 2;
			else if (design.orientation.equals("a")) score += 1;
			else score -= 10;
			score *= 4;
			if (design.device == null) score += 1;
			else if (design.device.equalsIgnoreCase(wantDevice)) score += 2;
			if (best == null || score > bestScore) {
				best = design;
				bestScore = score;
			}
		}
		current = best;
		computeScale();
	}

	private void computeScale() {
		// Any unknown size leaves the identity mapping, so results are raw design pixels.
		if (current == null || current.width <= 0 || current.height <= 0 || screenWidth <= 0 || screenHeight <= 0) {
			scaleX = scaleY = 1f;
			offsetX = offsetY = 0f;
			return;
		}
		float sx = screenWidth / current.width;
		float sy = screenHeight / current.height;
		if (aspectScaling) {
			// A uniform scale from the tighter axis, with the spare space split equally; e.g. a
			// 750x1334 design on a 1500x1334 screen gets s = min(2, 1) = 1, offsetX = (1500 - 750)
			// / 2 = 375 and offsetY = 0.
			float s = Math.min(sx, sy);
			scaleX = scaleY = s;
			offsetX = (screenWidth - current.width * s) / 2f;
			offsetY = (screenHeight - current.height * s) / 2f;
		} else {
			// Separate scales fill the screen exactly and may stretch the design.
			scaleX = sx;
			scaleY = sy;
			offsetX = offsetY = 0f;
		}
	}

	/** Later results are given relative to this screen point (for views inside a container). */
	public void setRootOrigin(int x, int y) {
		rootX = x;
		rootY = y;
	}

	/** Uses the view's AbsoluteLayout position as the origin. */
	public void setRootOrigin(View view) {
		setRootOrigin(Shared.getAbsParamX(view), Shared.getAbsParamY(view));
	}

	private Layer getLayer(String name) {
		// A null layer tells callers to use defaults; getRect turns it into an empty Rect.
		if (current == null || name == null) {
			Log.e(TAG, "No design loaded, layer " + name);
			return null;
		}
		Layer layer = current.layers.get(name.toLowerCase(Locale.US));
		if (layer == null) {
			Log.e(TAG, "Layer not found: " + name);
		}
		return layer;
	}

	/** The layer's rectangle on screen, relative to the root origin; a new Rect each call. */
	public Rect getRect(String layerName) {
		Layer layer = getLayer(layerName);
		if (layer == null) {
			return new Rect(0, 0, 0, 0);
		}
		// Each edge is rounded separately, so adjacent layers share an edge with no gap; e.g. x =
		// 40 and w = 670 with s = 1, offsetX = 375 and root origin 0 give left 415 and right 1085.
		int left = Math.round(offsetX + layer.x * scaleX) - rootX;
		int top = Math.round(offsetY + layer.y * scaleY) - rootY;
		int right = Math.round(offsetX + (layer.x + layer.w) * scaleX) - rootX;
		int bottom = Math.round(offsetY + (layer.y + layer.h) * scaleY) - rootY;
		return new Rect(left, top, right, bottom);
	}

	/** Position and size only. */
	public void setViewParams(View view, String layerName) {
		setViewParams(view, layerName, false);
	}

	/** Position and size; with setBackground the layer's image also becomes the view's background. */
	public void setViewParams(View view, String layerName, boolean setBackground) {
		Rect rect = getRect(layerName);
		// Position comes through AbsoluteLayout params, relative to the root origin.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left, rect.top));
		if (setBackground) {
			Drawable drawable = SFLFancyPants.getDrawable(layerName, isPortrait, rect.width(), rect.height());
			view.setBackgroundDrawable(drawable);
		}
	}

	/** Position and size, and the layer's image as the view's image. */
	public void setImageViewParams(ImageView view, String layerName) {
		setViewParams(view, layerName);
		view.setImageDrawable(SFLFancyPants.getDrawable(layerName, isPortrait, view));
	}

	public void setTextViewParams(TextView view, String layerName) {
		setTextViewParams(view, layerName, false, true);
	}

	/** As setTextViewParams(view, layer), shrinking the text to fit the width when shrinkToFit. */
	public void setTextViewParams(TextView view, String layerName, boolean shrinkToFit) {
		setTextViewParams(view, layerName, shrinkToFit, true);
	}

	/**
	 * Position, size and text style of the layer. shrinkToFit makes a single-line text smaller until
	 * it fits the width; applyGravity sets the layer's alignment as the view's gravity.
	 */
	public void setTextViewParams(TextView view, String layerName, boolean shrinkToFit, boolean applyGravity) {
		setViewParams(view, layerName);
		Layer layer = getLayer(layerName);
		if (layer == null) {
			return;
		}
		applyTextAttributes(view, layer.text, applyGravity);
		if (shrinkToFit) {
			// Uses the width just set from the layer, less padding, and only for single-line
			// views; the text shrinks from its current scaled size.
			int width = view.getLayoutParams().width - view.getPaddingLeft() - view.getPaddingRight();
			if (width > 0 && view.getMaxLines() == 1) {
				Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_PX, view.getTextSize(), width, view);
			}
		}
	}

	/** Text style of the layer only; position is left alone. */
	public void setTextAttributes(TextView view, String layerName) {
		Layer layer = getLayer(layerName);
		if (layer != null) {
			applyTextAttributes(view, layer.text, true);
		}
	}

	public void setTextAttributes(TextView view, FancyTextAttributes attributes) {
		if (attributes != null) {
			applyTextAttributes(view, attributes, true);
		}
	}

	/** A copy of the layer's text style (default style if there is no such layer). */
	public FancyTextAttributes getTextAttributes(String layerName) {
		Layer layer = getLayer(layerName);
		return layer == null ? new FancyTextAttributes() : new FancyTextAttributes(layer.text);
	}

	private void applyTextAttributes(TextView view, FancyTextAttributes attributes, boolean applyGravity) {
		if (attributes.textSize > 0) {
			// Text scales by the smaller factor, so a stretched layout never enlarges text beyond
			// either axis; e.g. size 48 at scale 1.5 gives 72 px.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.textSize * Math.min(scaleX, scaleY));
		}
		if (attributes.hasTextColor) {
			view.setTextColor(attributes.textColor);
		}
		// Typeface, font padding and padding are always reset, so a reused view keeps no earlier
		// style, and without font padding the text fits the layer height tightly.
		view.setTypeface(attributes.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		view.setIncludeFontPadding(false);
		view.setPadding(0, 0, 0, 0);
		if (applyGravity) {
			view.setGravity(attributes.gravity);
		}
	}

	/**
	 * A button: placed at the container layer, its background the image layer's (with pressed
	 * state), its label styled by the text layer.
	 */
	public void setButtonParams(TextView button, String containerLayerName, String imageLayerName, String textLayerName) {
		setViewParams(button, containerLayerName);
		button.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(button, imageLayerName, isPortrait, true));
		// Both the TextView minimums and the View minimums are cleared; otherwise the button's
		// defaults could keep it larger than a small layer.
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setMinimumWidth(0);
		button.setMinimumHeight(0);
		Layer text = getLayer(textLayerName);
		if (text != null) {
			applyTextAttributes(button, text.text, true);
			int width = button.getLayoutParams().width;
			if (width > 0) {
				// The label shrinks to fit 90 percent of the button width, e.g. 180 px of a 200 px
				// button.
				Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_PX, button.getTextSize(), width * 0.9f, button);
			}
		}
	}
}

/*
 * Turns a ListPreference into a dialog of rows, each with a sample card image, the entry text and
 * a radio button, where one tap both picks and saves the value. onPrepareDialogBuilder finds the
 * index of the current value and hands the adapter to the builder. A tap stores the new index,
 * marks the dialog as closed with OK and dismisses it, and onDialogClosed then saves the entry
 * value at that index. The tap listener, onDialogClosed and the adapter's radio buttons all share
 * clickedIndex, and the sample images are looked up by drawable name at the current card width.
 */
package com.cyreno.freecell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * The card face chooser of the settings ("cfPref"): a ListPreference whose dialog shows, beside
 * each entry, a sample card (the Ace of Hearts) drawn with that card face, at the size the game
 * uses (see Card.getCardName()). Entry values are the card face names stored as "cfValue", e.g.
 * "STD_BOLD"; values starting with "CLASSIC" are the classic faces.
 */
public class ImageListPreference extends ListPreference {

	// width of the sample card in dp; its height keeps the card proportions
	private static final int SAMPLE_WIDTH_DP = 36;
	/**
	 * Height-to-width ratio of the sample card; at density 2 the image slot is 72 px wide and
	 * round(72 * 1.4) = 101 px tall.
	 */
	private static final float CARD_ASPECT = 1.4f;

	/**
	 * Index of the chosen entry, shared by the tap listener, onDialogClosed and the adapter's
	 * radio buttons; -1 means none, which is also what findIndexOfValue gives when the stored
	 * value is not among entryValues.
	 */
	private int clickedIndex = -1;

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final CharSequence[] entries = getEntries();
		final CharSequence[] entryValues = getEntryValues();
		// The adapter and onDialogClosed both index the two arrays by the same position, so
		// unequal lengths would read past the shorter one.
		if (entries == null || entryValues == null || entries.length != entryValues.length) {
			throw new IllegalStateException("ImageListPreference needs entries and entryValues of the same length.");
		}

		// Set again each time the dialog opens, so a choice from an earlier dialog does not carry
		// over; -1 leaves no row checked.
		clickedIndex = findIndexOfValue(getValue());

		builder.setSingleChoiceItems(new ImageListAdapter(entries, entryValues), clickedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clickedIndex = which;
				// Choosing an entry closes the dialog as OK, as a ListPreference does.
				ImageListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				// Calling onClick with BUTTON_POSITIVE records an OK close, so this dismiss leads
				// DialogPreference to call onDialogClosed(true).
				dialog.dismiss();
			}
		});
		// no OK button: a choice closes the dialog
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own handling reads its private choice, which this dialog does not set.
		CharSequence[] entryValues = getEntryValues();
		// Only an OK close with an index inside entryValues saves anything; any other way of
		// closing keeps the old value.
		if (positiveResult && clickedIndex >= 0 && entryValues != null && clickedIndex < entryValues.length) {
			String value = entryValues[clickedIndex].toString();
			// callChangeListener lets the preference's change listener reject the value before it
			// is stored.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	/**
	 * The drawable name of the sample card of a card face, chosen as Card.getCardName() does for
	 * the Ace of Hearts at the current card width.
	 */
	private static String getSampleCardName(String cardFace) {
		// A null face counts as not classic and gets the standard names.
		boolean classic = cardFace != null && cardFace.startsWith("CLASSIC");
		// Widths of 104 and up pick the largest images, 65 to 103 the middle ones and below 65 the
		// smallest; for example, a width of 80 gives "m1h" for a standard face and "mc1h" for a
		// classic one.
		int w = FreeCell.cardFacePortrait;
		if (classic)
			return (w >= 104) ? "xh1" : "mc1h";
		if (w >= 104)
			return "lsh1";
		if (w >= 65)
			return "m1h";
		return "l1h";
	}

	private Drawable getSampleCard(String cardFace) {
		Context context = getContext();
		// getIdentifier returns 0 when no drawable has that name, and the row then shows no image
		// instead of failing.
		int id = context.getResources().getIdentifier("drawable/" + getSampleCardName(cardFace), null, context.getPackageName());
		if (id == 0)
			return null;
		try {
			return context.getResources().getDrawable(id);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Builds every row anew on each getView call, ignoring convertView, so a row's radio button
	 * always reflects clickedIndex at the moment it is drawn.
	 */
	private class ImageListAdapter extends BaseAdapter {

		private final CharSequence[] entries;
		private final CharSequence[] entryValues;

		ImageListAdapter(CharSequence[] entries, CharSequence[] entryValues) {
			this.entries = entries;
			this.entryValues = entryValues;
		}

		public int getCount() {
			return entries.length;
		}

		public Object getItem(int position) {
			return entries[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			float density = context.getResources().getDisplayMetrics().density;
			// Padding and image size are given in dp and turned into pixels with the screen
			// density; at density 2, pad is 16 px and the image 72 px wide.
			int pad = Math.round(8 * density);
			int imageW = Math.round(SAMPLE_WIDTH_DP * density);

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad / 2, pad, pad / 2);

			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageDrawable(getSampleCard(entryValues[position].toString()));
			row.addView(image, new LinearLayout.LayoutParams(imageW, Math.round(imageW * CARD_ASPECT)));

			TextView text = new TextView(context);
			text.setText(entries[position]);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			text.setPadding(pad, 0, pad, 0);
			// Zero width with weight 1 lets the text take all the room left between the image and
			// the radio button.
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

			RadioButton radio = new RadioButton(context);
			radio.setChecked(position == clickedIndex);
			// The row takes the tap, not the button.
			radio.setClickable(false);
			radio.setFocusable(false);
			row.addView(radio, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			return row;
		}
	}
}

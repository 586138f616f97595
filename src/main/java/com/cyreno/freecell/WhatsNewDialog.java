/*
 * Shows a full-screen-style, non-cancelable dialog describing new features, inflated from the
 * whatsnew layout. The constructor and any later caller run onSizeChanged(), which re-finds the
 * views and sizes the container to a fraction of the given screen size. It also loads the three
 * feature images downsampled through decodeSampledBitmapFromResource and calculateInSampleSize,
 * and sets text sizes and a shadow. Closing, including after a layout failure, goes through
 * MWView.dismissWhatsNew().
 */
package com.cyreno.freecell;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;

public class WhatsNewDialog extends Dialog
{
    private LinearLayout innerLayout;
    private RelativeLayout layout;
    private TextView whatsNewText;
    private TextView whatsNewRevampText;
    private TextView whatsNewGraphicsText;
    private TextView whatsNewGoalsText;
    private ScrollView scrollView;
    private TextView whatsNewScrollText;
    private Button doneButton;

    private Context ctx;
    private boolean openedFromSettings;

    /**
     * Lets the caller tell whether the dialog was opened from settings.
     */
    public boolean openedFromSettings() { return openedFromSettings; }

    public WhatsNewDialog(Context _ctx, int _width, int _height, boolean _openedFromSettings)
    {
        super(_ctx, R.style.ThemeCustomDialog);

        openedFromSettings = _openedFromSettings;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // setup dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whatsnew);

        ctx = _ctx;
        // ctx must be set before this call because loadSingleImage reads resources through it.
        onSizeChanged(_width, _height);
    }


    @Override
    public void onBackPressed()
    {
        // Because the dialog is set non-cancelable, the base call does not cancel it, so closing
        // is left to MWView.dismissWhatsNew.
        super.onBackPressed();
        MWView.dismissWhatsNew();
    }


    @Override
    public void show()
    {
        super.show();
    }


    public void onSizeChanged(int w, int h)
    {
        try {
            scrollView = (ScrollView)findViewById(R.id.ScrollViewWhatsNew);
            innerLayout = (LinearLayout)findViewById(R.id.whatsNewInnerLayout);
            layout = (RelativeLayout)findViewById(R.id.WhatsNewRelativeLayout);

            whatsNewText = (TextView)findViewById(R.id.whatsNewText);
            whatsNewRevampText = (TextView)findViewById(R.id.whatsNewRevampText);
            whatsNewGraphicsText = (TextView)findViewById(R.id.whatsNewGraphicsText);
            whatsNewGoalsText = (TextView)findViewById(R.id.whatsNewGoalsText);

            ImageView whatsNewRevampImage = (ImageView)findViewById(R.id.whatsNewRevampImage);
            ImageView whatsNewGraphicsImage = (ImageView)findViewById(R.id.whatsNewGraphicsImage);
            ImageView whatsNewGoalsImage = (ImageView)findViewById(R.id.whatsNewGoalsImage);

            whatsNewScrollText = (TextView)findViewById(R.id.whatsNewScroll);
            doneButton = (Button)findViewById(R.id.whatsNewDoneButton);

            // smaller dialog on screens larger than 7"
            final double alertScaleFactor;

            if(FreeCell.calculateScreenDiagonal() > 7.0) {
                alertScaleFactor = 0.7;

                // bottom margin for the done button, scaled to the screen height
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)doneButton.getLayoutParams();
                // Scales a 15px margin from a 1280px-high reference and rounds it; for example h =
                // 2560 gives 30.
                layoutParams.bottomMargin = (int) (15 * (h / 1280.0) + 0.5);

                doneButton.setLayoutParams(layoutParams);
            }
            else {
                alertScaleFactor = 0.85;
            }

            // With the 0.85 factor, w = 1080 gives a container width of 918.
            int newWidth = (int)(w * alertScaleFactor);
            int newHeight = (int)(h * alertScaleFactor);

            layout.getLayoutParams().height = newHeight;
            layout.getLayoutParams().width = newWidth;
            layout.requestLayout();

            // load images
            int maxSize = Math.min((int)Shared.convertDpToPixel(250.0f), newWidth);
            loadSingleImage(whatsNewRevampImage, R.drawable.whatsnew_revamp, maxSize, maxSize);
            loadSingleImage(whatsNewGraphicsImage, R.drawable.whatsnew_graphics, maxSize, maxSize);
            loadSingleImage(whatsNewGoalsImage, R.drawable.whatsnew_goals, maxSize, maxSize);

            // Leaves 1.5 button-heights below the scroll view so the done button is not covered.
            int scrollTextBuffer = (int)(doneButton.getLayoutParams().height * 1.5);

            float labelSize = MWView.labelTextSize();
            float size = 1.25f * labelSize;

            // The title is sized in dip while the body texts use sp, so only the body follows the
            // user's font scale.
            whatsNewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.75f * labelSize);
            whatsNewRevampText.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSize);
            whatsNewGraphicsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSize);
            whatsNewGoalsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSize);

            // Shadow radius and offset are given in dp and converted to pixels with the screen
            // density.
            float scale = (float)FreeCell.calculateDensity();
            float radius = 1.25f * scale;
            float dx = 1.5f * scale;
            float dy = 1.5f * scale;
            int color = Color.argb(170, 0, 0, 0);
            whatsNewText.setShadowLayer(radius, dx, dy, color);//  drop shadow

            scrollView.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight - scrollTextBuffer));
            final Handler handler = new Handler();
            // Posted so it runs after the new layout params have been measured. Reading heights
            // immediately could still return the old or zero sizes. The scroll hint stays visible
            // only when the content is taller than the scroll view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    whatsNewScrollText.setVisibility(scrollView.getHeight() >= innerLayout.getHeight() ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }
        catch(Throwable t) {
            // Any failure while laying out dismisses the dialog instead of showing a broken one.
            MWView.dismissWhatsNew();
        }
    }


    private void loadSingleImage(ImageView image, int drawableId, int maxW, int maxH)
    {
        try {
            image.setImageBitmap(decodeSampledBitmapFromResource(ctx.getResources(), drawableId, maxW, maxH));
        }
        catch(Throwable t) {
            // show a grey box if the image can't be loaded
            image.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        }
    }

    /**
     * Returns a power of two no larger than needed. For a 2000x1500 image and a 500x500 request,
     * the halves are 1000x750; 1000/1 > 500 and 750/1 > 500 gives 2, then 1000/2 = 500 is not >
     * 500, so 2 is returned and the image decodes at 1000x750. Images already within bounds give
     * 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        // first decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In this pass the decoder only fills outWidth/outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // inJustDecodeBounds must be reset first, otherwise this call would also return no bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    }
}

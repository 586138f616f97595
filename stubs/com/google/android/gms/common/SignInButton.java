// Stand-in for SignInButton of Google Play services' play-services-base (not rebuilt): a plain
// clickable "Sign in" button; what a click does is up to the OnClickListener the app sets.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SignInButton extends FrameLayout {

    /**
     * Only this constructor exists, so unlike the real button it can't be inflated from layout
     * XML.
     */
    public SignInButton(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(Color.rgb(66, 133, 244));
        TextView label = new TextView(context);
        label.setText("Sign in");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}

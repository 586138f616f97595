/*
 * Builds and drives the Google Play games screen of the FreeCell activity. The constructor sets
 * the layout and scales text, icons and button sizes from the screen's short side. It then picks
 * one of three states: services unavailable, signed in, or not signed in. The setup methods switch
 * between those states by showing and hiding buttons, and the public callbacks (sign-in and
 * sign-out results, activity return, support checks) call back into them. Two flags are shared
 * across these paths: showingUnavailable records which state is on screen, and waitingForActivity
 * blocks a second Play launch until onGooglePlayActivityReturn clears it.
 */
package com.cyreno.freecell;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;

public class Gaming {
	
	private FreeCell main;
	/**
	 * True only while the unavailable message is shown; checkForSupport compares it with current
	 * availability so the screen is redrawn only when availability flips.
	 */
	private boolean showingUnavailable;
	/**
	 * Set when a sign-in or Play activity is launched, and cleared by the setup methods or by
	 * onGooglePlayActivityReturn; click handlers refuse further launches while it is true.
	 */
	private boolean waitingForActivity;
	public boolean isWaitingForActivity(){return waitingForActivity;}

	/**
	 * Pixels per dp, computed as densityDpi / 160; setDensity must run before any convertToDp or
	 * convertToPixel call.
	 */
	private float density;

	/**
	 * Created on the first not-signed-in setup and reused afterwards, so it stays null until then.
	 */
	private SignInButton signInButton;
	
	private boolean sounds;						// do we play sounds?
	
	// displayable items
	private FrameLayout gamingBanner;
	private RelativeLayout leaderboardsButton;
	private RelativeLayout achievementsButton;
	private RelativeLayout userButton;
	private TextView googleStatusText;			// status message
	private LinearLayout googleMidButtonsLayout;
	private TextView googleUserText;
	
	// sized
	private int buttonWidthPixels;
	private int buttonHeightPixels;

	public Gaming(FreeCell activity) {
		try {
			main = activity;
			// The layout must be set before the findViewById lookups below, which otherwise find
			// nothing.
			main.setContentView(R.layout.gaming);
			
			main.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 1);
			
	       	sounds = true;
	       	if (FreeCell.settings != null) sounds = FreeCell.settings.getBoolean("Sounds", true);
			
	        setDensity();
			
			// m is the shorter screen side in pixels, and all sizing below derives from it, so
			// portrait and landscape get the same sizes.
			int w = FreeCell.calculateWidth();
			int h = FreeCell.calculateHeight();
			int m = w;
			if (h < m) m = h;			
			
			float mDP = convertToDp(m);

			// Text grows only on large screens. Example: m = 600 dp gives s = 280, a banner size
			// of 30 + 8 = 38 and a label size of 22 + 3 = 25, with fractions truncated.
			if (mDP > 550) {
				int s = (int) (mDP - 320);
				int bannerTextSize = 30 + ((int) (s * .031f));
				int labelTextSize = 22 + ((int) (s * .012f));
				
			    // Banner
				((TextView) main.findViewById(R.id.gamingBannerText)).setTextSize(bannerTextSize);
			    ((TextView) main.findViewById(R.id.googleStatusText)).setTextSize(labelTextSize);
			    ((TextView) main.findViewById(R.id.leaderboardsText)).setTextSize(labelTextSize);
			    ((TextView) main.findViewById(R.id.achievementsText)).setTextSize(labelTextSize);
			    ((TextView) main.findViewById(R.id.userButtonText)).setTextSize(20);
			}
			
			gamingBanner = (FrameLayout) main.findViewById(R.id.gamingBanner);
			ImageView gamingBannerIcon = (ImageView) main.findViewById(R.id.gamingBannerIcon);
			leaderboardsButton = (RelativeLayout) main.findViewById(R.id.gamingLeaderboardsLayout);
			achievementsButton = (RelativeLayout) main.findViewById(R.id.gamingAchievementsLayout);
			userButton = (RelativeLayout) main.findViewById(R.id.googleUserLayout);
			googleStatusText = (TextView) main.findViewById(R.id.googleStatusText);
			googleMidButtonsLayout = (LinearLayout) main.findViewById(R.id.googleMidButtonsLayout);
			googleUserText = (TextView) main.findViewById(R.id.userButtonText);
			
	        leaderboardsButton.setSoundEffectsEnabled(sounds);
	        achievementsButton.setSoundEffectsEnabled(sounds);
	        userButton.setSoundEffectsEnabled(sounds);
	        
	        Button doneButton = (Button) main.findViewById(R.id.googleDone);
	        doneButton.setSoundEffectsEnabled(sounds);

			// Short sides above 400 dp get proportional button gaps and a stretched status text;
			// smaller screens get fixed 8 dp gaps.
			boolean largerSize = mDP > 400;

			// scale items
			((TextView) main.findViewById(R.id.gamingBannerText)).setShadowLayer(1 * density, 1 * density, 1 * density, 0xFFFFFFFF);

			// Width is capped at 550 dp, less 20 dp on each side. A 540 dp short side gives 500
			// dp, which is 1000 px at density 2.
			float buttonWidthDp = Math.min(mDP, 550) - 40;  // reduce 20 from each side

			buttonWidthPixels = convertToPixel(buttonWidthDp);
			
			int maxHeightPixels = convertToPixel(70);
			int shortSideHeightPixels = (int) (m * 0.135f);
			// Height is 13.5% of the short side, capped at 70 dp and floored at 45 dp. At density
			// 2 with m = 1080 px: cap 140, share 145, floor 90, giving 140 px.
			int useSize = Math.min(maxHeightPixels, shortSideHeightPixels);
			
			int min = convertToPixel(45);

			buttonHeightPixels = Math.max(min, useSize);

			String postFix;

			// The icon set is chosen by pixel height: up to 52, up to 82, up to 116, or above. The
			// 140 px from the example picks the "146" icons.
			if (buttonHeightPixels <= 52) {
				postFix = "52";
			} else if (buttonHeightPixels <= 82) {
				postFix = "82";
			} else if (buttonHeightPixels <= 116) {
				postFix = "116";
			} else {
				postFix = "146";
			}
									
			
			// Icons are resolved by name at run time, so a name with no matching drawable yields
			// id 0.
			gamingBannerIcon.setImageResource(getDrawableFromString("googleplaycontollericon_" + postFix));
			((ImageView) main.findViewById(R.id.leaderboardsButtonIcon)).setImageResource(getDrawableFromString("googleplayleaderboardicon_" + postFix));
			((ImageView) main.findViewById(R.id.achievementsButtonIcon)).setImageResource(getDrawableFromString("googleplayachievementicon_" + postFix));
			((ImageView) main.findViewById(R.id.userButtonIcon)).setImageResource(getDrawableFromString("googleplaygplusicon_" + postFix));

			// The gap between stacked buttons is 40% of button height on larger screens (140 px
			// gives 56); otherwise it is a fixed 8 dp.
			int bm = (int) (buttonHeightPixels * 0.4);

			if (!largerSize) bm = convertToPixel(8);
			
			changeLayoutParams(gamingBanner, ViewGroup.LayoutParams.FILL_PARENT, (int) (buttonHeightPixels * 1.3), -1, -1, -1, -1);	
			changeLayoutParams(gamingBannerIcon, ViewGroup.LayoutParams.FILL_PARENT, buttonHeightPixels, -1, -1, -1, -1);	
			changeLayoutParams(leaderboardsButton, buttonWidthPixels, buttonHeightPixels, -1, -1, -1, -1);
			changeLayoutParams(achievementsButton, buttonWidthPixels, buttonHeightPixels, bm, -1, -1, -1);
			changeLayoutParams(userButton, (int) (buttonWidthPixels * .65), buttonHeightPixels, -1, bm, -1, -1);	
			
			if (largerSize) changeLayoutParams(googleStatusText, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, bm, -1, -1, -1);
						
			// A missing services object is handled the same as services being unavailable.
			if (FreeCell.playServices == null || !FreeCell.playServices.isAvailable()){
				setupNoGooglePlayInstalled();				
			} else if (FreeCell.playServices.isConnected()){
				setupSignedIn();
			} else {
				setupNotSignedIn(false);
			}	
			
			waitingForActivity = false;
						
			LinearLayout backLayout = (LinearLayout) main.findViewById(R.id.googlePlayLayout);
			backLayout.setBackgroundDrawable(main.getResources().getDrawable(R.drawable.greenfelt));
			
		} catch (Throwable ex) {
			// Any failure while building the screen calls gamingDone(false), provided an app
			// instance exists; the exception itself is not reported.
			if (FreeCell.appInstance != null) FreeCell.appInstance.gamingDone(false);
		}
	}
	
	/**
	 * Looks up a drawable id by resource name in this app's package, returning 0 when no such
	 * drawable exists.
	 */
	private int getDrawableFromString(String item){
		return main.getResources().getIdentifier(item, "drawable", main.getPackageName());
	}

	/**
	 * Rebuilds the screen only when availability changes. Unavailable to available picks the
	 * signed-in or not-signed-in state from the connection; available to unavailable shows the
	 * missing message. With no services object, nothing changes.
	 */
	public void checkForSupport(){
		if (FreeCell.playServices != null){
			
			// is it going from not available to available?
			
			boolean isAvailable = FreeCell.playServices.isAvailable();
											
			if (isAvailable && showingUnavailable){
				if (FreeCell.playServices.isConnected()){
					setupSignedIn();
				} else {
					setupNotSignedIn(false);
				}	
			} else if (!isAvailable && !showingUnavailable){
				setupNoGooglePlayInstalled();
			}
		}

	}
	
	/**
	 * Only non-negative sizes and margins are written; a negative argument leaves that value as it
	 * is. The view's layout params must be margin params or the cast throws. They are set back on
	 * the view so the change takes effect.
	 */
	private void changeLayoutParams(View view, int w, int h, int top, int bot, int left, int right){
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		if (w >= 0) lp.width = w;
		if (h >= 0) lp.height = h;
		if (top >= 0) lp.topMargin = top;
		if (bot >= 0) lp.bottomMargin = bot;
		if (left >= 0) lp.leftMargin = left;
		if (right >= 0) lp.rightMargin = right;
		
		view.setLayoutParams(lp);
	}
	
	/**
	 * tryFailed only selects the status text: the login-failed message when true, the sign-in
	 * prompt when false. Every caller except onSignInFinished passes false.
	 */
	private void setupNotSignedIn(boolean tryFailed){				
		try {
			showingUnavailable = false;
			waitingForActivity = false;
			
			if (signInButton == null){
				// Inserted at index 0 of the mid layout with a 90 dp top margin and the same size
				// as the other buttons.
				signInButton = new SignInButton(FreeCell.appInstance);
				signInButton.setVisibility(View.VISIBLE);
				signInButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						FreeCell.setProcessKillTempTimeoutFactor(3);
				        if (FreeCell.playServices != null) FreeCell.playServices.signIn();
						// The button stays disabled until a later setup re-enables it, so a second
						// tap cannot start another sign-in.
						signInButton.setEnabled(false);
						waitingForActivity = true;
					}
					
		        });
				
				signInButton.setSoundEffectsEnabled(FreeCell.settings.getBoolean("Sounds", true));
				googleMidButtonsLayout.addView(signInButton, 0);
				changeLayoutParams(signInButton, buttonWidthPixels, buttonHeightPixels, convertToPixel(90), -1, -1, -1);
			} else {
				signInButton.setVisibility(View.VISIBLE);
				signInButton.setEnabled(true);
			}

			// The Play buttons need a connection, so they are hidden; the mid layout stays visible
			// to hold the sign-in button.
			leaderboardsButton.setVisibility(View.GONE);
			achievementsButton.setVisibility(View.GONE);
			userButton.setVisibility(View.GONE);
			googleMidButtonsLayout.setVisibility(View.VISIBLE);
			googleStatusText.setVisibility(View.VISIBLE);
			
			if (tryFailed){
				googleStatusText.setText(main.getString(R.string.googleplayloginfailed));
			} else {
				googleStatusText.setText(main.getString(R.string.googleplaysigninmessage));
			}
						
		} catch (Throwable ex){
		}
	}
		
	/**
	 * Shows the three Play buttons and re-attaches their click listeners on every call. Each
	 * listener re-checks the connection, because it can drop after this state was set up.
	 */
	private void setupSignedIn(){
		// signed in
		try {
			showingUnavailable = false;
			
			if (signInButton != null) signInButton.setVisibility(View.GONE);
			googleStatusText.setVisibility(View.GONE);
			
			leaderboardsButton.setVisibility(View.VISIBLE);
			achievementsButton.setVisibility(View.VISIBLE);
			userButton.setVisibility(View.VISIBLE);
			googleMidButtonsLayout.setVisibility(View.VISIBLE);

			leaderboardsButton.setEnabled(true);
			achievementsButton.setEnabled(true);
			userButton.setEnabled(true);
			waitingForActivity = false;
		} catch (Throwable ex){
		}
		
		try {
			// Falls back to a generic user label when the player or its name cannot be read.
			googleUserText.setText(FreeCell.playServices.getPlayer().getDisplayName());
		} catch (Throwable ex) {
			googleUserText.setText(main.getString(R.string.googleplayuser));
		}		
			
		// Leaderboards
		leaderboardsButton.setOnClickListener(new View.OnClickListener() {						

			public void onClick(View view) {					
				// If the connection was lost, the screen switches to the sign-in state instead of
				// launching.
				if (FreeCell.playServices == null || !FreeCell.playServices.isConnected()){
					setupNotSignedIn(false);
				} else if (!waitingForActivity){
					FreeCell.setProcessKillTempTimeoutFactor(3);
					FreeCell.playServices.showLeaderboards();
					leaderboardsButton.setEnabled(false);
					waitingForActivity = true;
				}
			}
			
		});
		
		// Achievements
		achievementsButton.setOnClickListener(new View.OnClickListener() {						

			public void onClick(View view) {					
				if (FreeCell.playServices == null || !FreeCell.playServices.isConnected()){
					setupNotSignedIn(false);
				} else if (!waitingForActivity){
					FreeCell.setProcessKillTempTimeoutFactor(3);
					FreeCell.playServices.showAchievements();
					achievementsButton.setEnabled(false);
					waitingForActivity = true;
				}
			}
			
		});
		
		// User Button
		userButton.setOnClickListener(new View.OnClickListener() {						

			public void onClick(View view) {					
				// Unlike the other two buttons, a lost connection here does nothing rather than
				// switching to the sign-in state.
				if (FreeCell.playServices != null && FreeCell.playServices.isConnected() && !waitingForActivity){
					FreeCell.setProcessKillTempTimeoutFactor(3);
					FreeCell.playServices.showSettings();
					userButton.setEnabled(false);
					waitingForActivity = true;
				}
			}
			
		});
		
	}
		
	/**
	 * Called when a launched Play activity returns; clears the launch guard and re-enables all
	 * three buttons, including the one disabled at launch.
	 */
	public void onGooglePlayActivityReturn(){
		try {
			waitingForActivity = false;
			leaderboardsButton.setEnabled(true);
			achievementsButton.setEnabled(true);
			userButton.setEnabled(true);
		} catch (Throwable ex) {
		}		
	}
	
	/**
	 * showingUnavailable is set before the try, so checkForSupport sees this state even if a view
	 * update fails.
	 */
	private void setupNoGooglePlayInstalled(){
		///////// support not available, just so they know
		showingUnavailable = true;
		
		try {
			if (signInButton != null) signInButton.setVisibility(View.GONE);
			googleMidButtonsLayout.setVisibility(View.GONE);
			userButton.setVisibility(View.GONE);
			googleStatusText.setVisibility(View.VISIBLE);
			googleStatusText.setText(main.getString(R.string.googleplaymissing));
			
			// try and give them a Play update link
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(FreeCell.appInstance);
			GooglePlayServicesUtil.getErrorDialog(status, FreeCell.appInstance, 0).show();
		} catch (Throwable ex) {
		}		
	}
	
	public void onSignInFinished(boolean failed, boolean wasUserInitiated, boolean wasCancelledByUser) {
		if (failed) {
			// The failure message appears only when the user started the sign-in and did not
			// cancel it. A failed automatic sign-in and a user cancel both show the plain prompt.
			setupNotSignedIn(wasUserInitiated && !wasCancelledByUser);	// don't say it failed if it wasn't initiated by the user or it was just cancelled
		} else {
			setupSignedIn();
		}		
	}
	
	public void onSignOutFinished(){
		setupNotSignedIn(false);
	}

	private float convertToDp(float pixels){
		return pixels / this.density;
	}
	
	private int convertToPixel(float dp){
		return Math.round(this.density * dp);
	}
	
	/**
	 * A 320 dpi screen gives a density of 2.0, so convertToPixel(45) returns 90.
	 */
	private void setDensity(){
		DisplayMetrics metrics = new DisplayMetrics();
		main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		this.density = densityDpi / 160f;
	}
	
}

package com.cyreno.sfl.common;

import android.util.Log;

import com.cyreno.sfl.animation.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class CrossPromo
{
	private static CrossPromo sharedInstance;
	private boolean initialized = false;
	private boolean isTrayEnabled = false;
	private boolean isCongratsEnabled = false;
	private String trayContentsString = "";
	private String congratsContentsString = "";
	private List<CrossPromoButtonData> allButtonList;

	public synchronized static CrossPromo instance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new CrossPromo();
		}
		return sharedInstance;
	}

	private CrossPromo()
	{
	}

	/**
	 * Initializes Cross Promo.
	 *
	 * @param isTrayEnabled - True if the Cross Promo tray is being shown.
	 * @param isCongratsEnabled - True if Cross Promo congrats button is enabled.
	 * @param trayContentsString - A space separated list of appNameKey values to include in the tray (in display order).
	 * @param congratsContentsString - A space separated list of appNameKey values to include on congrats.
	 * @param allButtonList - A list of all Cross Promo apps.
	 */
	public void init(boolean isTrayEnabled, boolean isCongratsEnabled, String trayContentsString, String congratsContentsString, List<CrossPromoButtonData> allButtonList) {
		// The list passed in is filtered in place, so the caller sees unsupported buttons removed.
		initialized = true;
		this.isTrayEnabled = isTrayEnabled;
		this.isCongratsEnabled = isCongratsEnabled;
		this.trayContentsString = trayContentsString;
		this.congratsContentsString = congratsContentsString;
		this.allButtonList = allButtonList;

		List<CrossPromoButtonData> buttonsToRemove = new ArrayList<>();
		for (CrossPromoButtonData buttonData : allButtonList)
		{
			if (!buttonData.isSupportedOnDevice())
			{
				buttonsToRemove.add(buttonData);
			}
		}
		allButtonList.removeAll(buttonsToRemove);

		// If we have no buttons to show in the tray, disable the tray.
		if (isTrayEnabled && getTrayButtons().isEmpty())
		{
			this.isTrayEnabled = false;
		}
	}

	public boolean isTrayEnabled()
	{
		return isTrayEnabled;
	}

	public boolean isCongratsEnabled()
	{
		return isCongratsEnabled;
	}

	public List<CrossPromoButtonData> getTrayButtons() {
		List<CrossPromoButtonData> buttonList = new ArrayList<>();
		if (initialized && isTrayEnabled())
		{
			try
			{
				// Keys stay in tray order and unknown keys are skipped. A key listed twice appears
				// twice.
				String apps[] = trayContentsString.split(" ");

				for (String app : apps)
				{
					app = app.trim();
					if (app.length() > 0)
					{
						// Add the first matching tray button to the list.
						for (CrossPromoButtonData btn : allButtonList)
						{
							if (app.equals(btn.getAppNameKey()) && btn.isTypeTray())
							{
								buttonList.add(btn);
								break;
							}
						}
					}
				}
			} catch (Throwable t) {
				Log.i("CrossPromo", "Exception", t);
			}
		}
		return buttonList;
	}

	public List<CrossPromoButtonData> getCongratsAppsList() {
		List<CrossPromoButtonData> list = new ArrayList<>();
		if (initialized && isCongratsEnabled())
		{
			try
			{
				String apps[] = congratsContentsString.split(" ");

				for (String app : apps)
				{
					app = app.trim();
					if (app.length() > 0)
					{
						// Unlike the tray, every matching congrats button is added, not only the
						// first.
						for (CrossPromoButtonData btn : allButtonList)
						{
							if (app.equals(btn.getAppNameKey()) && btn.isTypeCongrats())
							{
								list.add(btn);
							}
						}
					}
				}
			} catch (Throwable t) {
				Log.i("CrossPromo", "Exception", t);
			}
		}

		return list;
	}

	public CrossPromoButtonData getCongratsButton()
	{
		List<CrossPromoButtonData> validApps = new ArrayList<>();

		for (CrossPromoButtonData btn : getCongratsAppsList())
		{
			if (btn.shouldShowOnCongrats())
			{
				validApps.add(btn);
			}
		}

		// Returns null when nothing qualifies, for example when every congrats app is already
		// installed.
		return RandomUtil.getRandomListEntry(validApps);
	}
}

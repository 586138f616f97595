/*
 * Describes one cross-promotion entry: the app it points to, how its button looks, where it
 * appears (tray or congrats) and which devices may show it. Every setter returns this, so an entry
 * can be built in one chain after the constructor. When tapped, launch checks whether the app is
 * installed and either opens it or sends the user to its store page, logging an event on each
 * path.
 */
package com.cyreno.sfl.common;

import android.os.Build;

public class CrossPromoButtonData
{
	public enum ButtonType
	{
		TRAY,
		TRAY_FEATURED,
		CONGRATS
	}

	public enum BadgeType
	{
		NONE,
		FREE
	}

	/**
	 * Applies unless setMinSDKLevelSupported changes it. isSupportedOnDevice compares
	 * Build.VERSION.SDK_INT against this value.
	 */
	private static final int DEFAULT_MIN_SDK_LEVEL_SUPPORTED = 8;

	// Members
	private String appNameKey;
	private int appDisplayNameID;
	private String appPackageName;
	private String attributionUrlDefault;
	private String attributionUrlAmazon;
	private ButtonType buttonType;
	private MWImage buttonGraphic;
	private String buttonGraphicFancyString;
	private BadgeType badgeType;
	private int minSDKLevelSupported;
	/**
	 * The constructor sets this to true, so an entry is only hidden on Amazon Kindle devices after
	 * setAvailableOnAmazon(false).
	 */
	private boolean availableOnAmazon;

	public CrossPromoButtonData(String appNameKey, int appDisplayNameID, String appPackageName, ButtonType buttonType, MWImage buttonGraphic) {
		this.appNameKey = appNameKey;
		this.appDisplayNameID = appDisplayNameID;
		this.appPackageName = appPackageName;
		this.buttonType = buttonType;
		this.buttonGraphic = buttonGraphic;
		this.badgeType = BadgeType.NONE;
		minSDKLevelSupported = DEFAULT_MIN_SDK_LEVEL_SUPPORTED;
		availableOnAmazon = true;
	}

	public String getAppNameKey()
	{
		return appNameKey;
	}

	public int getAppDisplayNameID()
	{
		return appDisplayNameID;
	}

	public String getAppPackageName()
	{
		return appPackageName;
	}

	public ButtonType getButtonType()
	{
		return buttonType;
	}

	public MWImage getButtonGraphic()
	{
		return buttonGraphic;
	}

	public String getButtonGraphicFancyString()
	{
		return buttonGraphicFancyString;
	}

	public BadgeType getBadgeType()
	{
		return badgeType;
	}

	/**
	 * The Amazon URL is used only when the store is Amazon and that URL is non-null. Otherwise the
	 * default URL is returned, which is null if setAttributionUrlDefault was never called.
	 */
	public String getAttributionUrl() {
		return (SFLApp.isStoreAmazon() && attributionUrlAmazon != null) ? attributionUrlAmazon : attributionUrlDefault;
	}

	public int getMinSDKLevelSupported()
	{
		return minSDKLevelSupported;
	}

	public boolean isAvailableOnAmazon()
	{
		return availableOnAmazon;
	}

	public CrossPromoButtonData setAppNameKey(String appNameKey)
	{
		this.appNameKey = appNameKey;
		return this;
	}

	public CrossPromoButtonData setAppDisplayNameID(int appDisplayNameID)
	{
		this.appDisplayNameID = appDisplayNameID;
		return this;
	}

	public CrossPromoButtonData setAppPackageName(String appPackageName)
	{
		this.appPackageName = appPackageName;
		return this;
	}

	public CrossPromoButtonData setButtonType(ButtonType buttonType)
	{
		this.buttonType = buttonType;
		return this;
	}

	public CrossPromoButtonData setButtonGraphic(MWImage buttonGraphic)
	{
		this.buttonGraphic = buttonGraphic;
		return this;
	}

	public CrossPromoButtonData setButtonGraphicFancyString(String buttonGraphicFancyString)
	{
		this.buttonGraphicFancyString = buttonGraphicFancyString;
		return this;
	}

	public CrossPromoButtonData setBadgeType(BadgeType badgeType)
	{
		this.badgeType = badgeType;
		return this;
	}

	public CrossPromoButtonData setAttributionUrlDefault(String url)
	{
		attributionUrlDefault = url;
		return this;
	}

	public CrossPromoButtonData setAttributionUrlAmazon(String url)
	{
		attributionUrlAmazon = url;
		return this;
	}

	public CrossPromoButtonData setMinSDKLevelSupported(int levelSupported)
	{
		minSDKLevelSupported = levelSupported;
		return this;
	}

	public CrossPromoButtonData setAvailableOnAmazon(boolean available)
	{
		availableOnAmazon = available;
		return this;
	}

	public boolean isAppInstalled()
	{
		return Shared.isAppInstalled(SFLApp.getContext(), appPackageName);
	}

	public boolean isTypeTray() {
		// TRAY_FEATURED also counts as a tray type, so featured entries pass tray filters and log
		// tray events.
		return buttonType == ButtonType.TRAY || buttonType == ButtonType.TRAY_FEATURED;
	}

	public boolean isTypeTrayFeatured() {
		return buttonType == ButtonType.TRAY_FEATURED;
	}

	public boolean isTypeCongrats() {
		return buttonType == ButtonType.CONGRATS;
	}

	/**
	 * A congrats entry is offered only for an app that is not yet installed.
	 */
	public boolean shouldShowOnCongrats()
	{
		return !isAppInstalled();
	}

	public boolean isSupportedOnDevice()
	{
		// Both conditions must hold. For example, an entry with a minimum of 14 on an SDK 10
		// device is unsupported, and so is an entry marked unavailable on Amazon when the device
		// is a Kindle.
		return Build.VERSION.SDK_INT >= minSDKLevelSupported && (isAvailableOnAmazon() || !Shared.isAmazonKindle());
	}

	public void launch()
	{
		if (isTypeTray())
		{
			SFLApp.logEvent("CPTrayItemTapped", "appName", appNameKey);
		}

		if (Shared.isAppInstalled(SFLApp.getContext(), appPackageName))
		{
			SFLApp.logEvent("CPTrayOpenedApp", "appName", appNameKey);
			Shared.launchApp(SFLApp.getContext(), appPackageName);
		} else {
			// The event name separates tray taps from congrats taps, using the same tray test as
			// above.
			SFLApp.logEvent(isTypeTray() ? "CPTrayOpenedStore" : "CPCongratsOpenedStore", "appName", appNameKey);
			// The attribution link is triggered only when a non-empty URL exists. The store page
			// opens either way.
			if (getAttributionUrl() != null && getAttributionUrl().length() > 0) {
				Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), getAttributionUrl());
			}
			Shared.launchAppStorePage(SFLApp.getContext(), appPackageName, SFLApp.isStoreAmazon());
		}
	}
}

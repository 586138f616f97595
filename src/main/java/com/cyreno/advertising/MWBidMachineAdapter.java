/*
 * Connects the BidMachine SDK to the shared ad-network adapter base, serving interstitial,
 * rewarded and banner ads. adapterInit checks configuration, and startNet sets consent and
 * targeting once per process. request then schedules or runs finishRequest, which builds a
 * price-floored request and loads the ad. SDK listener callbacks store the auction result in info
 * and report success, failure, dismissal, click, reward and expiry back to the base class and
 * controller. isAdReady and display gate showing, refresh discards a ready interstitial and
 * requests a replacement, and banners flow through getBanner, getBannerView and clearBanner in
 * that order.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.bidmachine.BidMachine;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.TargetingParams;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.banner.SimpleBannerListener;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialListener;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.rewarded.SimpleRewardedListener;
import io.bidmachine.utils.BMError;

import java.util.HashMap;

import org.json.JSONObject;

public class MWBidMachineAdapter extends MWAdNetAdapter implements InterstitialListener
{
	/**
	 * Static, so once any instance has finished startNet, every later instance skips SDK setup.
	 */
	protected static boolean bmInitialized = false;
	private MWBidMachineAdapter instance;
	private InterstitialAd interstitialAd = null;
	private InterstitialRequest interstitialRequest;
	private RewardedAd rewardedAd = null;
	private RewardedRequest rewardedRequest;
	private BannerView bannerView;
	private BannerRequest bannerRequest;
	private BannerView displayView;
	/**
	 * Auction result of the latest load; finishRequest clears it at each new request, so price and
	 * event details refer only to the current ad.
	 */
	private AuctionResult info;
	/**
	 * Holds a reward that arrived before the close event, so it can be delivered after
	 * adDismissed.
	 */
	private boolean bmReward;

	public MWBidMachineAdapter()
	{
	}

	public void adapterInit(JSONObject network)
	{
		// Kept for the banner listener, which must pass the adapter itself, not the anonymous
		// listener, when reporting to the tier.
		instance = this;
		netName = "BidMachine";
		tdPlacementID = netID;
		
		// A missing app URL marks the adapter unusable; startNet passes this value to the SDK as
		// the store URL.
		if (controller.appURL == null || controller.appURL.length() == 0)
		{
			unusable = true;
			controller.logConfigError("appurl must be configured in the Options section source=" + sourceName);
		}
		
		// Only logged: the adapter stays usable, but refresh does nothing unless refreshOpt is
		// exactly 1.
		if (refreshOpt > 1)
			controller.logConfigError("BidMachine only supports a refresh value of 1 source=" + sourceName);
	}
	
	public int supportsRVBidder()
	{
		 return priceFloor >= 0.02 ? 0 : 1;	//  supports RV only for price floors below 0.02; otherwise return 0 to indicate RV not supported
	}


	public boolean shouldCheckNetID()
	{
		return false;
	}
	
	public boolean supportsBidder()
	{
		return true;
	}
	
	public boolean startNet()
	{
		if (bmInitialized)
			return true;
		
		// Consent is configured before initialize; with GDPR but no consent, only the subject flag
		// is set.
		if (controller.subjectToGDPR)
		{
			BidMachine.setSubjectToGDPR(true);
			if (controller.consentObtained)
				BidMachine.setConsentConfig(true, controller.tcfString);
		}
		
		// initialize the SDK with the single authorization key
		BidMachine.initialize(activity, netID);

		TargetingParams params = new TargetingParams();

		params.setPaid(false);
		
		String store = controller.appURL;

		params.setStoreUrl(store);
		params.setStoreCategory("games");
		
		// blocked advertiser IAB categories
		params.addBlockedAdvertiserIABCategory("IAB7-39");
		params.addBlockedAdvertiserIABCategory("IAB11");
		params.addBlockedAdvertiserIABCategory("IAB23");
		params.addBlockedAdvertiserIABCategory("IAB25");
		params.addBlockedAdvertiserIABCategory("IAB26");

		BidMachine.setTargetingParams(params);
		
		// Set only after targeting is applied, so a throw above leaves the flag false and the next
		// call runs setup again.
		bmInitialized = true;
		
		return true;
	}
	
	public String getSDKVersion()
	{
		return "2.3.3";
	}
	
	public String getAdResponseInfo()
	{
		if (info == null)
			return null;
		
		return info.toString();
	}
	
	public void addInfoToEvent(HashMap<String, Object> event)
	{
		if (info == null)
			return;
		
		// Only the first advertiser domain is reported, while the price is always added, as a
		// string.
		if (info.getAdDomains() != null && info.getAdDomains().length > 0)
			event.put("advertiser", info.getAdDomains()[0]);
		
		if (info.getDemandSource() != null)
			event.put("bidder", info.getDemandSource());
		
		event.put("price", String.valueOf(info.getPrice()));
	}
	
	/**
	 * Returns the raw auction price even when the ad is no longer ready, unlike getAdPrice.
	 */
	public double getRealPrice()
	{
		if (info == null)
			return 0;
		else
			return info.getPrice();
	}

	/**
	 * With no auction result the base class price is used; with one, an ad that is no longer ready
	 * is worth 0.
	 */
	public double getAdPrice()
	{
		if (info == null)
			return super.getAdPrice();
		
		if (!isAdReady())
			return 0;

		return info.getPrice();
	}
	

	private PriceFloorParams setupPricefloor(double price)
	{
		if (bidder)
			log("setupPricefloor " + price);
		
		PriceFloorParams params = new PriceFloorParams();
		
		params.addPriceFloor(price);
		
		return params;
	}
	
	/**
	 * Takes the highest of the controller's bid price and the active prices of normal tiers, then
	 * adds a margin. Example: a bid price of 1.00 and a normal tier at 1.50 give 1.50. The default
	 * margin makes this 1.51, while bmMargin 10 with refreshOpt 1 gives 1.50 + 0.15 = 1.65. If
	 * reading a price throws, the floor keeps the highest value found so far.
	 */
	private double getBidFloor()
	{
		double floor = 0;
		
		try
		{
			floor = controller.getBidPrice();
	
			if (tiers != null)
			{
				for (MWAdNetTier tier : tiers)
				{
					if (!tier.isNormalTier())
						continue;
					
					double price = tier.getActiveAdPrice();
					
					if (price > floor)
						floor = price;
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		double margin = 0.01; // 1 cent
		
		if (controller.bmMargin > 0 && refreshOpt == 1)
		{
			margin = controller.bmMargin / 100.0 * floor;
			
			log("floor " + floor + " margin " + margin);
		}
		
		floor += margin;
		
		return floor;
	}


	/**
	 * Refresh needs refreshOpt 1 and remaining attempts. The refreshing flag blocks re-entry until
	 * the interstitial load callbacks clear it.
	 */
	public void refresh()
	{
		log("refresh");
		
		if (refreshing)
			return;
		
		if (attempts < 1)
		{
			log("no refresh attempts exceeded");
			return;
		}

		refreshing = true;
		
		if (refreshOpt == 1)
		{
			if (isAdReady())
			{
				// The old price is saved before info is cleared, so it can be compared with the
				// replacement price that onAdLoaded logs.
				swRefreshOldPrice = getRealPrice();
				log("refresh discarding ad worth " + swRefreshOldPrice);

				if (interstitialAd != null)
				{
					interstitialAd.setListener(null);
					interstitialAd.destroy();
					interstitialAd = null;
				}

				info = null;

				adExpired();
			}
			
			request();
		}
		else
		{
			refreshing = false;
		}
	}
	
	private Runnable RequestTask = new Runnable()
	{
	    public void run()
	    {
	    	try
	    	{
	    		// Removing pending posts of this task collapses several scheduled requests into
	    		// one run.
	    		controller.getHandler().removeCallbacks(RequestTask);
	    	}
	    	catch(Throwable ignored){}
	    	
	    	try
	    	{
	    		finishRequest();
	    	}
	    	catch(Throwable e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	};
	
	private void finishRequest()
	{
		bmReward = false;
		info = null;
		
		// Fails through requestError instead of retrying; retries for an uninitialized SDK happen
		// only in request.
		if (!BidMachine.isInitialized())
		{
			requestMsg = "ERROR";
			requestMsgError = "SDK not init";
			requestError();
			return;
		}
		
		// Rewarded requests use only the configured priceFloor; the bid floor applies to
		// interstitials alone.
		if (rewarded)
		{
			if (rewardedAd != null)
			{
				rewardedAd.setListener(null);
				rewardedAd.destroy();
				rewardedAd = null;
			}

			if (zoneID != null)
				rewardedRequest = new RewardedRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setPlacementId(zoneID).build();
			else
				rewardedRequest = new RewardedRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).build();
			
			rewardedAd = new RewardedAd(activity);
			rewardedAd.setListener(new SimpleRewardedListener()
			{
				@Override
				public void onAdLoaded(RewardedAd ad)
				{
					// The auction result is read from the request that produced this ad, not from
					// the ad object.
					info = rewardedRequest.getAuctionResult();
					requestSuccess();
				}

				@Override
				public void onAdLoadFailed(RewardedAd ad, BMError error)
				{
					requestError();
				}

				@Override
				public void onAdClosed(RewardedAd ad, boolean finished)
				{
					adDismissed();		//	notify ad dismissed on close event
					
					if (bmReward)
					{
						adRewarded();
						bmReward = false;
					}
				}

				@Override
				public void onAdRewarded(RewardedAd ad)
				{
					// Keeps adRewarded after adDismissed: a reward that comes before the close
					// waits in bmReward for onAdClosed.
					if (dismissed)
						adRewarded();
					else
						bmReward = true;	//	not closed yet, so store the reward until the close event
				}

				@Override
				public void onAdShowFailed(RewardedAd ad, BMError error)
				{
					log("onAdShowFailed");
				}

				@Override
				public void onAdExpired(RewardedAd ad)
				{
					adExpired();

					// Destroying and nulling the ad makes isAdReady return false until a new load
					// succeeds.
					if (rewardedAd != null)
					{
						rewardedAd.setListener(null);
						rewardedAd.destroy();
						rewardedAd = null;
					}
				}

				@Override
				public void onAdClicked(RewardedAd ad)
				{
					reportClick();
				}
			});
			
			rewardedAd.load(rewardedRequest);
		}
		else
		{
			if (interstitialAd != null)
			{
				interstitialAd.setListener(null);
				interstitialAd.destroy();
				interstitialAd = null;
			}
			
			// For bidders the floor is the larger of priceFloor and getBidFloor, and it is
			// recorded in swAdRequestFloor.
			double floor = priceFloor;
			
			if (bidder)
			{
				double bidFloor = getBidFloor();

				if (bidFloor > floor)
					floor = bidFloor;
				
				swAdRequestFloor = floor;
			}
	
			if (zoneID != null)
				interstitialRequest = new InterstitialRequest.Builder().setPriceFloorParams(setupPricefloor(floor)).setPlacementId(zoneID).build();
			else
				interstitialRequest = new InterstitialRequest.Builder().setPriceFloorParams(setupPricefloor(floor)).build();
	
			interstitialRequest.request(activity);
			
			interstitialAd = new InterstitialAd(activity);
			interstitialAd.setListener(this);
			interstitialAd.load(interstitialRequest);
		}
    }
	
	/**
	 * Bidders with refreshOpt 1 always wait bmBidderDelay. Otherwise an uninitialized SDK is
	 * retried after 2000 ms through RequestTask. Returns true in every case, since failures are
	 * reported later through requestError.
	 */
	public boolean request()
	{
		if (bidder && refreshOpt == 1)
		{
			controller.getHandler().postDelayed(RequestTask, controller.bmBidderDelay);
			return true;
		}

		if (!BidMachine.isInitialized())
		{
			controller.getHandler().postDelayed(RequestTask, 2000);
			return true;
		}
		
		finishRequest();

		return true;
	}
	
	/**
	 * An expired ad is reported, destroyed and nulled here, so later checks return false without
	 * asking the SDK. Any exception also yields false.
	 */
	public boolean isAdReady()
	{
		try
		{
			if (!BidMachine.isInitialized())
				return false;

			if (rewarded)
			{
				if (rewardedAd == null)
					return false;
				
				if (rewardedAd.isExpired())
				{
					adExpired();
					
					rewardedAd.setListener(null);
					rewardedAd.destroy();
					rewardedAd = null;
					
					return false;
				}

				return rewardedAd.canShow();
			}
			else
			{
				if (interstitialAd == null)
					return false;

				if (interstitialAd.isExpired())
				{
					adExpired();
					
					interstitialAd.setListener(null);
					interstitialAd.destroy();
					interstitialAd = null;
					
					return false;
				}

				return interstitialAd.canShow();
			}
		}
		catch (Throwable err)
		{
			err.printStackTrace();
			return false;
		}
	}
	
	public boolean display()
	{
		log("display()");
		
		if (!isAdReady())
			return false;
		
		controller.setNoStartStop();
		controller.silenceForDSP(netName, null);

		// isAdReady just returned true, so the ad object matching the rewarded flag is non-null
		// here.
		if (rewarded)
			rewardedAd.show();
		else
			interstitialAd.show();
		
		return true;
	}
	
	@Override
	public void onAdLoaded(InterstitialAd ad)
	{	
		// Guarded because a load callback can arrive when no interstitial request has been stored.
		if (interstitialRequest != null)
			info = interstitialRequest.getAuctionResult();
		
		// A load that finishes a refresh is flagged as a refresh result, and the refreshing flag
		// is released before requestSuccess.
		if (refreshing)
		{
			swRefresh = true;
			requestInProgress = true;
			refreshing = false;
			
			log("refresh obtained new ad worth " + getRealPrice());
		}
		
		requestSuccess();
	}

	@Override
	public void onAdLoadFailed(InterstitialAd ad, BMError error)
	{
		// A failed refresh also releases the refreshing flag, so a later refresh can start.
		if (refreshing)
		{
			swRefresh = true;
			requestInProgress = true;
			refreshing = false;
		}

		requestError();
	}

	@Override
	public void onAdClosed(InterstitialAd ad, boolean finished)
	{
		adDismissed();
	}


	@Override
	public void onAdImpression(InterstitialAd ad)
	{
	}

	public void onAdShown(InterstitialAd ad)
	{
	}

	@Override
	public void onAdExpired(InterstitialAd ad)
	{
		adExpired();
		
		try
		{
			if (interstitialAd != null)
			{
				interstitialAd.setListener(null);
				interstitialAd.destroy();
				interstitialAd = null;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onAdClicked(InterstitialAd ad)
	{
		reportClick();
	}

	@Override
	public void onAdShowFailed(InterstitialAd ad, BMError error)
	{
		log("onAdShowFailed");
	}

	/* Banner additions */
	
	public boolean supportsBanners()
	{
		return true;
	}
	
	/**
	 * Hands the loaded banner to displayView and clears bannerView. A late onAdLoaded for it is
	 * then ignored, and getBanner can load the next one.
	 */
	public View getBannerView()
	{
		displayTime = System.currentTimeMillis();
		
		displayView = bannerView;
		
		bannerView = null;
		return displayView;
	}
	
	/**
	 * Requests 728x90 on tablets and 320x50 otherwise, loading into a new bannerView. Results go
	 * to activeTier, and callbacks are dropped when no tier is active.
	 */
	public boolean getBanner(Activity act)
	{
		try
		{
			if (!BidMachine.isInitialized())
				return false;

			if (controller.isTablet())
			{
				if (zoneID != null)
					bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_728x90).setPlacementId(zoneID).build();
				else
					bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_728x90).build();
			}
			else
			{
				if (zoneID != null)
					bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_320x50).setPlacementId(zoneID).build();
				else
					bannerRequest = new BannerRequest.Builder().setPriceFloorParams(setupPricefloor(priceFloor)).setSize(BannerSize.Size_320x50).build();
			}
			
			bannerView = new BannerView(activity);
			
			bannerView.setListener(new SimpleBannerListener()
			{
				@Override
				public void onAdLoaded(BannerView ad)
				{
					if (activeTier == null)
						return;
					
					if (bannerView == null)
					{
						log("banerView is null");
						return;
					}
					
					try
					{
						// Read from the pending bannerView field, which getBannerView may already
						// have cleared, hence the null check above.
						info = bannerView.getAuctionResult();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						info = null;
					}

					activeTier.bannerLoaded(instance);
				}
				
				@Override
				public void onAdLoadFailed(BannerView ad, BMError error)
				{
					if (activeTier == null)
						return;
				
					activeTier.bannerLoadFailed(instance);
				}
			});

			bannerView.load(bannerRequest);

			return true;
		}
		catch (Throwable err)
		{
			log("Exception in getBanner");
			err.printStackTrace();
			return false;
		}
    }
	
	/**
	 * Acts only on a banner handed out by getBannerView. It removes the banner from its parent,
	 * destroys it, stamps dismissTime, reports the display event and resets the click flag.
	 */
	public void clearBanner()
	{
		try
		{
        	log("clearBanner");
        	
			if (displayView != null)
			{
				ViewGroup parent = (ViewGroup)displayView.getParent();
	
				if (parent != null)
				{
					parent.removeView(displayView);
				}
	
				displayView.setListener(null);
				displayView.destroy();
				displayView = null;
				
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				clicked = false;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public boolean doesNotifyOfReward()
	{
		return true;
	}
}

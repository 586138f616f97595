// Stand-in for the BidMachine SDK (ad service, not rebuilt): a banner. It is a plain view, a solid colour
// with the text "Ad", as high as the requested size; load() holds the request's auction and tells
// the listener on the main thread that the banner loaded.
package io.bidmachine.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import io.bidmachine.models.AuctionResult;

public class BannerView extends TextView {
    private SimpleBannerListener listener;
    private AuctionResult auctionResult;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(106, 27, 154));
    }

    public BannerView setListener(SimpleBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Every load succeeds here and onAdLoadFailed is never called, unlike the real SDK, which
     * reports failures such as no fill.
     */
    public void load(BannerRequest request) {
        final AuctionResult result = request.auction();
        setMinHeight(Math.round(request.size.heightDp * getResources().getDisplayMetrics().density));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                auctionResult = result;
                if (listener != null)
                    listener.onAdLoaded(BannerView.this);
            }
        });
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}

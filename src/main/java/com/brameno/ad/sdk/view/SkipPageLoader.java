package com.brameno.ad.sdk.view;

/**
 * Loads a URL into the web view of a skip view.
 */
final class
SkipPageLoader
    implements
        Runnable
{

    /**
     * This runs on whatever thread calls run(), so the caller must post it to the UI thread.
     */
    @Override
    public
    final
    void
    run()
    {
        // This loads the URL without setting pageUrl, so the onPageFinished check only passes if
        // pageUrl was set somewhere else.
        view.webView.loadUrl(url);
    }

    SkipPageLoader(
        RhythmSkipView
            view,
        String
            url
        )
    {
        super();
        this.view = view;
        this.url = url;
    }

    final RhythmSkipView view;
    final String url;
}

package com.brameno.ad.sdk.view;

/**
 * Records the timer page and its duration on a timer view, then loads the page.
 */
final class
TimerPageLoader
    implements
        Runnable
{

    /**
     * This touches the WebView, so it must run on the UI thread.
     */
    @Override
    public
    final
    void
    run()
    {
        // pageUrl and durationMs must be set before loading, because onPageFinished compares
        // against pageUrl and reads durationMs.
        view.pageUrl = url;
        view.durationMs = durationMs;
        view.webView.loadUrl(url);
    }

    TimerPageLoader(
        RhythmTimerView
            view,
        String
            url,
        int
            durationMs
        )
    {
        super();
        this.view = view;
        this.url = url;
        this.durationMs = durationMs;
    }

    final RhythmTimerView view;
    final String url;
    final int durationMs;
}

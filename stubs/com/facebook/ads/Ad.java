// Stand-in for Facebook Audience Network (ad service, not rebuilt): an ad object, handed to the listeners.
package com.facebook.ads;

public interface Ad {
}

/*
 * Audio focus callback tied to one RhythmVideoAdInternal, which it keeps in a field but does not
 * read when a focus change arrives.
 */
package com.brameno.ad.sdk.view;

final class AudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {

    AudioFocusListener(RhythmVideoAdInternal adInternal) {
        owner = adInternal;
    }

    // Audio focus changes are ignored.
    public final void onAudioFocusChange(int i) {
    }

    final RhythmVideoAdInternal owner;
}

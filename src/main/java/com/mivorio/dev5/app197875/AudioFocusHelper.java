/*
 * Wraps the system AudioManager to request and abandon audio focus for the music stream,
 * registering itself as the focus listener. The focus changes it receives are mapped onto the two
 * AudioFocusCallback methods.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
 AudioManager audioManager;
 AudioFocusCallback callback;

 public AudioFocusHelper(final Context context, final AudioFocusCallback callback)
 {
  this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
  this.callback = callback;
 }

 public final boolean abandonFocus()
 {
  // Returns true only when the system reports AUDIOFOCUS_REQUEST_GRANTED for the release.
  return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
 }

 public final boolean requestFocus (final int durationHint)
 {
  // durationHint is passed through unchanged, for example AUDIOFOCUS_GAIN or
  // AUDIOFOCUS_GAIN_TRANSIENT.
  int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
  return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
 }

 @Override
 public final void onAudioFocusChange(final int focusChange)
 {
  // With no callback, every change is ignored. Focus codes not listed in the switch, such as
  // transient gains, produce no call.
  if (null != callback)
  {
   switch (focusChange)
   {
    case AudioManager.AUDIOFOCUS_GAIN:
     callback.onFocusGained();
     break;
    case AudioManager.AUDIOFOCUS_LOSS:
     callback.onFocusLost(false);
     break;
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
     callback.onFocusLost(true);
     break;
    // A transient loss without ducking is reported the same way as a permanent loss, with canDuck
    // false.
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
     callback.onFocusLost(false);
     break;
   }
  }
 }
}

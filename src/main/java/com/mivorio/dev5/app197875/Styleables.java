package com.mivorio.dev5.app197875;

/**
 * The styled attribute sets of the app's custom views.
 */
final class Styleables
{
 /**
  * SlidingPanel's attributes: index 0 is animationDuration.
  */
 static final int[] SlidingPanel = R.styleable.SlidingPanel;

 private Styleables()
 {
 }
}

/*
 * One pending icon load: the icon index to fetch and the callback that receives the drawable,
 * which may be null.
 */
package com.mivorio.dev5.app197875;

final class IconLoadRequest
{
 final IconLoader loader;
 public DrawableCallback callback;
 public int iconIndex;

 private IconLoadRequest(final IconLoader loader)
 {
  this.loader = loader;
 }

 IconLoadRequest(final IconLoader loader, final byte unused)
 {
  this(loader);
 }
}

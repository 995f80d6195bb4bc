/*
 * Answers whether the network and external storage can be used, through a Context stored
 * statically by init. Until init runs, or when no connectivity service exists, the network counts
 * as available.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for callers that hold no Context. AudioCacheService.onCreate hands it
 * the application context; before that the network counts as available.
 */
final class NetworkChecker
{
 static Context context;

 private NetworkChecker()
 {
 }

 static void init(final Context c)
 {
  // The application context is kept so that a static field does not hold an Activity or a Service.
  context = c.getApplicationContext();
 }

 /**
  * Whether downloads can be started now (AudioCacheService gates on it).
  */
 static boolean isAvailable()
 {
  return isNetworkAvailable();
 }

 static boolean isNetworkAvailable()
 {
  final Context c = context;
  if (null == c)
  {
   return true;
  }
  final ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
  if (null == manager)
  {
   return true;
  }
  final NetworkInfo info = manager.getActiveNetworkInfo();
  // No active network, or one that is not yet connected, counts as unavailable.
  return null != info && info.isConnected();
 }

 static boolean isDownloadAllowed()
 {
  return isNetworkAvailable() && isStorageAvailable();
 }

 static boolean isStorageAvailable()
 {
  // Only the fully mounted state counts; a read-only mount does not.
  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
 }
}

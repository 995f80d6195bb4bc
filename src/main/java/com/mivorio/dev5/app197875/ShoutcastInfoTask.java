/*
 * Runs on an AsyncTask worker. doInBackground turns the stream URI into the server's /7.html
 * address, reads the page and parses it with ShoutcastInfo.parse, leaving a code in errorCode when
 * it fails. onPostExecute reports on the main thread, and onCancelled drops the listener so a late
 * result reaches no one.
 */
package com.mivorio.dev5.app197875;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its SHOUTcast server's /7.html page. The server sends
 * the page only to a browser, so the request says it is one. Nothing is delivered once cancelled.
 */
public final class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements CancellableTask
{
 private static final int TIMEOUT_MS = 10000;

 private TrackInfoListener listener;
 private String streamUri;
 private int errorCode;

 public ShoutcastInfoTask(final TrackInfoListener listener)
 {
  this.listener = listener;
 }

 @Override
 protected ShoutcastInfo doInBackground(final String... uris)
 {
  streamUri = uris[0];
  final URL page;
  try
  {
   final URL stream = new URL(streamUri);
   // Only protocol, host and port are kept; a URI without a port gives -1, which URL treats as the
   // protocol's default.
   page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
  }
  catch (IOException e)
  {
   // A malformed URI throws MalformedURLException, an IOException, and maps to -2 rather than -3.
   errorCode = -2;
   return null;
  }
  try
  {
   final HttpURLConnection conn = (HttpURLConnection) page.openConnection();
   try
   {
    conn.setConnectTimeout(TIMEOUT_MS);
    conn.setReadTimeout(TIMEOUT_MS);
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (com.mivorio.dev5.app197875)");
    if (HttpURLConnection.HTTP_OK != conn.getResponseCode())
    {
     errorCode = -1;
     return null;
    }
    final InputStream in = conn.getInputStream();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final byte[] buffer = new byte[4096];
    // The size check runs before each read, so up to 16384 + 4095 bytes can arrive: four full
    // 4096-byte reads reach 16384 and end the loop.
    int n;
    // The page is a few hundred bytes; a longer answer is not a statistics page.
    while (bytes.size() < 16384 && -1 != (n = in.read(buffer)))
    {
     bytes.write(buffer, 0, n);
    }
    in.close();
    // ISO-8859-1 maps every byte to one char, so decoding cannot fail whatever the server sends.
    final ShoutcastInfo info = ShoutcastInfo.parse(bytes.toString("ISO-8859-1"));
    if (null == info)
    {
     errorCode = -1;
    }
    return info;
   }
   finally
   {
    conn.disconnect();
   }
  }
  catch (IOException e)
  {
   errorCode = -3;
   return null;
  }
 }

 @Override
 protected void onPostExecute(final ShoutcastInfo info)
 {
  if (isCancelled() || null == listener)
  {
   return;
  }
  if (null == info)
  {
   // onError always comes before onInfoLoaded, so a listener learns the failing URI before it gets
   // the empty result.
   listener.onError(streamUri, errorCode);
   listener.onInfoLoaded(ShoutcastInfo.empty());
  }
  else
  {
   listener.onInfoLoaded(info);
  }
 }

 @Override
 protected void onCancelled()
 {
  listener = null;
 }
}

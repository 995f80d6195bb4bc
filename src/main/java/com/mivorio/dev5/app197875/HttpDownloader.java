/*
 * Downloads an HTTP body to a file in three steps that the caller runs in order. openConnection
 * follows redirects by hand until it gets a 2xx answer. hasUnacceptableContentType lets the caller
 * reject that answer by its media type. downloadToFile then streams the body through a temporary
 * .part file and reports progress to a DownloadTask. The copy checks the task's cancelled flag
 * before each read, so a cancel stops it at the next chunk.
 */
package com.mivorio.dev5.app197875;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP side of FileDownloader: opens a checked connection, tests its content type and streams its
 * body into a file.
 */
final class HttpDownloader
{
 /**
  * Five redirects are followed; the sixth redirect answer throws.
  */
 private static final int MAX_REDIRECTS = 5;

 private HttpDownloader()
 {
 }

 /**
  * Opens a connection answered with a 2xx status, following up to five redirects, also between
  * http and https. Never returns null: any other answer throws IOException.
  */
 static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeoutMs, final int readTimeoutMs) throws IOException
 {
  URL current = new URL(url);
  for (int redirects = 0; ; redirects++)
  {
   final URLConnection opened = current.openConnection();
   if (!(opened instanceof HttpURLConnection))
   {
    throw new IOException("Not an HTTP address: " + current);
   }
   final HttpURLConnection connection = (HttpURLConnection) opened;
   connection.setConnectTimeout(connectTimeoutMs);
   connection.setReadTimeout(readTimeoutMs);
   // The loop handles redirects itself, so a switch between http and https is followed and counts
   // against MAX_REDIRECTS.
   connection.setInstanceFollowRedirects(false);
   if (null != acceptHeader)
   {
    connection.setRequestProperty("Accept", acceptHeader);
   }
   if (null != userAgent)
   {
    connection.setRequestProperty("User-Agent", userAgent);
   }
   final int code = connection.getResponseCode();
   if (code >= 200 && code < 300)
   {
    return connection;
   }
   // Location is read before disconnect, because the connection is dropped for every non-2xx
   // answer.
   final String location = connection.getHeaderField("Location");
   connection.disconnect();
   // A 1xx, 4xx or 5xx code, a 3xx without Location, or one redirect too many ends the attempt;
   // the message names the status and the current address.
   if (code < 300 || code >= 400 || null == location || redirects >= MAX_REDIRECTS)
   {
    throw new IOException("HTTP " + code + " from " + current);
   }
   current = new URL(current, location);
  }
 }

 /**
  * Whether the answer's media type (parameters ignored, any case) is one of unacceptable. The
  * caller then abandons the answer, so the connection is closed here.
  */
 static boolean hasUnacceptableContentType(final HttpURLConnection connection, final Collection<String> unacceptable)
 {
  String type = connection.getContentType();
  if (null == type)
  {
   return false;
  }
  // Example: "Text/HTML; charset=utf-8" is compared as "text/html".
  final int semicolon = type.indexOf(';');
  if (semicolon >= 0)
  {
   type = type.substring(0, semicolon);
  }
  type = type.trim().toLowerCase(Locale.US);
  for (final String refused : unacceptable)
  {
   // Null entries are skipped, and each refused type is trimmed and lower-cased the same way, so
   // the comparison ignores case and surrounding spaces.
   if (null != refused && type.equals(refused.trim().toLowerCase(Locale.US)))
   {
    connection.disconnect();
    return true;
   }
  }
  return false;
 }

 /**
  * Streams the body into target through a ".part" file renamed on success, reporting progress to
  * task. When task is cancelled it stops and returns normally. A cancelled, failed or short
  * download leaves nothing at target.
  */
 static void downloadToFile(final HttpURLConnection connection, final File target, final DownloadTask task) throws IOException
 {
  // Missing parent folders are created; the result of mkdirs is not checked, so a failure surfaces
  // when the .part file is opened.
  final File parent = target.getAbsoluteFile().getParentFile();
  if (null != parent)
  {
   parent.mkdirs();
  }
  final File part = new File(target.getPath() + ".part");
  final long total = contentLength(connection);
  boolean done = false;
  InputStream in = null;
  OutputStream out = null;
  try
  {
   in = connection.getInputStream();
   out = new FileOutputStream(part);
   final byte[] buffer = new byte[8192];
   long bytes = 0;
   int count;
   // Cancellation is tested before each read, so at most one more buffer is written after it is
   // set.
   while (!task.cancelled && -1 != (count = in.read(buffer)))
   {
    out.write(buffer, 0, count);
    bytes += count;
    task.onProgress(bytes, total);
   }
   // The stream is closed before the rename so the data is flushed and the handle released; out is
   // set to null so the finally block does not close it again.
   out.close();
   out = null;
   if (!task.cancelled)
   {
    // A short body is caught only when Content-Length was announced; with total 0, any length is
    // accepted.
    if (total > 0 && bytes < total)
    {
     throw new IOException("Download ended after " + bytes + " of " + total + " bytes");
    }
    // An existing target is deleted first; if that delete or the rename fails, the download throws
    // and the .part file is removed.
    if (target.exists() && !target.delete() || !part.renameTo(target))
    {
     throw new IOException("Unable to write " + target);
    }
    done = true;
   }
  }
  finally
  {
   close(out);
   close(in);
   connection.disconnect();
   // done is set only after a successful rename, so a cancel, an exception or a short read all
   // delete the .part file.
   if (!done)
   {
    part.delete();
   }
  }
 }

 /**
  * The announced body length, 0 when unknown.
  */
 private static long contentLength(final HttpURLConnection connection)
 {
  final String length = connection.getHeaderField("Content-Length");
  try
  {
   // A negative length becomes 0; an unparseable one becomes 0 through the catch.
   return null != length ? Math.max(0, Long.parseLong(length.trim())) : 0;
  }
  catch (final NumberFormatException e)
  {
   return 0;
  }
 }

 /**
  * Errors while closing are swallowed, so cleanup in finally cannot replace an exception thrown
  * during the copy.
  */
 private static void close(final Closeable stream)
 {
  if (null != stream)
  {
   try
   {
    stream.close();
   }
   catch (final IOException e)
   {
   }
  }
 }
}

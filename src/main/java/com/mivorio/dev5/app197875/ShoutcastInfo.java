/*
 * Immutable holder of one status reading from a streaming server. parse turns a 7.html page into
 * six counters and a song title. empty() returns a single shared all-zero instance that callers
 * tell apart by identity, as ShoutcastInfoTask does after a failed fetch.
 */
package com.mivorio.dev5.app197875;

/**
 * A SHOUTcast server's statistics for a live stream, from its 7.html page, whose body reads
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public final class ShoutcastInfo
{
 private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

 private final int currentListeners;
 private final int serverStatus;
 private final int peakListeners;
 private final int maxListeners;
 private final int uniqueListeners;
 private final int bitrate;
 private final String currentSong;

 private ShoutcastInfo(final int currentListeners, final int serverStatus, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String currentSong)
 {
  this.currentListeners = currentListeners;
  this.serverStatus = serverStatus;
  this.peakListeners = peakListeners;
  this.maxListeners = maxListeners;
  this.uniqueListeners = uniqueListeners;
  this.bitrate = bitrate;
  this.currentSong = currentSong;
 }

 /**
  * No statistics; recognised by identity.
  */
 public static ShoutcastInfo empty()
 {
  return EMPTY;
 }

 /**
  * The statistics in a 7.html body (HTML tags around it are skipped); null when it holds none.
  * The song title may itself contain commas.
  */
 static ShoutcastInfo parse(final String page)
 {
  // Tags go before splitting, so "<body>3,1,10,100,5,128,A - B, Live</body>" leaves only the bare
  // comma list.
  final String body = page.replaceAll("(?s)<[^>]*>", "").trim();
  // The limit of 7 keeps every comma after the sixth inside the title, so that example gives
  // fields[6] = "A - B, Live".
  final String[] fields = body.split(",", 7);
  // A page with no commas, or an empty one, splits into fewer than seven parts and yields null.
  if (fields.length < 7)
  {
   return null;
  }
  final int[] numbers = new int[6];
  try
  {
   for (int i = 0; i < 6; i++)
   {
    // Each of the six counters must parse as an int after trimming; one bad field discards the
    // whole page.
    numbers[i] = Integer.parseInt(fields[i].trim());
   }
  }
  catch (NumberFormatException e)
  {
   return null;
  }
  // Only these five entities are replaced, and only in the title.
  final String song = fields[6].replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
  return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song.trim());
 }

 public String getCurrentSong()
 {
  return currentSong;
 }

 /**
  * 1 while the server has a source, 0 otherwise.
  */
 public int getServerStatus()
 {
  return serverStatus;
 }

 public int getCurrentListeners()
 {
  return currentListeners;
 }

 public int getUniqueListeners()
 {
  return uniqueListeners;
 }

 public int getPeakListeners()
 {
  return peakListeners;
 }

 public int getMaxListeners()
 {
  return maxListeners;
 }

 public int getBitrate()
 {
  return bitrate;
 }
}

/*
 * expand runs once. It builds a base list from the arrays or the given tracks and walks it in
 * order. For each PLAYLIST track it fetches the text, lets parse choose RSS, PLS or M3U, and puts
 * the entries in place of that track. Under the object lock, state goes from PENDING to RUNNING,
 * then to FINISHED or FAILED. cancel sets CANCELLED and disconnects the connection that fetch
 * publishes, so a blocked read fails and the loop ends at its next check. The setters count only
 * when called before expand.
 */
package com.mivorio.dev5.app197875;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The playlist manager's expand task: builds a podcast's playlist from its track arrays (or the
 * tracks it is given) and replaces each playlist-file track (type PLAYLIST) by the entries of the
 * file it names, fetched over HTTP: an M3U or PLS playlist, or an RSS feed with enclosures. A
 * playlist file that cannot be fetched or read stays in the list as it is. cancel() may be called
 * from another thread while expand() runs.
 */
final class PlaylistExpander
{
 /**
  * Used for both the connect and the read timeout, so a dead server holds up one track for a
  * bounded time rather than forever.
  */
 private static final int TIMEOUT_MS = 15000;

 private final String id;
 private final String name;
 private List<AudioItem> tracks = new ArrayList<AudioItem>();
 private int position = -1;
 private RepeatMode repeatMode = RepeatMode.OFF;
 private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
 /**
  * While files is null, the tracks list is used instead of the arrays.
  */
 private String[] files;
 private String[] titles;
 private String[] descriptions;
 private String[] types;
 private volatile TaskState state = TaskState.PENDING;
 /**
  * Written by fetch and read by cancel on another thread, hence volatile.
  */
 private volatile HttpURLConnection connection;

 /**
  * The id is also the playlist's asset folder, as PlaylistBuilder makes it.
  */
 PlaylistExpander(final String id, final String name)
 {
  this.id = id;
  this.name = name;
 }

 PlaylistExpander setTracks(final List<AudioItem> tracks)
 {
  // A null becomes an empty list, so expand with neither arrays nor tracks ends FAILED and returns
  // null instead of throwing.
  this.tracks = (null != tracks) ? tracks : new ArrayList<AudioItem>();
  return this;
 }

 /**
  * The current index the expanded playlist keeps while it still has that many tracks.
  */
 PlaylistExpander setPosition(final int position)
 {
  this.position = position;
  return this;
 }

 PlaylistExpander setRepeatMode(final RepeatMode repeatMode)
 {
  this.repeatMode = repeatMode;
  return this;
 }

 PlaylistExpander setShuffleMode(final ShuffleMode shuffleMode)
 {
  this.shuffleMode = shuffleMode;
  return this;
 }

 /**
  * The four parallel arrays of the podcast; when set they replace the tracks.
  */
 PlaylistExpander setTrackResources(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
 {
  this.files = files;
  this.titles = titles;
  this.descriptions = descriptions;
  this.types = types;
  return this;
 }

 boolean isPending()
 {
  return TaskState.PENDING == state;
 }

 boolean isRunning()
 {
  return TaskState.RUNNING == state;
 }

 boolean isCancelled()
 {
  return TaskState.CANCELLED == state;
 }

 /**
  * Stops a running expand at the next track, and aborts a fetch in progress.
  */
 void cancel()
 {
  state = TaskState.CANCELLED;
  // Read into a local once, because fetch may clear the field between the null check and
  // disconnect.
  final HttpURLConnection current = connection;
  if (null != current)
  {
   current.disconnect();
  }
 }

 /**
  * The expanded playlist; null when cancelled, or when there is no track at all.
  */
 Playlist expand()
 {
  // The cancelled check and the switch to RUNNING happen together under the lock, so a cancel made
  // earlier is never overwritten.
  synchronized (this)
  {
   if (TaskState.CANCELLED == state)
   {
    return null;
   }
   state = TaskState.RUNNING;
  }
  // A null id gives an empty folder, so asset paths start with "/" and the playlist id is "".
  final String folder = (null != id) ? id : "";
  final List<AudioItem> expanded = new ArrayList<AudioItem>();
  for (AudioItem track : baseTracks(folder))
  {
   if (isCancelled())
   {
    return null;
   }
   List<AudioItem> entries = null;
   if (track.isPlaylistFile())
   {
    try
    {
     // Relative entries are resolved against the playlist file's own address.
     entries = parse(fetch(track.getUri()), track.getUri());
    }
    catch (IOException e)
    {
     // Any IOException (connection error, non-200 status, unreadable feed, or a disconnect from
     // cancel) keeps the original track.
     entries = null;
    }
   }
   // An empty result also keeps the track, for example an M3U file that holds only comment lines.
   if (null != entries && !entries.isEmpty())
   {
    expanded.addAll(entries);
   }
   else
   {
    expanded.add(track);
   }
  }
  // Catches a cancel that came during the last track's fetch.
  if (isCancelled())
  {
   return null;
  }
  if (expanded.isEmpty())
  {
   state = TaskState.FAILED;
   return null;
  }
  state = TaskState.FINISHED;
  // The folder is both id and folder, and the owner class is empty.
  return new Playlist(folder, name, folder, "", expanded, position, repeatMode, shuffleMode, PlaybackState.Stopped);
 }

 private List<AudioItem> baseTracks(final String folder)
 {
  // The given tracks are used as they are, with no path or url added.
  if (null == files)
  {
   return tracks;
  }
  final List<AudioItem> items = new ArrayList<AudioItem>();
  for (int i = 0; i < files.length; i++)
  {
   final AudioItemBuilder item = new AudioItemBuilder();
   item.uri = files[i].trim();
   // Unlike PlaylistBuilder, each optional array may also be null, and then every track gets the
   // empty value.
   item.title = (null != titles && i < titles.length) ? titles[i] : "";
   item.description = (null != descriptions && i < descriptions.length) ? descriptions[i] : "";
   item.type = AudioSourceType.parse((null != types && i < types.length) ? types[i] : null);
   if (AudioSourceType.ASSET == item.type)
   {
    item.path = folder + "/" + item.uri;
   }
   else if (AudioSourceType.FILE == item.type)
   {
    item.path = item.uri;
   }
   else
   {
    item.url = item.uri;
   }
   items.add(item.build());
  }
  return items;
 }

 private String fetch(final String address) throws IOException
 {
  final HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
  // Published before the connection is made, so cancel can abort the connect as well as the read.
  connection = conn;
  try
  {
   conn.setConnectTimeout(TIMEOUT_MS);
   conn.setReadTimeout(TIMEOUT_MS);
   // Every status other than 200 is a failure, and the track is kept.
   if (HttpURLConnection.HTTP_OK != conn.getResponseCode())
   {
    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
   }
   final InputStream in = conn.getInputStream();
   try
   {
    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    final StringBuilder text = new StringBuilder();
    String line;
    while (null != (line = reader.readLine()))
    {
     // readLine drops "\r\n" as well as "\n", so the parsers can split on "\n" alone, even for
     // files with Windows line endings.
     text.append(line).append('\n');
    }
    return text.toString();
   }
   finally
   {
    in.close();
   }
  }
  finally
  {
   // Cleared before disconnect so that a cancel afterwards no longer touches this finished
   // connection.
   connection = null;
   conn.disconnect();
  }
 }

 /**
  * The entries of an RSS feed, a PLS or an M3U playlist (the format is told by the text itself).
  * Relative addresses are taken from the playlist file's own.
  */
 static List<AudioItem> parse(final String text, final String base) throws IOException
 {
  // Trimmed so that leading blank lines or spaces do not hide the "<" of a feed.
  final String start = text.trim();
  if (start.startsWith("<"))
  {
   return parseFeed(start, base);
  }
  // Matched without regard to case, so "[Playlist]" also selects PLS. Anything else, including a
  // plain list of addresses, is read as M3U.
  if (start.toLowerCase(Locale.US).startsWith("[playlist]"))
  {
   return parsePls(start, base);
  }
  return parseM3u(start, base);
 }

 private static List<AudioItem> parseM3u(final String text, final String base) throws IOException
 {
  final List<AudioItem> items = new ArrayList<AudioItem>();
  String title = "";
  int seconds = 0;
  for (String line : text.split("\n"))
  {
   line = line.trim();
   // "#EXTINF:123,Title" gives 123 seconds and "Title". "#EXTINF:-1,Radio" gives -1, which entry
   // turns into a STREAM with duration 0. substring(8) skips the eight characters of "#EXTINF:".
   if (line.startsWith("#EXTINF:"))
   {
    final int comma = line.indexOf(',');
    seconds = parseInt((comma > 0) ? line.substring(8, comma) : line.substring(8));
    title = (comma > 0) ? line.substring(comma + 1).trim() : "";
   }
   else if (0 < line.length() && !line.startsWith("#"))
   {
    // A malformed address throws from resolve, which drops the whole file, and the playlist track
    // is kept.
    items.add(entry(resolve(base, line), title, "", "", seconds));
    // Reset after each address, so an EXTINF line applies only to the next address.
    title = "";
    seconds = 0;
   }
  }
  return items;
 }

 /**
  * FileN, TitleN and LengthN keys, N from 1.
  */
 private static List<AudioItem> parsePls(final String text, final String base) throws IOException
 {
  final Map<Integer, String> addresses = new TreeMap<Integer, String>();
  final Map<String, String> values = new HashMap<String, String>();
  for (String line : text.split("\n"))
  {
   final int equals = line.indexOf('=');
   // Lines without "=", such as the "[playlist]" header, are skipped. For a repeated key the last
   // value wins.
   if (equals > 0)
   {
    // Keys are lowercased, so "File1" and "Title1" match the lowercase lookups below.
    final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
    final String value = line.substring(equals + 1).trim();
    values.put(key, value);
    // "file1" gives 1 from substring(4). A bare "file" or "fileX" parses to 0 and is skipped.
    if (key.startsWith("file") && 0 < parseInt(key.substring(4)))
    {
     // A TreeMap orders the entries by number, so File10 comes after File2 instead of after File1.
     addresses.put(Integer.valueOf(parseInt(key.substring(4))), value);
    }
   }
  }
  final List<AudioItem> items = new ArrayList<AudioItem>();
  for (Map.Entry<Integer, String> address : addresses.entrySet())
  {
   final String title = values.get("title" + address.getKey());
   final String length = values.get("length" + address.getKey());
   items.add(entry(resolve(base, address.getValue()), (null != title) ? title : "", "", "", (null != length) ? parseInt(length) : 0));
  }
  return items;
 }

 /**
  * The items of an RSS feed that have an enclosure.
  */
 private static List<AudioItem> parseFeed(final String text, final String base) throws IOException
 {
  final List<AudioItem> items = new ArrayList<AudioItem>();
  try
  {
   final XmlPullParser parser = Xml.newPullParser();
   parser.setInput(new StringReader(text));
   String title = "";
   String description = "";
   String date = "";
   String address = null;
   int seconds = 0;
   boolean inItem = false;
   for (int event = parser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = parser.next())
   {
    // Lowercased so that "pubDate" matches "pubdate".
    final String tag = (null != parser.getName()) ? parser.getName().toLowerCase(Locale.US) : "";
    if (XmlPullParser.START_TAG == event)
    {
     if ("item".equals(tag))
     {
      inItem = true;
      title = "";
      description = "";
      date = "";
      address = null;
      seconds = 0;
     }
     else if (inItem && "enclosure".equals(tag))
     {
      address = parser.getAttributeValue(null, "url");
     }
     else if (inItem && "title".equals(tag))
     {
      // nextText moves the parser to the element's end tag, so the loop carries on after it.
      title = parser.nextText().trim();
     }
     else if (inItem && "description".equals(tag))
     {
      description = parser.nextText().trim();
     }
     else if (inItem && "pubdate".equals(tag))
     {
      date = parser.nextText().trim();
     }
     else if (inItem && "duration".equals(tag))
     {
      seconds = parseDuration(parser.nextText().trim());
     }
    }
    else if (XmlPullParser.END_TAG == event && "item".equals(tag))
    {
     inItem = false;
     // Items without an enclosure url are left out.
     if (null != address && 0 < address.length())
     {
      items.add(entry(resolve(base, address), title, description, date, seconds));
     }
    }
   }
  }
  catch (XmlPullParserException e)
  {
   // A malformed feed discards all its entries and becomes an IOException, so expand keeps the
   // playlist track.
   throw new IOException("Not a feed: " + base, e);
  }
  return items;
 }

 /**
  * A negative length marks a live stream.
  */
 private static AudioItem entry(final String address, final String title, final String description, final String date, final int seconds)
 {
  final AudioItemBuilder item = new AudioItemBuilder();
  item.uri = address;
  // The address goes into both uri and url, so the track is fetched from it like any other network
  // track.
  item.url = address;
  item.title = title;
  item.description = description;
  // A date DateFormatter can't read is left out, since the screens read it with DateFormatter.
  item.pubDate = (null != DateFormatter.parse(date)) ? date : "";
  item.type = (seconds < 0) ? AudioSourceType.STREAM : AudioSourceType.URI;
  // Clamped so that a stream's -1 is never stored as a duration.
  item.duration = Math.max(0, seconds);
  return item.build();
 }

 private static String resolve(final String base, final String address) throws IOException
 {
  // An absolute address is kept as it is, while a bare file name replaces the last path segment of
  // the base address.
  return new URL(new URL(base), address).toString();
 }

 /**
  * "3723", "62:03" or "1:02:03" as seconds; 0 when unreadable.
  */
 private static int parseDuration(final String text)
 {
  int seconds = 0;
  for (String part : text.split(":"))
  {
   // "1:02:03" runs 1, then 1*60+2=62, then 62*60+3=3723. A negative or unreadable part counts as
   // 0.
   seconds = seconds * 60 + Math.max(0, parseInt(part));
  }
  return seconds;
 }

 private static int parseInt(final String text)
 {
  try
  {
   // Trimmed first, and negative numbers are allowed, which keeps the -1 of live streams.
   return Integer.parseInt(text.trim());
  }
  catch (NumberFormatException e)
  {
   return 0;
  }
 }
}

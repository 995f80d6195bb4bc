/*
 * Downloads one feed per intent on the IntentService worker thread and hands it to a rule-based
 * FeedParser that writes items through a FeedItemHandler. The extras choose the branch. The
 * bFlickr path registers only RSS rules. The general path sniffs the first bytes for RDF, RSS or
 * Atom markers and registers rules for each match. Broadcasts bracket the work. A static parser
 * reference lets onDestroy cancel a running parse, and a static counter holds back FEED_PROCESSED
 * until no refresh is counted as active. Errors are posted as messages to a Handler created on the
 * main thread.
 */
package com.mivorio.dev5.app197875;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.parser.xml.FeedParser;
import com.parser.xml.ParseException;
import com.parser.xml.rules.ParseRule;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService {
	/**
	 * Static, so onDestroy of any instance can cancel the parse in progress; it is set just before
	 * parse and cleared at the end of each intent.
	 */
	private static FeedParser<FeedItemHandler> activeParser = null;
	/**
	 * Incremented after the FEED_STARTING broadcast and decremented after parsing.
	 */
	private static int activeCount = 0;
	private long channelId = -1;
	private String feedUrl = "";
	/**
	 * Weak reference to a Handler built in onCreate, which runs on the main thread, so postMessage
	 * can pass messages from the worker thread to it.
	 */
	private WeakReference<Handler> handlerRef = null;
	private FeedItemHandler itemHandler = null;
	private ParserRegistry parserRegistry =new ParserRegistry();;
	
	public RssService() {
		super("RssService");
	}
	
	/**
	 * Posts a ToastRunnable carrying the message. It does nothing if onCreate has not set
	 * handlerRef or the Handler is already gone.
	 */
	private void postMessage(String message) {
		if (handlerRef != null ) {
			Handler handler = handlerRef.get();
			// the handler may already have been garbage collected
			if (handler != null) {
				handler.post(new ToastRunnable(message, this));
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handlerRef = new WeakReference<Handler>(new Handler());
	}
	
	@Override
	public void onDestroy() {
		// Cancels any parse still registered in activeParser before the service goes away.
		if (activeParser != null){
			activeParser.cancel();
			activeParser = null;
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		// Without extras the intent is ignored: no broadcast, no counter change and no download.
		Bundle extras = intent.getExtras();

		// Reset per intent because the field outlives a single intent. getString may still leave
		// it null when URL is absent.
		feedUrl = "";
		if (extras != null) {
			// A missing CHANNEL_ID reads as 0 through Bundle.getLong.
			channelId = extras.getLong("CHANNEL_ID");
			feedUrl = extras.getString("URL");
			boolean bMediaSupport = extras.getBoolean("MEDIA_SUPPORT");
			boolean bFlickr = extras.getBoolean("FLICKR_ACTIVITY", false);
			boolean bYouTube = extras.getBoolean("YOU_TUBE_FEED", false);
			
			// YouTube feeds switch off media parsing, yet keepSrc below is still true for them.
			if (bYouTube) {
				bMediaSupport = false;
			}
			
			// announce that the feed is starting
			Intent bi = new Intent();
			bi.setAction("com.mivorio.dev5.app197875.intent.action.FEED_STARTING");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("URL", feedUrl);
			bi.putExtra("STARTING", true);
			sendBroadcast(bi);
			// increment counter of how many instances of this service are active
			activeCount++;
			
			// Captured before any item is written. It is stored as the channel's last refresh and
			// is also the cut-off when stale rows are deleted.
			String dateBeforeRefresh = DateFormatter.getCurrentDateString();
			
			// save last refresh date
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev5.app197875.RssRefreshDates", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Keyed by the channel id as a string; commit writes synchronously.
					editor.putString(String.valueOf(channelId), dateBeforeRefresh);
					editor.commit();
				}
			}
			
			// parse feed
			
			boolean keepSrc = bMediaSupport || bYouTube;

			// Set once the whole feed is parsed: only then are the items it no longer lists known.
			boolean bParsed = false;
			if (!bFlickr) {
				
				ContentResolver resolver = getContentResolver();
				
				// check if feed is pinterest
				boolean bPinterest = false;
				if (feedUrl != null) {
					// Any URL containing this host string sets bPinterest, which only changes how
					// FeedItemHandler is built.
					if (!feedUrl.equals("") && feedUrl.contains("www.pinterest.com")) {
						bPinterest = true;
					}
				}
				itemHandler = new FeedItemHandler(resolver, channelId, keepSrc, bPinterest);
				// A process-wide system property; the flickr branch overwrites it with a different
				// value.
				System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev5.app197875)");

				HttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				try {
					HttpGet httpGet = new HttpGet(feedUrl);
					// 10 second socket timeout, and redirects are not followed.
					httpParams.setParameter("http.socket.timeout", new Integer(10000));
					httpParams.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev5.app197875)");
					HttpClientParams.setRedirecting(httpParams,false);
					HttpResponse resp = httpClient.execute(httpGet);

					InputStream inputStream = resp.getEntity().getContent();
					PushbackInputStream pbInputStream = null;

					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					// Decompresses only when the server declares gzip; any other encoding reaches
					// the parser untouched.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(inputStream);
					}
					
					try {
						ProgressInputStream pis = new ProgressInputStream(inputStream);
						// The pushback capacity equals the sniff buffer size, so every byte read
						// for sniffing can be pushed back.
						pbInputStream = new PushbackInputStream(pis, 1024);
						boolean bRDF = true, bAtom = true, bRSS = true;
						// read first 1024 bytes so we can decide which parser to use
						byte[] buffer = new byte[1024];
						int nRead = 0;
						// One read may return fewer than 1024 bytes, or -1 at end of stream.
						nRead = pbInputStream.read(buffer);

						String firstChunk = new String(buffer);


						// The markers are tested independently, so more than one rule set can be
						// registered. For example, a chunk starting "<?xml version=\"1.0\"?><rss
						// version=\"2.0\">" sets only bRSS.
						bRDF = firstChunk.contains("<rdf:RDF");
						bAtom = firstChunk.contains("<feed");
						bRSS = firstChunk.contains("<rss");

						if (nRead > 0) {
							// Puts the sniffed bytes back so the parser reads the stream from its
							// first byte.
							pbInputStream.unread(buffer, 0, nRead);
						}
						
						// no recognised format. Assume RSS or Atom
						if (!bRDF && !bAtom && !bRSS) {
							// Example: a chunk with none of the three markers registers both RSS
							// and Atom rules.
							bRSS = true;
							bAtom = true;							
						}
						
						ArrayList<ParseRule> configs = new ArrayList<ParseRule>();
						if(bRDF){
							// RDF gets both feed-level and item-level rules. Every registration on
							// this path passes true as the last argument, while the flickr branch
							// passes false.
							parserRegistry.addParsers(configs, new RdfFeedParser(), bMediaSupport, bYouTube, true);
							parserRegistry.addParsers(configs, new RdfItemParser(), bMediaSupport, bYouTube, true);
						}
						if(bRSS){
							parserRegistry.addParsers(configs, new RssFeedParser(bMediaSupport), bMediaSupport, bYouTube, true);
						}
						if(bAtom){
							parserRegistry.addParsers(configs, new AtomFeedParser(), bMediaSupport, bYouTube, true);
						}
						ParseRule parsers[] =  configs.toArray(new ParseRule[configs.size()]);	
						FeedParser<FeedItemHandler> newParser = new FeedParser<FeedItemHandler>( parsers );
						// Published before parse so onDestroy can cancel it while parse blocks.
						activeParser = newParser;
						newParser.parse(pbInputStream, itemHandler);
						// Reached only when parse returns without throwing; any exception leaves
						// it false, which suppresses the deletion below.
						bParsed = true;

					} catch (ParseException e) {
						postMessage(getString(R.string.error_parsing_xml));
					} catch (Exception e) {
						// other reading and parsing failures are reported; the streams are closed below
						postMessage(e.getMessage());
					}
					finally {
						// The pushback stream is closed first, then the raw or gzip stream. An
						// IOException thrown while closing falls to the outer catch.
						if (pbInputStream != null) {
							pbInputStream.close();
						}
						inputStream.close();
					}

				} catch (UnknownHostException e) {
					// UnknownHostException is caught before its superclass IOException so that it
					// gets its own message.
					postMessage(getString(R.string.unable_to_resolve_host));
				} catch (IOException e) {
					postMessage(e.getMessage());

				} catch (IllegalArgumentException e) {
					postMessage(e.getMessage());
				}
				catch (IllegalStateException e) {
					// IllegalStateException is reported with a fixed invalid-URL message rather
					// than its own text.
					postMessage(getString(R.string.invalid_url_unable_to_process_data));;
				} finally {
					// Runs on every path, releasing the client's connections even after errors.
					httpClient.getConnectionManager().shutdown();
				}
			}
			else {
				// flickr
				
				ContentResolver resolver = getContentResolver();
			
				// The flickr path always keeps the source and never treats the feed as pinterest.
				itemHandler = new FeedItemHandler(resolver, channelId, true, false);
				System.setProperty("httpclient.useragent", "com.mivorio.dev5.app197875");

				HttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				try {
					HttpGet httpGet = new HttpGet(feedUrl);
					httpParams.setParameter("http.socket.timeout", new Integer(10000));
					HttpClientParams.setRedirecting(httpParams,false);
					HttpResponse resp = httpClient.execute(httpGet);

					InputStream inputStream = resp.getEntity().getContent();
					PushbackInputStream pbInputStream = null;

					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(inputStream);
					}
					
					try {
						// No format sniffing here, so nothing is read ahead or pushed back.
						pbInputStream = new PushbackInputStream(inputStream, 1024);
								
						ArrayList<ParseRule> configs = new ArrayList<ParseRule>();
						// Only RSS rules with media support on, and false as the last argument,
						// unlike the general path.
						parserRegistry.addParsers(configs, new RssFeedParser(true), true, false, false);
						ParseRule parsers[] =  configs.toArray(new ParseRule[configs.size()]);	
						FeedParser<FeedItemHandler> newParser = new FeedParser<FeedItemHandler>( parsers );
						activeParser = newParser;						
						newParser.parse(pbInputStream, itemHandler);
						bParsed = true;

					} catch (ParseException e) {
						postMessage(getString(R.string.error_parsing_xml));

					} catch (Exception e) {
						// other reading and parsing failures are reported; the streams are closed below
						postMessage(e.getMessage());
					}
					finally {
						if (pbInputStream != null) {
							pbInputStream.close();
						}
						inputStream.close();
					}

				} catch (UnknownHostException e) {
					postMessage(getString(R.string.unable_to_resolve_host));
				} catch (IOException e) {
					postMessage(e.getMessage());

				} catch (IllegalArgumentException e) {
					postMessage(e.getMessage());
				}
				catch (IllegalStateException e) {
					postMessage(getString(R.string.invalid_url_unable_to_process_data));
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
				
			
			// signal end of parser
			activeCount--;
			
			// check to see if items not in this feed should be deleted
			if (bParsed && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {						
				ContentResolver resolver = getContentResolver();
				// Removes this channel's rows whose last_update is earlier than dateBeforeRefresh.
				resolver.delete(ChannelItemsProvider.CONTENT_URI, "channel_id= ? AND last_update < ?", new String[] {String.valueOf(channelId), dateBeforeRefresh});
			}
			
			
			
			// alert any receivers when counter reaches zero 
			
			if (activeCount==0) {
				// Carries the same URL extra as FEED_STARTING, with STARTING false.
				Intent bi2 = new Intent();
				bi2.setAction("com.mivorio.dev5.app197875.intent.action.FEED_PROCESSED");
				bi2.addCategory(Intent.CATEGORY_DEFAULT);
				bi2.putExtra("URL", feedUrl);
				bi2.putExtra("STARTING", false);
				sendBroadcast(bi2);
			}

			// Cleared so that a later onDestroy does not cancel a parser that has already
			// finished.
			if (activeParser != null) {
				activeParser = null;
			}
		}
	}
}

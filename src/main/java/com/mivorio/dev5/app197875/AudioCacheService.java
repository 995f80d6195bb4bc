/*
 * Keeps a cache of downloaded audio files and drives three helper services by intent:
 * FileDownloader fetches files, while AudioCacheSaver and AudioCacheLoader write and read the
 * whole cache map. The AudioCache methods forward to the `cache` map, and clients reach them
 * through the binder or through the actions handled in onStartCommand. Results come back as
 * broadcasts to three nested receivers registered in onCreate. Those receivers update item status
 * and rebroadcast under this service's own action names. Saving and loading share state:
 * savingFile and loadingFile block repeat requests for the same name, and pendingFileName holds a
 * load that waits until the current cache has been saved.
 */
package com.mivorio.dev5.app197875;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	CacheListener listener;
	/**
	 * True from startLoading until the loader receiver sees LOADED, CANCELLED or ERROR for
	 * loadingFile.
	 */
	boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the save file whose contents are now in `cache`; set only on a LOADED broadcast.
	 * requestLoad compares against it, and onDestroy saves back to it.
	 */
	String loadedFileName = "";
	/**
	 * Save file being loaded right now, or "" when idle. startLoading skips a second request for
	 * the same name, and the loader receiver ignores broadcasts for any other name.
	 */
	String loadingFile;
	/**
	 * Load that is waiting for the current cache to be saved first; the saver receiver starts it
	 * on SAVED, CANCELLED or ERROR.
	 */
	String pendingFileName = "";
	private final Handler handler = new Handler();
	private AudioCacheSaverReceiver saverReceiver;
	boolean saving;
	/**
	 * Save file being written right now, or "" when idle; it guards startSaving and filters saver
	 * broadcasts the same way loadingFile does.
	 */
	String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Replaced by the map carried in a LOADED broadcast and set to null in onDestroy, which is why
	 * every forwarding method checks for null.
	 */
	AudioCache cache = new AudioCacheMap();
	
	/**
	 * Error broadcast carrying only a message and no file extra; used for download errors that
	 * arrive with a message.
	 */
	void broadcastFileError(String errorMsg){
		Intent broadcastIntent = new Intent();
		// Each broadcast adds CATEGORY_DEFAULT, so a listener's IntentFilter must list that
		// category to match, since every category on an intent has to be in the filter.
		broadcastIntent.setAction(bcast_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		sendBroadcast(broadcastIntent);
	}
	void broadcastError(String fileName, String error){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastIntent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcastIntent);
	}
	/**
	 * Error broadcast with an empty file extra and no message; used for download errors without a
	 * message and for failed saves or loads.
	 */
	void broadcastError(){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcastIntent);
	}
	void broadcastCancelled(String fileName){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
	void broadcastSaved(String fileName){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
	void broadcastLoaded(String fileName){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * This and the following AudioCache methods forward to `cache` and, when it is null, return a
	 * neutral value: an empty item, "", false, -1 or NONE.
	 */
	@Override
	public CacheItem getItem(String fileName) {
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		// Stored on the service only and not passed on to `cache`.
		this.listener = listener;
	}

	@Override
	public void setProgress(String fileName, int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
	}

	@Override
	public void setProgressStatus(String fileName, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(fileName, progress, status);
		}
	}

	@Override
	public void setStatus(String fileName, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	@Override
	public void setFilePath(String fileName, String path) {
		if (cache != null) {
			cache.setFilePath(fileName, path);
		}
	}

	@Override
	public void setComplete(String fileName, boolean complete) {
		if (cache != null) {
			cache.setComplete(fileName, complete);
		}

	}
	
	@Override
	public boolean contains(String fileName) {
		return cache != null ? cache.contains(fileName) : false;
	}

	@Override
	public boolean isDownloaded(String fileName) {
		return cache != null ? cache.isDownloaded(fileName) : false;
	}

	@Override
	public int getProgress(String fileName) {
		// -1 stands for "no progress known" when there is no cache.
		return cache != null ? cache.getProgress(fileName) : -1;
	}

	@Override
	public CacheStatus getStatus(String fileName) {
		return cache != null ? cache.getStatus(fileName) : CacheStatus.NONE;
	}

	@Override
	public String getFilePath(String fileName) {
		return cache != null ? cache.getFilePath(fileName) : "";
	}

	@Override
	public String getItemName(String path) {
		return cache != null ? cache.getItemName(path) : "";
	}

	@Override
	public String createFilePath(String fileName) {
		return cache != null ? cache.createFilePath(fileName) : "";
	}

	/**
	 * Returns true if the request was handled, either because a cached copy already exists on disk
	 * or because a download was queued. Returns false for a null cache, an empty name or no
	 * network. For example, with overwrite false, an item marked downloaded whose file has since
	 * been removed falls through and is downloaded again.
	 */
	public boolean download(String fileName, boolean overwrite,
			boolean playWhenReady) {
		if (cache == null || fileName == null || fileName.length() <= 0) {
			return false;
		}
		if (!overwrite && cache.isDownloaded(fileName)) {
			String localPath = cache.getFilePath(fileName);

			// The cache flag alone is not trusted; the file must also still exist before
			// ALREADY_IN_CACHE is reported.
			if (new File(localPath).exists()) {
				cache.setStatus(fileName, CacheStatus.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(bcast_ALREADY_IN_CACHE);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FROM_URI,fileName);
				broadcastIntent.putExtra(EXTRA_TO_PATH,localPath);
				broadcastIntent.putExtra(EXTRA_AUTOPLAY, playWhenReady);
				sendBroadcast(broadcastIntent);

				return true;
			}
		}
		
		if (NetworkChecker.isAvailable()) {
			cache.setStatus(fileName, CacheStatus.QUEUED);
			// Creates the cache directory so the downloader has somewhere to write the target
			// path.
			new File(cache.getCacheDirectory()).mkdirs();
			String localPath = cache.createFilePath(fileName);
			// The path is stored on the item before the download starts, so the path sent to
			// FileDownloader and the one later read back from the cache are the same.
			cache.setFilePath(fileName, localPath);
			Intent i = new Intent(this, FileDownloader.class);
			i.putExtra(EXTRA_FROM_URI, fileName);
			i.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileName));
			i.putExtra(EXTRA_ACCEPT_HEADER, ALL_AUDIO);
			i.putExtra(EXTRA_AUTOPLAY, playWhenReady);
			i.putExtra(EXTRA_OVERWRITE,overwrite);
			ArrayList<String> list = new ArrayList<String>();
			list.add("text/html");
			i.putStringArrayListExtra(
					EXTRA_UNACCEPTABLE_MIME_TYPES,
					list);
			startService(i);
			return true;
		}
		return false;
	}

	void broadcastDownloading(String fileName, String localPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fileName);
		broadcastIntent.putExtra(EXTRA_TO_PATH, localPath);
		sendBroadcast(broadcastIntent);
	}

	void broadcastDownloaded(String fileName, String localPath, boolean play) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fileName);
		broadcastIntent.putExtra(EXTRA_TO_PATH, localPath);
		broadcastIntent.putExtra(EXTRA_AUTOPLAY, play);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The status goes out as the enum's name() string, so receivers must turn it back with
	 * CacheStatus.valueOf.
	 */
	void broadcastStatusChange(String fileName, CacheStatus status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcastIntent);
	}

	void broadcastDeleted(String file, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(bcast_DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, file);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(broadcastIntent);
	}


	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. QUEUED and every other
	 * status are left alone. The item becomes CANCELLED only when the downloader later broadcasts
	 * CANCELLED.
	 */
	public void cancelDownload(String file) {
		if (cache == null || file == null || file.length() == 0) {
			return;
		}
		CacheStatus status = cache.getStatus(file);
		if (status == CacheStatus.QUEUED) {
		} else if (status == CacheStatus.DOWNLOADING) {
			final Context context = getApplicationContext();
			Intent intent = new Intent(
					"com.mivorio.dev5.app197875.FileDownloader.action.CANCEL",
					null, context, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, file);
			startService(intent);
		}
	}

	/**
	 * Returns false for bad input or an item that is not downloaded, and true otherwise. An
	 * existing file is deleted in the background by FileDeleteTask, so true means the delete was
	 * started, not that it finished.
	 */
	public boolean deleteItem(String file) {
		if (cache == null || file == null || file.length() == 0)
			return false;
		if (!cache.isDownloaded(file)) {
			return false;
		}
		final String localPath = cache.getFilePath(file);
		// With no stored path there is nothing to delete, yet this still counts as handled.
		if (localPath == null || localPath.length() <= 0) {
			return true;
		}
		if (new File(localPath).exists()) {
			final FileDeleteTask task = new FileDeleteTask(new DeleteFileCallback(this,file,localPath));
			task.execute(localPath);
		} else {
			// The file is already gone from disk, so only the item's entry is reset: marked
			// incomplete and set to READY.
			cache.setComplete(file, false);
			cache.setStatus(file, CacheStatus.READY);
		}
		return true;
	}

	/**
	 * Action names this service uses for its own broadcasts; listeners filter on these strings.
	 */
	private static final String bcast_DOWNLOADING = "com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADING";
	private static final String bcast_DOWNLOADED = "com.mivorio.dev5.app197875.AudioCache.broadcast.DOWNLOADED";
	private static final String bcast_STATUS_CHANGE = "com.mivorio.dev5.app197875.AudioCache.broadcast.STATUS_CHANGE";
	private static final String bcast_DELETED = "com.mivorio.dev5.app197875.AudioCache.broadcast.DELETED";
	private static final String bcast_ALREADY_IN_CACHE = "com.mivorio.dev5.app197875.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Extra keys shared with the helper services and read by the nested receivers below, so both
	 * sides must use the same strings.
	 */
	static final String EXTRA_AUTOPLAY = "com.mivorio.dev5.app197875"+".extra.AUTOPLAY";
	static final String EXTRA_TO_PATH = "com.mivorio.dev5.app197875"+".extra.TO_PATH";
	static final String EXTRA_FROM_URI = "com.mivorio.dev5.app197875"+".extra.FROM_URI";
	private static final String EXTRA_ACCEPT_HEADER	= "com.mivorio.dev5.app197875"+".extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev5.app197875"+".extra.UNACCEPTABLE_MIME_TYPES";
	private static final String ALL_AUDIO = "audio/*";
	private static final String EXTRA_STATUS = "com.mivorio.dev5.app197875"+".extra.STATUS";
	private static final String EXTRA_FILE = "com.mivorio.dev5.app197875"+".extra.FILE";
	static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev5.app197875"+".extra.AUDIO_CACHE";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev5.app197875"+".extra.OVERWRITE";
	static final String EXTRA_FILENAME = "com.mivorio.dev5.app197875"+".extra.FILENAME";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev5.app197875"+".extra.ERROR_MESSAGE";
	private static final String bcast_CANCELLED = "com.mivorio.dev5.app197875.AudioCache.broadcast.CANCELLED";
	private static final String bcast_ERROR = "com.mivorio.dev5.app197875.AudioCache.broadcast.ERROR";
	private static final String bcast_LOADED = "com.mivorio.dev5.app197875.AudioCache.broadcast.LOADED";
	private static final String bcast_SAVED = "com.mivorio.dev5.app197875.AudioCache.broadcast.SAVED";

	/**
	 * Save file used when a save or load intent gives no file name.
	 */
	public static final String DEFAULT_SAVE_FILE_NAME = "com.mivorio.dev5.app197875_cache.dat";
	/**
	 * Actions handled by onStartCommand.
	 */
	private static final String ACTION_START = "com.mivorio.dev5.app197875.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev5.app197875.AudioCache.action.DOWNLOAD";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev5.app197875.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev5.app197875.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM = "com.mivorio.dev5.app197875.AudioCache.action.SET_ITEM";
	private static final String ACTION_DELETE = "com.mivorio.dev5.app197875.AudioCache.action.DELETE";

	@Override
	public void onCreate() {
		NetworkChecker.init(this);
		// A fresh map replaces a null cache or the shared AudioCacheMap.DEFAULT, so this service
		// writes into a map of its own.
		if (cache == null || cache == AudioCacheMap.DEFAULT) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new AudioCacheListener(this));
		// Each receiver is created and registered only when its field is null, and its busy flags
		// are reset with it; onDestroy unregisters each one and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU) on, the call takes an export flag; RECEIVER_NOT_EXPORTED
		// stops other apps from delivering to these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Dispatches on the intent's action. START and SET_ITEM do nothing; save and load fall back to
	 * DEFAULT_SAVE_FILE_NAME; download and delete use the FROM_URI extra. START_NOT_STICKY means
	 * the system does not recreate the service after it is killed unless a new intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent
					.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = AudioCacheService.DEFAULT_SAVE_FILE_NAME;
			}
			startSaving(fileName);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent
					.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = AudioCacheService.DEFAULT_SAVE_FILE_NAME;
			}
			startLoading(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fileName = intent
					.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean playWhenReady = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fileName,overwrite,playWhenReady);
		} else if (action.equals(ACTION_DELETE)) {
			String fileName = intent
					.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fileName);
		}
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Sends the whole cache to AudioCacheSaver as a parcelable extra, which requires `cache` to be
	 * an AudioCacheMap. A second request for the file already being saved is dropped. saving and
	 * savingFile are set before startService so that the saver's reply can be matched.
	 */
	void startSaving(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (fileName.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, fileName);
		saving = true;
		savingFile = fileName;
		startService(intent);
	}

	/**
	 * Switches to a different save file without losing unsaved changes. With nothing loaded yet,
	 * the file is loaded at once. For example, with "a.dat" loaded and "b.dat" requested, b.dat
	 * becomes pending and a.dat is saved; the saver receiver then loads b.dat. Asking for the file
	 * already loaded only clears any pending request.
	 */
	public void requestLoad(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (loadedFileName == null || loadedFileName.length() == 0) {
			startLoading(fileName);
		}
		else{
			if(!fileName.equals(loadedFileName)){
				pendingFileName = fileName;
				startSaving(loadedFileName);
			}
			else{
				pendingFileName = "";
			}
		}
	}
	/**
	 * Loading runs in AudioCacheLoader, and the new map arrives later in a LOADED broadcast. If
	 * this load is the pending one, the pending request is cleared so it will not be started
	 * twice.
	 */
	void startLoading(String fileName){
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (fileName.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		loading = true;
		loadingFile = fileName;
		this.startService(intent);
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {		 
		// The binder wraps this instance so that bound clients can call its methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}




	/**
	 * Receivers are unregistered first, which clears savingFile so that the final startSaving is
	 * not blocked by an earlier save of the same file. That save must run before `cache` is
	 * nulled, because startSaving returns early when there is no cache. Its outcome is never seen
	 * here because the saver receiver is already gone. If nothing was loaded, loadedFileName is
	 * empty and no save happens.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		startSaving(this.loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}
	
	

	/**
	 * Turns FileDownloader broadcasts into item status changes and this service's own broadcasts.
	 * Broadcasts for files the cache does not contain are ignored. CANCELLED only sets the status
	 * and sends nothing here. ERROR sends broadcastFileError when a message is present and
	 * broadcastError otherwise.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService svc) {
			service = svc;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fileName != null && fileName.length() > 0
						&& service.cache.contains(fileName)) {
					String localPath = intent
							.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setStatus(fileName, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fileName, localPath);
				}

			}
			// This is a separate `if` rather than `else if`, so a DOWNLOADING broadcast still goes
			// through the remaining checks, which it does not match.
			if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fileName != null && fileName.length() > 0
						&& service.cache.contains(fileName)) {
					String localPath = intent
							.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// The item is marked complete, which is what isDownloaded and a later download
					// call with overwrite false rely on.
					service.cache.setComplete(fileName, true);
					service.cache.setStatus(fileName, CacheStatus.DOWNLOADED);
					boolean play = intent.getBooleanExtra(
							AudioCacheService.EXTRA_AUTOPLAY, false);
					service.broadcastDownloaded(fileName, localPath, play);
				}

			} else if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fileName != null && fileName.length() > 0
						&& service.cache.contains(fileName)) {
					service.cache.setStatus(fileName, CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev5.app197875.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fileName != null && fileName.length() > 0
						&& service.cache.contains(fileName)) {
					service.cache.setStatus(fileName, CacheStatus.ERROR);
					String errorMsg = intent
							.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					if (errorMsg != null && errorMsg.length() > 0) {
						service.broadcastFileError(errorMsg);
					} else {
						service.broadcastError();
					}
				}

			}
		}
	}

	/**
	 * Any outcome of a save matching savingFile, whether SAVED, CANCELLED or ERROR, ends the save
	 * and starts the pending load. A load queued by requestLoad therefore still goes ahead when
	 * the save failed or was cancelled. Broadcasts for any other name are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService svc) {
			service = svc;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.savingFile)) {
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFileName != null
							&& service.pendingFileName.length() > 0) {
						service.startLoading(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.savingFile)) {
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFileName != null
							&& service.pendingFileName.length() > 0) {
						service.startLoading(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev5.app197875.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if (service.pendingFileName != null
							&& service.pendingFileName.length() > 0) {
						service.startLoading(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * On LOADED, the map parceled in the broadcast replaces `cache` and loadedFileName is updated.
	 * CANCELLED and ERROR only clear the loading state and broadcast, leaving the current cache
	 * and loadedFileName unchanged.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService svc) {
			service = svc;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.loadingFile)) {
					service.loadedFileName = fileName;
					service.cache = (AudioCacheMap) intent
							.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					if (fileName.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}
					// The loaded map gets an AudioCacheLoaderListener built from this receiver,
					// not the AudioCacheListener that onCreate attached to the first map.
					service.cache.setListener(new AudioCacheLoaderListener(this));
					service.broadcastLoaded(fileName);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.loadingFile)) {
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.mivorio.dev5.app197875.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
}

/*
 * Streams a list of tracks inside an Android service and keeps a foreground notification, a
 * lock-screen remote control client and local broadcasts to bound clients in step with playback. A
 * client calls the public play(json, pos, bitmap), which stops the current player, stores the
 * track array and index, and queues the private play(int) on a single-thread executor; that
 * resolves a stream URL, posts the notification and starts asynchronous preparation. onPrepared
 * starts audio and a self-renewing updatenot chain that refreshes elapsed time about every second,
 * and onCompletion moves to the next track or tears everything down. Media keys arrive as
 * "remotekey" local broadcasts, and a paused player is closed by threadclose after about 30
 * seconds unless resumed. Fields such as mediaPlayer, curplay, brani and the thread references are
 * shared and written from several threads.
 */
package it.rockit.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import it.rockit.android.diskcache.DiskLruImageCache;
import it.rockit.android.helper.dowloader;
import it.rockit.android.helper.mediabroadcast;
import it.rockit.android.helper.param;
import it.rockit.android.helper.utility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*

    MEDIAPLAYER SERVICE
 */

public class mp3player extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	
	/**
	 * Notification id used by both notify and startForeground, so each updatenot refresh replaces
	 * the same notification; the leading zero makes this an octal literal whose value is 1.
	 */
	private static final int			not_album							= 001;
	/**
	 * Value of the "azione" extra that onStartCommand maps to stopandclose; also the request code
	 * of the notification stop button's PendingIntent.
	 */
	private static final int			stop								= 3340;

	/**
	 * Newest link of the updatenot chain; setting quit on it ends the chain because each link
	 * hands its quit flag to the next one it starts.
	 */
	private updatenot					Thread_update;
	private AudioManager				audioManager;
	private RemoteControlClient			myRemoteControlClient;
	private ComponentName				myEventReceiver;

	private final IBinder				mBinder								= new MyBinder();
	/**
	 * True between onBind and onUnbind; the UI broadcasts are sent only while true, and
	 * stopandclose calls stopSelf only while false.
	 */
	private boolean						binded								= false;

	/**
	 * Pending auto-close timer started on pause; setting its termina flag cancels it.
	 */
	private threadclose					threadClose;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	DataUpdateReceiverMP3				dataUpdateReceiver					= new DataUpdateReceiverMP3(this);

	/**
	 * True from play(json, ...) until onPrepared or stop; while true update_remote shows the
	 * buffering text and onBind reports track counts of 0.
	 */
	protected boolean					isDownloading						= false;
	private NotificationCompat.Builder	notification;

	private LocalBroadcastManager		mLocalBroadcastManager;
	MediaPlayer							mediaPlayer;
	/**
	 * Cover bitmap shared by the notification and the remote control artwork; in cronologia mode
	 * it is recycled and cleared on every track change.
	 */
	Bitmap								immagine;
	private int							curplay;
	private JSONArray					brani;
	/**
	 * In normal mode the whole JSON given to play; in cronologia mode each track's own
	 * "dati_album" object, or null.
	 */
	JSONObject							current_album;
	DiskLruImageCache					imagecache							= null;

	private RemoteViews					remoteViews;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notifications left over from an earlier instance before anything is posted.
		mNM.cancelAll();
		utility.info("inizio mp3player");
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		dataUpdateReceiver.registerLocalBroadcast(mLocalBroadcastManager);
	}

	/**
	 * True whenever a MediaPlayer object exists, including while preparing or paused, not only
	 * while audio is sounding.
	 */
	public boolean isPlaying()
	{

		if (mediaPlayer != null)
			return true;
		else
			return false;
	}

	/**
	 * Returning false asks the system not to call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent i)
	{


		binded = false;

		return false;
	}

	/**
	 * Lets in-process clients reach the service object directly.
	 */
	public class MyBinder extends Binder
	{
		public mp3player getService()
		{
			return mp3player.this;
		}
	}

	private JSONObject	currentJson;
	int					trackcount				= 0;

	/**
	 * The only handled action is stop, sent by the notification button; START_NOT_STICKY means the
	 * system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		utility.info("onStartCommand ");
		if (intent != null)
		{
			int a = intent.getIntExtra("azione", 0);
			switch (a)
			{
				case stop:
				{
					stopandclose();
				}
					break;
				default:
					break;
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Stops the player and drops the notification, tells bound clients, then unregisters the media
	 * button receiver and remote control client and nulls them so the next play(int) registers
	 * them afresh; the service stops itself only when nobody is bound.
	 */
	private void stopandclose()
	{


		stop(true);
		sendplay();
		if (audioManager != null)
		{
			if (myRemoteControlClient != null)
				audioManager.unregisterRemoteControlClient(myRemoteControlClient);
			if (myEventReceiver != null)
				audioManager.unregisterMediaButtonEventReceiver(myEventReceiver);
			audioManager = null;
			myRemoteControlClient = null;
			myEventReceiver = null;
		}
		if (!binded)
			this.stopSelf();
		utility.info("stopForeground");
		stopForeground(true);


	}

	/**
	 * Builds and posts the playback notification for brani[curplay] and fills the remote control
	 * metadata; runs from play(int)'s executor task, so the cover download in getimagesync does
	 * not block the main thread. A failure while reading track data is logged and the notification
	 * is still posted.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showNotification()
	{

		notification = new NotificationCompat.Builder(this);
		remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
		notification.setContentTitle(getString(R.string.app_name));
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		      notification.setSmallIcon(R.drawable.ic_launcher_alt);
		 else
			notification.setSmallIcon(R.drawable.ic_launcher);
		JSONObject brano;

		try
		{
			brano = brani.getJSONObject(curplay);

			if (myRemoteControlClient != null)
			{
				RemoteControlClient.MetadataEditor editor = myRemoteControlClient.editMetadata(false);
				if (current_album != null) editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, current_album.optString("de_titolo", ""));
				else
					editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, brano.optString("band", ""));
				editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, brano.optString("band", ""));
				editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, brano.optString("de_titolo", ""));
				// Artwork choice: an existing usable bitmap is reused; otherwise, with an album,
				// its cover is fetched synchronously; otherwise the launcher icon is kept only in
				// immagine for the notification image below.
				if (immagine != null && !immagine.isRecycled()) editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, immagine);
				else if (current_album != null)
				{
					if (immagine != null && !immagine.isRecycled())
					{
						immagine.recycle();
						immagine = null;
					}
					immagine = getimagesync(utility.get_url(current_album.optString("copertina", "")));
					editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, immagine);
				}
				else
					immagine = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();


				editor.apply();
			}
			remoteViews.setTextViewText(R.id.titolo, brano.optString("de_titolo", ""));
			notification.setContentTitle(brano.optString("de_titolo", ""));
			remoteViews.setTextViewText(R.id.artista, brano.optString("band", ""));
			String g = "";
			if (current_album != null) g = current_album.optString("de_titolo", "");
			remoteViews.setTextViewText(R.id.album, g);
			notification.setContentText(g + " - " + brano.optString("band", ""));



		}
		catch (Exception e)
		{
			utility.err(e);
		}
		if (immagine != null && !immagine.isRecycled())
		{
			remoteViews.setImageViewBitmap(R.id.immagine, immagine);
			notification.setLargeIcon(immagine);
		}


		// The stop button sends a service intent carrying azione=stop, which onStartCommand turns
		// into stopandclose.
		Intent se = new Intent(this, mp3player.class);
		se.putExtra("azione", stop);
		remoteViews.setOnClickPendingIntent(R.id.stop, PendingIntent.getService(this, stop, se, PendingIntent.FLAG_UPDATE_CURRENT));

		// Fills the elapsed-time text before the notification is built.
		update_remote();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Tapping the notification opens MainApp in cronologia mode, otherwise the detail screen
		// for the album with its declared parent stack.
		if (cronologia == true)
		{
			Intent i = new Intent(this, MainApp.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("fromintent", true);
			stackBuilder.addNextIntent(i);
		}
		else
		{
			Intent i = new Intent(this, detail.class);
			// In this branch current_album holds the json passed to play, which sets it whenever
			// cronologia is false.
			i.putExtra("json", current_album.toString());
			i.putExtra("fromintent", true);
			stackBuilder.addParentStack(detail.class);
			stackBuilder.addNextIntent(i);
		}
		PendingIntent contentIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(contentIntent);
		Notification not = notification.build();

		// FLAG_NO_CLEAR keeps the notification from being swiped away while a track is loaded.
		not.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// The expanded layout uses the custom RemoteViews on API 16 and later.
			not.bigContentView = remoteViews;
		}

		mNM.notify(null, not_album, not);
		this.startForeground(not_album, not);

	}

	/**
	 * Sets the time text and playback state in three cases: playing gives the formatted position
	 * and PLAYING; not playing, not downloading and position at most 3,000,000 ms gives the
	 * position and PAUSED (for example a pause at 65,000 ms); anything else shows the buffering
	 * text and leaves the state unchanged. A player in a state that refuses getCurrentPosition
	 * throws, and that is logged.
	 */
	private void update_remote()
	{
		if (remoteViews != null)
		{
			try
			{
				if (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					String info = utility.formattime(mediaPlayer.getCurrentPosition());
					remoteViews.setTextViewText(R.id.tempo, info);
					sendinfo(info);
					state(RemoteControlClient.PLAYSTATE_PLAYING);
				}
				else
				{
					if (!isDownloading && mediaPlayer != null && mediaPlayer.getCurrentPosition() <= 3000000)
					{
						String info = utility.formattime(mediaPlayer.getCurrentPosition());
						remoteViews.setTextViewText(R.id.tempo, info);
						sendinfo(info);
						state(RemoteControlClient.PLAYSTATE_PAUSED);
					}
					else
					{

						remoteViews.setTextViewText(R.id.tempo, getString(R.string.buffering));
						sendinfo(getString(R.string.buffering));
					}
				}
			}
			catch (Exception e)
			{
				utility.err(e);
			}
		}
	}

	/**
	 * One link of a refresh chain: sleeps 980 ms, refreshes time and notification, then starts its
	 * successor, so refreshes continue until quit is set on the current link.
	 */
	class updatenot extends Thread
	{
		public boolean quit = false;

		@SuppressLint("NewApi")
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(980);
				if (quit)
				{
					// A newer chain may already be in Thread_update; only this one's own entry is cleared.
					if (Thread_update == this) Thread_update = null;
					return;
				}
				// Runs before the notification is rebuilt so the new time text is in the
				// RemoteViews.
				update_remote();
				if (notification != null)
				{

					// Rebuilds from the builder kept by showNotification so the updated
					// RemoteViews appear.
					Notification not = notification.build();
					not.flags |= Notification.FLAG_NO_CLEAR;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						not.bigContentView = remoteViews;
					}
					// quit is checked again because stop may have set it during the refresh above.
					if (!quit)
						mNM.notify(not_album, not);
				}
				Thread_update = new updatenot();
				// The successor inherits quit, so a quit set after the check at the top still ends
				// the chain at the next link.
				Thread_update.quit = quit;
				Thread_update.start();
			}
			catch (Exception e)
			{
				utility.err(e);
			}
		}
	}

	private NotificationManager	mNM;

	/**
	 * Reports a played track id to the history API with the user's id and token; nothing is sent
	 * when getAuth returns null. play(int) runs it on its own thread, and only when cronologia is
	 * false.
	 */
	class setCronologia_run implements Runnable
	{
		private String	brano;

		public setCronologia_run(String brano)
		{
			this.brano = brano;

		}

		@Override
		public void run()
		{
			ArrayList<param> p = new ArrayList<param>();

			p.add(new param("play", brano));

			String[] a = utility.getAuth(mp3player.this);


			if (a != null)
			{
				p.add(new param("token", a[1]));
				p.add(new param("id_user", a[0]));
				p.add(new param("android", 1));

				String url_s = utility.baseurl_ssl + service.api_cronologia + "?" + service.encode_forGET(p);

				service.getj(url_s);

			}
		}
	}

	void create_imagecache()
	{
		System.gc();
		// Created once and reused: a disk cache of 10 MiB (1024 * 1024 * 10 = 10,485,760 bytes)
		// storing JPEG at quality 70.
		if (imagecache == null) imagecache = new DiskLruImageCache(this, "image_rockit", 1024 * 1024 * 10, Bitmap.CompressFormat.JPEG, 70, false);
	}

	/**
	 * Returns the bitmap for url from the cache, or downloads the whole stream, decodes it and
	 * stores the raw bytes under url if not already present; returns null for a null url or a
	 * failed download. Blocks on the network, so callers must be off the main thread.
	 */
	public Bitmap getimagesync(String url)
	{
		Bitmap bitmap = null;

		if (url != null)
		{
			utility.info("Carico immagine");

			create_imagecache();
			bitmap = imagecache.getBitmap(url);
			if (bitmap == null || bitmap.isRecycled())
			{

				try (InputStream in = new URL(url).openStream())
				{
					byte[] ss = IOUtils.toByteArray(in);
					if (ss != null) bitmap = BitmapFactory.decodeByteArray(ss, 0, ss.length);
					if (imagecache != null && url != null && ss != null && !imagecache.containsKey(url)) imagecache.put(url, ss);

				}
				catch (Exception e)
				{
					utility.err(e);
				}
			}
			else
				utility.info("image cache");
		}

		return bitmap;

	}

	/**
	 * Picks one suffix from the table by week: the calendar week of a GregorianCalendar built for
	 * Locale.ITALIAN, or the week field when it is not -1. k % 8 + 4 selects indices 4 to 11, so
	 * the first four entries are never picked; week 23 gives 23 % 8 = 7, index 11. A negative week
	 * other than -1 yields an index below 4.
	 */
	public String getkey()
	{
		String a[] = { "", "", "", "", "-SALT_PLACEHOLDER_1", "-SALT_PLACEHOLDER_2", "-SALT_PLACEHOLDER_3", "-SALT_PLACEHOLDER_4", "-SALT_PLACEHOLDER_5", "-SALT_PLACEHOLDER_6", "-SALT_PLACEHOLDER_7", "-SALT_PLACEHOLDER_8" };
		int k = 0;
		GregorianCalendar cal = new GregorianCalendar(Locale.ITALIAN);
		k = cal.get(GregorianCalendar.WEEK_OF_YEAR);

		if (week != -1)
		{
			utility.info("WEEK JSON");
			k = week;
		}
		k = k % 8;
		k += 4;
		return a[k];

	}

	/**
	 * Prepares playback of brani[g]: cancels any pause timer, registers audio focus, media buttons
	 * and the remote control client once per session, replaces the MediaPlayer, then queues the
	 * network work on the executor.
	 */
	private void play(final int g)
	{

		if (threadClose != null) threadClose.termina = true;
		threadClose = null;

		// audioManager is null on first use and after stopandclose, which is what triggers
		// registration here.
		if (audioManager == null)
		{

			myEventReceiver = new ComponentName(getPackageName(), mediabroadcast.class.getName());
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener()
			{
				@Override
				public void onAudioFocusChange(int focusChange)
				{
					switch (focusChange)
					{
						case AudioManager.AUDIOFOCUS_GAIN:
							break;

						case AudioManager.AUDIOFOCUS_LOSS:
							break;

						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							break;

						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							break;
					}
				}
			}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			audioManager.registerMediaButtonEventReceiver(myEventReceiver);

			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(myEventReceiver);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

			if (myRemoteControlClient == null)
			{
				myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
			}
			audioManager.registerRemoteControlClient(myRemoteControlClient);

		}
		myRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
				| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

		if (mediaPlayer != null)
		{
			if (mediaPlayer.isLooping()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		// A partial wake lock keeps the CPU running while playing with the screen off.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);


		// Because the executor is single-threaded and play(int) itself runs on it when called from
		// play(json, ...), this task starts only after the current one ends.
		executor.execute(new Runnable()
		{

			@Override
			public void run()
			{



				try
				{

					JSONObject tr = brani.getJSONObject(g);

					// In cronologia mode each track carries its own album, so the old cover is
					// dropped and showNotification fetches the new one.
					if (cronologia == true)
					{
						if (immagine != null && !immagine.isRecycled())
						{
							immagine.recycle();
							System.gc();
						}
						immagine = null;
						if (tr.has("dati_album") && !tr.isNull("dati_album"))
						{
							current_album = tr.optJSONObject("dati_album");
						}
						else
							current_album = null;
					}
					String link = tr.getString("de_mp3");
					infosong(current_album != null ? current_album.optString("de_titolo", "") : "", tr.optString("de_titolo", ""), 0, 0);
					showNotification();
					state(RemoteControlClient.PLAYSTATE_BUFFERING);
					update_remote();
					String url;

					int idbrano = tr.optInt("id_brano", 0);

					Map<String, String> head = new HashMap<String, String>();
					HttpURLConnection conn = null;
					InputStream is = null;
					try
					{
						// First asks the server for a stream URL by track id, with a 10 s read and
						// 15 s connect timeout; the JSON answer must contain "url".
						URL urle = new URL(utility.baseurl_ssl + "web/include/ajax.play.php?id=" + idbrano + "&0k=okmobile");

						conn = (HttpURLConnection) urle.openConnection();
						conn.setReadTimeout(10000 /* milliseconds */);
						conn.setConnectTimeout(15000 /* milliseconds */);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);

						conn.connect();
						conn.getResponseCode();
						is = conn.getInputStream();

						Reader reader = new InputStreamReader(is, "UTF-8");
						// The whole answer, however many reads it arrives in.
						String ret = IOUtils.toString(reader);
						reader.close();

						JSONObject j = new JSONObject(ret);
						url = j.getString("url");
						if (url == null) throw new Exception("no url");
					}
					catch (Exception e)
					{
						utility.err(e);
						if (link.startsWith("http") && !link.startsWith("http://ww2.music-site.example")) url = link;
						else
						{
							if (link.startsWith("http://ww2.music-site.example"))
								url = link + "mobile";
							else
								url = "http://ww2.music-site.example" + link + "mobile";

							head.put("rockitID", dowloader.md5(url + getkey()));
							head.put("MOBILE_REF", "http://www.music-site.example/");
						}
					}
					finally
					{
						// Runs after either path so the lookup connection is always closed.
						if (is != null) is.close();
						if (conn != null) conn.disconnect();
					}
					utility.info(url);





					// head stays empty when the server lookup succeeded.
					mediaPlayer.setDataSource(mp3player.this, Uri.parse(url), head);

					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnPreparedListener(mp3player.this);
					mediaPlayer.setOnInfoListener(mp3player.this);
					mediaPlayer.setOnCompletionListener(mp3player.this);
					mediaPlayer.setOnErrorListener(mp3player.this);

					// Returns at once; onPrepared or onError follows.
					mediaPlayer.prepareAsync();

					// Every fourth track started while bound sends "inter": the count runs 1, 2,
					// 3, 4, broadcasts and resets; if unbound at 4 it keeps counting and fires
					// next at 8.
					trackcount++;
					if (trackcount % 4 == 0 && binded)
					{
						trackcount = 0;
						Intent in = new Intent("inter");
						mLocalBroadcastManager.sendBroadcast(in);
					}
					// Runs after prepareAsync, so a missing id skips only the history report.
					String id = tr.getString("id_brano");
					if (cronologia == false)
					{
						setCronologia_run r = new setCronologia_run(id);
						Thread t = new Thread(r);
						t.start();
					}
					else
						utility.info("NO CRONOLOGIA");

				}
				catch (Exception e)
				{
					utility.err(e);
				}
			}
		});

	}

	/**
	 * Sent only while bound; play(int) passes 0 and 0 for the counts while the track is still
	 * loading.
	 */
	protected void infosong(String album, String song, int curtrack, int totaltrack)
	{
		if (binded)
		{
			Intent in = new Intent("infosong");
			in.putExtra("album", album);
			in.putExtra("song", song);
			in.putExtra("curtrack", curtrack);
			in.putExtra("totaltrack", totaltrack);
			mLocalBroadcastManager.sendBroadcast(in);

		}
	}

	/**
	 * Ends the refresh chain, cancels the pause timer, stops listening to call state and releases
	 * the player; play(json, ...) passes false so the notification stays until showNotification
	 * replaces it.
	 */
	public void stop(boolean remove)
	{

		if (Thread_update != null)
		{
			Thread_update.quit = true;
			Thread_update = null;
		}

		if (threadClose != null) threadClose.termina = true;
		threadClose = null;
		isDownloading = false;
		if (mNM != null && remove) mNM.cancelAll();
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null)
		{
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (mediaPlayer != null)
		{
			try
			{
				if (mediaPlayer.isLooping()) mediaPlayer.stop();
			}
			catch (Exception e)
			{
				utility.err(e);
			}
			utility.info("RELEASE");
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	/**
	 * Mirrors onCreate and play(int): notifications, refresh chain, remote control registration,
	 * image cache memory and the local receiver.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mNM != null) mNM.cancelAll();
		if (Thread_update != null)
		{
			Thread_update.quit = true;
			Thread_update = null;
		}
		if (audioManager != null)
		{
			if (myRemoteControlClient != null)
				audioManager.unregisterRemoteControlClient(myRemoteControlClient);
			if (myEventReceiver != null)
				audioManager.unregisterMediaButtonEventReceiver(myEventReceiver);
		}
		if (imagecache != null) imagecache.clearMem();
		imagecache = null;
		mLocalBroadcastManager.unregisterReceiver(dataUpdateReceiver);
		utility.info("fine mp3player");
	}

	/**
	 * Sends the current track to the new client: while playing after preparation as position
	 * curplay + 1 of brani.length(), while loading with counts 0 and 0.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		binded = true;
		utility.info("ONBIND mp3");
		if (isPlaying() && !isDownloading)
		{
			JSONObject tr = brani.optJSONObject(curplay);

			if (tr != null) infosong(current_album != null ? current_album.optString("de_titolo", "") : "", tr.optString("de_titolo", ""), curplay + 1, brani.length());
		}
		else if (isPlaying() && isDownloading)
		{
			JSONObject tr = brani.optJSONObject(curplay);
			if (tr != null) infosong(current_album != null ? current_album.optString("de_titolo", "") : "", tr.optString("de_titolo", ""), 0, 0);
		}
		return mBinder;
	}

	/**
	 * Swiping the app away from recents stops playback and the service.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {

		stop(true);
		this.stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	void sendplay()
	{
		if (binded)
		{
			Intent in = new Intent("play");
			mLocalBroadcastManager.sendBroadcast(in);
		}
	}



	/**
	 * laststate is -1 until state() first runs; the play/pause key acts only when it is PAUSED or
	 * PLAYING.
	 */
	String	lastinfo	= "";
	int		laststate	= -1;

	void sendinfo(String h)
	{
		lastinfo = h;
		if (binded)
		{
			Intent in = new Intent("info");
			in.putExtra("content", h);
			mLocalBroadcastManager.sendBroadcast(in);
		}
	}

	/**
	 * Starts audio, replaces any running refresh chain so only one runs, publishes duration and
	 * PLAYING state, sends track info with counts and begins listening to call state, which stop
	 * undoes.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		isDownloading = false;
		mp.start();
		if (Thread_update != null)
		{
			Thread_update.quit = true;
			Thread_update = null;
		}


		Thread_update = new updatenot();
		Thread_update.start();


		RemoteControlClient.MetadataEditor editor = myRemoteControlClient.editMetadata(false);
		editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mp.getDuration());
		editor.apply();

		myRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
				| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
		state(RemoteControlClient.PLAYSTATE_PLAYING);
		JSONObject tr = brani.optJSONObject(curplay);
		if (tr != null) infosong(current_album != null ? current_album.optString("de_titolo", "") : "", tr.optString("de_titolo", ""), curplay + 1, brani.length());

		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null)
		{
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

	/**
	 * Relies on myRemoteControlClient being registered by play(int) before any call.
	 */
	private void state(int s)
	{
		myRemoteControlClient.setPlaybackState(s);
		laststate = s;
		if (binded)
		{
			Intent in = new Intent("state");
			in.putExtra("content", s);
			mLocalBroadcastManager.sendBroadcast(in);
		}
	}

	/**
	 * Pauses on ringing or an active call and starts on idle; the idle case starts any existing
	 * player that is not playing, including one paused by the user.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				// Phone going ringing
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.pause();
			}
			else if (state == TelephonyManager.CALL_STATE_IDLE)
			{
				// Phone idle
				if (mediaPlayer != null && !mediaPlayer.isPlaying())
					mediaPlayer.start();
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				// A call is dialing, active or on hold
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.pause();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Returning false leaves info events unhandled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		return false;
	}

	boolean			cronologia		= false;
	/**
	 * When not -1, getkey uses this instead of the calendar week.
	 */
	public int		week			= -1;
	/**
	 * Entry point for clients: stops the current track keeping the notification, selects
	 * cronologia or album mode from the "cronologia" field being "1", stores tracks and cover,
	 * then queues play(int). The queued task reads curplay when it runs, not when queued.
	 */
	public void play(JSONObject json, int pos, Bitmap bitmap)
	{
		stop(false);
		isDownloading = true;
		currentJson = json;
		if (json.has("cronologia") && json.optString("cronologia", "").equals("1"))
		{
			cronologia = true;
		}
		else
		{
			cronologia = false;
			current_album = json;
		}
		brani = json.optJSONArray("brani");
		curplay = pos;

		immagine = bitmap;
		try
		{


				executor.execute(new Runnable()
				{
					public void run()
					{
						play(curplay);
					}
				});

		}
		catch (Exception e)
		{

				utility.err(e);

		}

	}

	/**
	 * Static, so one worker serialises play tasks for every instance.
	 */
	static final ExecutorService	executor	= Executors.newSingleThreadExecutor();


	/**
	 * Continues with the next track reusing the cover, or closes after the last: with 10 tracks
	 * and curplay 9, 10 < 10 fails and stopandclose runs.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{

		if (curplay + 1 < brani.length())
		{
			try
			{
				curplay++;
				play(currentJson, curplay, immagine);
			}
			catch (Exception e)
			{
				utility.err(e);
			}
		}
		else
		{
			stopandclose();
		}
	}

	/**
	 * The error broadcast is sent whether or not a client is bound; returning true keeps
	 * onCompletion from being called.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		utility.err("ERRORE MEDIA " + what + " " + extra);
		Intent intenterr = new Intent("errore");
		intenterr.putExtra("reason", getString(R.string.erroremedia));
		mLocalBroadcastManager.sendBroadcast(intenterr);
		stopandclose();
		return true;

	}

	/**
	 * Handles "remotekey" local broadcasts carrying a KeyEvent under EXTRA_KEY_EVENT.
	 */
	public class DataUpdateReceiverMP3 extends BroadcastReceiver
	{
		private Context	context;

		public DataUpdateReceiverMP3(Context context)
		{
			this.context = context;
		}

		public void registerLocalBroadcast(LocalBroadcastManager mLocalBroadcastManager)
		{
			IntentFilter intentFilter = new IntentFilter("remotekey");
			mLocalBroadcastManager.registerReceiver(this, intentFilter);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (intent.getAction().equals("remotekey"))
			{
				utility.info("remotekey");
				KeyEvent ke = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
				switch (ke.getKeyCode())
				{
					// Stop is only logged.
					case KeyEvent.KEYCODE_MEDIA_STOP:
						utility.info("STOP");
						break;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
						utility.info("NEXT");
						// Next and previous move within the list bounds and restart through
						// play(json, ...).
						if (brani != null && curplay + 1 < brani.length())
						{
							try
							{
								curplay++;
								play(currentJson, curplay, immagine);
							}
							catch (Exception e)
							{
								utility.err(e);
							}
						}
						break;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						utility.info("PREVIOUS");
						if (curplay > 0 && brani != null)
						{
							try
							{
								curplay--;
								play(currentJson, curplay, immagine);
							}
							catch (Exception e)
							{
								utility.err(e);
							}
						}
						break;

					// Play and pause fall through into play/pause, so all three toggle: playing
					// pauses and starts the close timer, paused resumes and cancels it, and any
					// other last state closes the service.
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						utility.info("PLAY");
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						utility.info("PAUSA");
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						try
						{
							utility.info("PLAY_PAUSE");

							if (laststate == RemoteControlClient.PLAYSTATE_PAUSED || laststate == RemoteControlClient.PLAYSTATE_PLAYING)
							{
								if (mediaPlayer != null && mediaPlayer.isPlaying())
								{
									// The old timer is cancelled first so only one counts down.
									if (threadClose != null) threadClose.termina = true;
									threadClose = null;
									threadClose = new threadclose();
									threadClose.start();
									mediaPlayer.pause();
									state(RemoteControlClient.PLAYSTATE_PAUSED);
								}
								else if (mediaPlayer != null)
								{
									if (threadClose != null) threadClose.termina = true;
									threadClose = null;
									mediaPlayer.start();
									state(RemoteControlClient.PLAYSTATE_PLAYING);
								}
							}
							else
								stopandclose();

						}
						catch (Exception e)
						{
							utility.err(e);
						}

						break;

					default:
						break;
				}
			}

		}
	}


	/**
	 * Auto-close timer: counts up to 30 one-second sleeps and, unless termina was set, calls
	 * stopandclose, about 30 s after a pause. An interrupted sleep is logged and not counted.
	 */
	class threadclose extends Thread
	{
		boolean	termina	= false;

		@Override
		public void run()
		{
			int i = 0;
			while (!termina)
			{
				if (i >= 30) break;
				try
				{
					sleep(1000);
					i++;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// A timer cancelled during its last sleep exits the loop with termina set and does
			// nothing.
			if (!termina) stopandclose();
		}
	}

}

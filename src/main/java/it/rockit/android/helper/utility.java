/*
 * Static helpers: logging under one tag, site addresses and app-link tests, time and bitmap
 * formatting, and small stored settings. The settings go through get, set and delete. Each of
 * these opens the database through DbHelper, runs one statement on PARAMETRI keyed by tipo, and
 * closes it. They are synchronized on the class, so only one runs at a time.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import it.rockit.android.webbrowser;

import java.util.Locale;

/**
 * Shared helpers: logging, site addresses and links, and the values kept in DbHelper's PARAMETRI
 * table (login, notification badge, no-ads purchase).
 */
public class utility {
	private static final String TAG = "webzine";
	private static final String DB = "parametri.db";

	/**
	 * The site; the "baseurl" system property points both at another server (tests, the start).
	 */
	public static String baseurl_ssl = System.getProperty("baseurl", "https://www.music-site.example/");
	/**
	 * Both default addresses read the same property, so setting it moves plain and secure requests
	 * together; tests also assign these fields directly.
	 */
	public static String baseurl_nossl = System.getProperty("baseurl", "http://www.music-site.example/");

	public static void info(String s) {
		// String.valueOf turns null into "null", so Log never gets a null message.
		Log.i(TAG, String.valueOf(s));
	}

	public static void err(String s) {
		Log.e(TAG, String.valueOf(s));
	}

	public static void err(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}

	public static boolean appInstalled(String pkg, Context context) {
		try {
			// Flag 0 asks for no extra details; only the exception tells whether the package is
			// missing.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A site path becomes an address on the site; an address or "" comes back as it is.
	 */
	public static String get_url(String url) {
		// Example: "/img/a.jpg" and "img/a.jpg" both become baseurl_nossl followed by "img/a.jpg";
		// null becomes an empty string.
		if (url == null || url.length() == 0 || url.startsWith("http"))
			return url == null ? "" : url;
		return baseurl_nossl + (url.startsWith("/") ? url.substring(1) : url);
	}

	/*
	 * App links: webzine://album/<id>, compilation/<id>, brano/<id>, playlist/<id> and
	 * userplaylist/<user id>/<id>.
	 */
	public static boolean isalbum(String url) {
		// These match anywhere in the text, so a link of any scheme is recognised, not only
		// webzine.
		return url != null && url.contains("://album/");
	}

	public static boolean iscompilation(String url) {
		return url != null && url.contains("://compilation/");
	}

	public static boolean issong(String url) {
		return url != null && url.contains("://brano/");
	}

	public static boolean isplaylist(String url) {
		return url != null && url.contains("://playlist/");
	}

	public static boolean isuserplaylist(String url) {
		return url != null && url.contains("://userplaylist/");
	}

	/**
	 * Always true, so drawer positions are always shifted by one for the festival header.
	 */
	public static boolean isMiami() {
		return true;
	}

	public static void openlink(Context context, String url) {
		Intent i = new Intent(context, webbrowser.class);
		i.putExtra("url", url);
		context.startActivity(i);
	}

	/**
	 * Milliseconds as minutes and seconds, e.g. 65000 gives "01:05".
	 */
	public static String formattime(int ms) {
		// Minutes are not wrapped into hours: 3725000 ms gives "62:05". The fixed Locale keeps the
		// digits ASCII.
		int s = ms / 1000;
		return String.format(Locale.ITALIAN, "%02d:%02d", s / 60, s % 60);
	}

	/**
	 * The bitmap with its corners rounded by the given radius in pixels.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps an alpha channel, so the cut corners stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the source bitmap only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Login: {id, token}, or null when logged out.
	 */
	public static String[] getAuth(Context context) {
		// Returns {param1, param2}; because setAuth stores id as param1 and token as param2, the
		// result is {id, token}.
		return get(context, "auth");
	}

	/**
	 * The arguments come as token then id, but they are stored id first.
	 */
	public static void setAuth(Context context, String token, String id) {
		set(context, "auth", id, token);
	}

	public static void deleteAuth(Context context) {
		delete(context, "auth");
	}

	/**
	 * The badge for unread new-album notifications.
	 */
	public static boolean getNot(Context context) {
		// Only whether the row exists counts; setNot stores "1" with no second value.
		return get(context, "notifica") != null;
	}

	public static void setNot(Context context) {
		set(context, "notifica", "1", null);
	}

	public static void deleteNot(Context context) {
		delete(context, "notifica");
	}

	/**
	 * The no-ads purchase.
	 */
	public static boolean getNoAds(Context context) {
		// Only whether the row exists is read; this class has no setter for it.
		return get(context, "noads") != null;
	}

	private static synchronized String[] get(Context context, String tipo) {
		SQLiteDatabase db = new DbHelper(context, DB, null).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT param1, param2 FROM PARAMETRI WHERE tipo = ?", new String[]{tipo});
		try {
			// A tipo with no row gives null; the finally block closes the cursor and the database
			// on both paths.
			return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
		} finally {
			c.close();
			db.close();
		}
	}

	private static synchronized void set(Context context, String tipo, String param1, String param2) {
		SQLiteDatabase db = new DbHelper(context, DB, null).getWritableDatabase();
		// The values are bound as parameters, so tipo and values never become part of the SQL
		// text.
		db.execSQL("INSERT OR REPLACE INTO PARAMETRI (tipo, param1, param2) VALUES (?, ?, ?)", new Object[]{tipo, param1, param2});
		db.close();
	}

	private static synchronized void delete(Context context, String tipo) {
		SQLiteDatabase db = new DbHelper(context, DB, null).getWritableDatabase();
		db.execSQL("DELETE FROM PARAMETRI WHERE tipo = ?", new Object[]{tipo});
		db.close();
	}
}

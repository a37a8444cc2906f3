/*
 * Downloads one URL into the file cacheFile maps to it, but only when that file exists and is
 * empty. download runs on the caller's thread. stop sets a flag that is checked after the response
 * code and after each read, and posts a close of the input stream to the main handler. URLs
 * containing one host string are fetched by POST with a body holding an MD5 token of the URL plus
 * a week-dependent key; other URLs use a plain GET. A failure deletes the partial file, and isDown
 * is set false when download returns.
 */
package it.rockit.android.helper;

import it.rockit.android.generalActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class dowloader {
	private String url;
	byte[] buffer;
	JSONObject current_album;
	/**
	 * Absolute path of the target file. It is null when no temp file could be made, or when a
	 * download failed after the file was opened.
	 */
	public String file = "";
	private cacheFile cache;
	private boolean stop = false;
	InputStream inp = null;

	public dowloader(String url, cacheFile cache) {
		this.url = url;
		this.cache = cache;
	}

	public void stop() {
		stop = true;
		generalActivity.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (inp != null) {
					try {
						inp.close();
						inp = null;
					} catch (Exception e) {
						utility.err(e);
					}
				}

			}
		});
	}

	/**
	 * Returns lowercase hex with two digits per byte, 32 characters in all; a byte 0x0A becomes
	 * "0a" after padding. It hashes the string's default-charset bytes and returns "" if hashing
	 * throws.
	 */
	public static final String md5(final String s) {
		String s1 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			s1 = hexString.toString();
		} catch (Exception e) {
			utility.err(e);
		}
		return s1;
	}

	public boolean isDown = true;

	public void download() {

		HttpURLConnection urlConnection = null;
		RandomAccessFile random = null;
		File tmp_file = cache.gefile(url);

		// No file (the temp file could not be made) leaves file null and nothing is downloaded.
		file = tmp_file != null ? tmp_file.getAbsolutePath() : null;
		// A non-empty cached file skips the network entirely and only logs "cache".
		if (tmp_file != null && tmp_file.exists() && tmp_file.isFile() && tmp_file.length() == 0) {
			try {
				random = new RandomAccessFile(tmp_file, "rws");
				// Truncates to zero length. Mode "rws" writes content and metadata to storage on
				// each write.
				random.seek(0);
				random.setLength(0);

				// This branch appends "mobile" to the URL and sends the body, which the output
				// stream connects implicitly to send.
				if (url.contains("ww2.musicsite")) {
					URL u = new URL(url + "mobile");
					urlConnection = (HttpURLConnection) u.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.addRequestProperty("Referer",
							"http://www.musicsite.example/");
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setConnectTimeout(60000);
					urlConnection.setReadTimeout(60000);
					OutputStream out = urlConnection.getOutputStream();
					String body = "rockitID=" + md5(url + getkey());
					utility.info(body);
					out.write(body.getBytes());
					out.flush();

				} else {
					URL u = new URL(url);
					urlConnection = (HttpURLConnection) u.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setInstanceFollowRedirects(true);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(false);
					urlConnection.setConnectTimeout(60000);
					urlConnection.setReadTimeout(60000);

					urlConnection.connect();
				}
				// getResponseCode forces the request to complete, so the following stop check can
				// abort before any body is read.
				utility.info(url + " RESPONSE CODE: "
						+ urlConnection.getResponseCode());
				if (stop) {
					isDown = false;
					throw new Exception("richiesto stop");
				}
				// Reads in chunks of 256 KiB (262,144 bytes).
				int bufferdim = 256 * 1024;

				inp = urlConnection.getInputStream();

				buffer = new byte[bufferdim];

				int j = 0;

				// The loop ends when read returns -1 at end of stream; a close from stop makes the
				// read throw instead.
				while ((j = inp.read(buffer)) > 0) {
					if (j > 0)
						random.write(buffer, 0, j);

					if (stop) {
						isDown = false;
						throw new Exception("richiesto stop");
					}
				}
				utility.info(url + " " + tmp_file.length() + "  fine scarico: ");
			} catch (Exception e) {
				utility.err(e);
				if (random != null) {
					try {
						random.close();
					} catch (Exception e1) {
						utility.err(e1);
					}
					random = null;
					file = null;
				}
				if (tmp_file != null) {
					tmp_file.delete();
				}
			} finally {
				if (inp != null) {
					try {
						inp.close();
					} catch (Exception e1) {
						utility.err(e1);
					}
					inp = null;
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (random != null) {
					try {
						random.close();
					} catch (Exception e1) {
						utility.err(e1);

					}
					random = null;
				}
			}
		} else {
			utility.info("cache " + url);
		}

		isDown = false;
	}

	// the key changes with the week of the year
	public String getkey() {

		String keys[] = { "", "", "", "", "-SECRET_KEY_1", "-SECRET_KEY_2",
				"-SECRET_KEY_3", "-SECRET_KEY_4", "-SECRET_KEY_5",
				"-SECRET_KEY_6", "-SECRET_KEY_7", "-SECRET_KEY_8" };
		int week = new GregorianCalendar(Locale.US).get(Calendar.WEEK_OF_YEAR);
		// week % 8 + 4 always picks an index from 4 to 11, so the first four entries are never
		// used; week 10 gives 10 % 8 + 4 = index 6.
		return keys[week % 8 + 4];
	}

	public boolean isStop() {
		return stop;
	}
}

/*
 * Maps URLs to temporary ".mp3" files in the JVM temp directory and keeps the space they use
 * within a budget. The first gefile call runs clearcache, which creates a temp file only to find
 * the directory and then deletes every file with the same prefix and suffix there. gefile keeps a
 * URL's existing file while it is a non-empty regular file and otherwise creates a new one. Each
 * gefile call starts a cleancache thread that may delete other mapped files.
 */
package it.rockit.android.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class cacheFile {
	File tmpDir = null;
	// cleancache walks the map while gefile adds to it
	Map<String, File> file = new ConcurrentHashMap<String, File>();

	long max = 30 * 1024 * 1024;
	String prefix = "23dsfsdfh";
	String suffix = ".mp3";

	private Context context;

	public cacheFile(Context context) {

		this.context = context;
	}

	public void clearcache() {
		File f;
		try {
			f = File.createTempFile(prefix, suffix);
			tmpDir = f.getParentFile().getAbsoluteFile();

			File[] k = tmpDir.listFiles();
			for (File ff : k) {
				String d = ff.getName();
				if (d.startsWith(prefix) && d.endsWith(suffix))
					ff.delete();

			}

		} catch (Exception e) {
			utility.err(e);
		}
	}

	public File gefile(String url) {
		File f = null;

		if (tmpDir == null)
			clearcache();

		if (file.containsKey(url)) {
			f = file.get(url);
			// A missing or zero-length file is treated as unusable and its map entry is replaced
			// with a new empty temp file.
			if (!f.exists() || !f.isFile() || f.length() == 0) {
				try {
					f = File.createTempFile(prefix, suffix);
					file.put(url, f);
				} catch (Exception e) {
					utility.err(e);
				}
			}

		} else
			try {
				f = File.createTempFile(prefix, suffix);
				file.put(url, f);
			} catch (Exception e) {
				utility.err(e);
			}
		if (f != null)
			new cleancache(f).start();
		return f;
	}

	class cleancache extends Thread {
		/**
		 * The budget is 30 MiB (31,457,280 bytes) and is reset for each thread run.
		 */
		long max = 30 * 1024 * 1024;
		private String filePath;

		public cleancache(File filePath) {
			this.filePath = filePath.getAbsolutePath();
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			try {
				StatFs stat = new StatFs(tmpDir.getAbsolutePath());
				long max_dir = 0;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					max_dir = (long) stat.getAvailableBlocks()
							* (long) stat.getBlockSize();
				} else {
					max_dir = stat.getAvailableBlocksLong()
							* stat.getBlockSizeLong();
				}

				Set<String> keys = file.keySet();
				long max_file = 0;
				for (String key : keys) {
					max_file += file.get(key).length();
				}
				// Subtracts the smaller of free space and total mapped size. With 40 MiB mapped
				// and 1 GiB free, max becomes -10 MiB, so files are deleted until at least 10 MiB
				// is reclaimed. With only 20 MiB free, max becomes +10 MiB and nothing is deleted.
				max -= Math.min(max_dir, max_file);
				Iterator<String> ite = keys.iterator();
				while (max < 0 && ite.hasNext()) {
					File f = file.get(ite.next());
					// The file just handed out is never deleted. Deleted files stay in the map,
					// where gefile later finds them missing and makes new ones.
					if (!f.getAbsolutePath().equals(filePath)) {
						max += f.length();
						f.delete();

					}
				}
			} catch (Exception e) {
				utility.err(e);
			}
		}
	}

}

/*
 * Callback to load more data from a given offset; start is implicitly a public static final
 * constant equal to 0.
 */
package it.rockit.android.helper;

public interface generalArtisti {
	public int start=0;
	public void loadmoredata(int start);
}

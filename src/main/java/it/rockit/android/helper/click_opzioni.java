/*
 * Callback reporting a clicked option number with its vistaopzioni, then that option's closing.
 */
package it.rockit.android.helper;

public interface click_opzioni {
	public void click(int opz, vistaopzioni v);
	public void endClose(int opz);
}

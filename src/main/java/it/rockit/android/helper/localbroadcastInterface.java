/*
 * Callbacks DataUpdateReceiver calls, one per broadcast action, with payloads already decoded into
 * JSONArray, JSONObject, Bundle, String or int form. An implementer must define all of them,
 * including attendere, which DataUpdateReceiver never calls; it calls only stopattendere.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public interface localbroadcastInterface {

	 public void errore(String err);

	public void listcerca(JSONArray j);

	public void notifichealbumlist(JSONArray j);

	public void registrazione(JSONObject j);

	public void infoplayer(String content);

	public void testAudio();

	public void state(int content);

	public void changepref(Bundle extras);

	public void okauth();

	public void indexjson(JSONArray j, int start);

	public void preferiti(JSONArray j);

	public void cronologia(JSONObject j);

	public void listaArt(JSONArray j);

	public void dettaglio(JSONArray j);

	public void oninter();

	public void checkads();

	public void infosong(Bundle extras);

	public void stopattendere();

	public boolean attendere(Context context);

	public void listcercaalbum(JSONArray j);

	public void gocronologia();

	public void removeplaylist(Bundle extras);

	public void addMyPlaylist();

	public void notificaalbulm();
	public void deletenotifica();

	public void notifichedisabled();

	public void notificheenabled();

}

/*
 * Routes in-app local broadcasts by action name to callbacks on a localbroadcastInterface
 * listener, decoding extras and JSON payloads first. A screen builds one receiver with its
 * listener and calls registerLocalBroadcast for the shared actions. It can then call one
 * screen-specific register method, and each of these adds one IntentFilter per action on the given
 * LocalBroadcastManager. An action reaches onReceive only if some register call added it, even
 * though onReceive has a branch for it. Many branches call stopattendere before reading the
 * payload, so it runs even when the extras are null or the JSON cannot be parsed.
 */
package it.rockit.android.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUpdateReceiver extends BroadcastReceiver {


	private localbroadcastInterface listener;
	private Context context;

	public DataUpdateReceiver(localbroadcastInterface listener, Context context) {
		  this.listener= listener;
		this.context=context;
	}
	

	/**
	 * Registers the actions every screen shares. The action strings must match the senders
	 * exactly, including "ckeckads" as spelled. LocalBroadcastManager.unregisterReceiver on this
	 * receiver removes all of its filters at once.
	 */
	public void registerLocalBroadcast(LocalBroadcastManager mLocalBroadcastManager) {

		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"errore"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"play"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"info"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"state"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"okauth"));

		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"changepref"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"ckeckads"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"inter"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"infosong"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"listacercaalbum"));

		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"gocronologia"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"removeplaylist"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"approckit_album"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"deletenotifica"));

	}





	/**
	 * Actions are matched by exact, case-sensitive string comparison, and an action with no
	 * matching branch is ignored.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals("approckit_album")) {
			listener.notificaalbulm();
				} else if (action.equals("deletenotifica")) {
					listener.deletenotifica();
		
		} else if (action.equals("notifichedisabled")) {
			listener.notifichedisabled();
		} else if (action.equals("notificheenabled")) {
			listener.notificheenabled();
		} else if (action.equals("errore")) {
			// stopattendere runs even without extras, while errore is called only when extras
			// exist and gets null if "reason" is absent.
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {

				String err = bundle.getString("reason");
				listener.errore(err);

			}
		} else if (action.equals("infosong")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// infosong gets the whole Bundle unchanged, not a single value.
				listener.infosong(bundle);
			}
		} else if (action.equals("removeplaylist")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) listener.removeplaylist(bundle);
		} else if (action.equals("addMyPlaylist")) {
			listener.addMyPlaylist();
		} else if (action.equals("gocronologia")) {
			listener.gocronologia();
		} else if (action.equals("inter")) {
			listener.oninter();
		} else if (action.equals("ckeckads")) {
			listener.checkads();
		} else if (action.equals("listacerca")) {
			// A null or malformed "json" string throws inside the try, is logged by utility.err,
			// and listcerca is not called. The same pattern is used by the other JSON branches
			// below.
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {

				String json = bundle.getString("json");
				try {
					listener.listcerca(new JSONArray(json));
				} catch (Exception e) {
					utility.err(e);
				}
			}

		}
		else if (action.equals("listacercaalbum")) {
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {

				String json = bundle.getString("json");
				try {
					listener.listcercaalbum(new JSONArray(json));
				} catch (Exception e) {
					utility.err(e);
				}
			}

		}else if (action.equals("notifichealbumlist")) {
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {

				String json = bundle.getString("json");
				try {
					listener.notifichealbumlist(new JSONArray(json));
				} catch (Exception e) {
					utility.err(e);
				}
			}

		} else if (action.equals("registrazione")) {
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {

				String json = bundle.getString("json");
				try {
					// registrazione expects a single JSON object, not an array like the list
					// actions.
					listener.registrazione(new JSONObject(json));
				} catch (Exception e) {
					utility.err(e);
				}
			}

		}

		else if (action.equals("play")) {
			listener.testAudio();
		} else if (action.equals("info")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null)
				listener.infoplayer(bundle.getString("content"));
		} else if (action.equals("state")) {
			Bundle bundle = intent.getExtras();
			// Bundle.getInt returns 0 when "content" is missing, so state(0) is delivered in that
			// case.
			if (bundle != null)
				listener.state(bundle.getInt("content"));
		} else if (action.equals("changepref")) {
			listener.stopattendere();
			// changepref is called even when the intent has no extras, so the listener may get
			// null.
			listener.changepref(intent.getExtras());
		} else if (action.equals("okauth")) {
			listener.okauth();
		} else if (action.equals("indexjson")) {
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {
				try {
					JSONArray j = new JSONArray(bundle.getString("json"));
					// "start" defaults to 0 when absent, for example for a first page of results.
					listener.indexjson(j, bundle.getInt("start", 0));
				} catch (Exception e) {
					utility.err(e);
				}
			}

		} else if (action.equals("preferiti")) {
			// Unlike most list actions, "preferiti", "cronologia" and "listArt" do not call
			// stopattendere.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					JSONArray j = new JSONArray(bundle.getString("json"));
					listener.preferiti(j);

				} catch (Exception e) {
					utility.err(e);
				}
			}

		} else if (action.equals("cronologia")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					JSONObject j = new JSONObject(bundle.getString("json"));
					listener.cronologia(j);
				} catch (Exception e) {
					utility.err(e);
				}
			}

		} else if (action.equals("listArt")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					JSONArray j = new JSONArray(bundle.getString("json"));
					listener.listaArt(j);
				} catch (Exception e) {
					utility.err(e);
				}
			}

		} else if (action.equals("dettaglio")) {
			Bundle bundle = intent.getExtras();
			listener.stopattendere();
			if (bundle != null) {
				try {
					JSONArray j = new JSONArray(bundle.getString("json"));
					listener.dettaglio(j);
				} catch (Exception e) {
					utility.err(e);
				}
			}

		}

	}

	/**
	 * Actions for the main screen. "indexjson" is also added by registerLocalBroadcast_playlist.
	 */
	public void registerLocalBroadcast_main(LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"indexjson"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"dettaglio"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"listacerca"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"preferiti"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"cronologia"));
	}

	public void registerLocalBroadcast_playlist(
			LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"indexjson"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"addMyPlaylist"));
	}

	/**
	 * Adds no filters, so a screen using it gets only the actions from registerLocalBroadcast.
	 */
	public void registerLocalBroadcast_login(LocalBroadcastManager mLocalBroadcastManager) {
	}

	public void registerLocalBroadcast_artisti(LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"listArt"));
	}

	
	public void registerLocalBroadcast_registati(LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"registrazione"));
	}

	public void registerLocalBroadcast_detail(LocalBroadcastManager mLocalBroadcastManager) {
	}

	/**
	 * "notifichedisabled" and "notificheenabled" are added only here, so only screens calling this
	 * method get those callbacks.
	 */
	public void registerLocalBroadcast_notifiche(LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"notifichealbumlist"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"notifichedisabled"));
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"notificheenabled"));
	

		
	}


	/**
	 * The web browser screen listens only for "dettaglio" beyond the shared actions.
	 */
	public void registerLocalBroadcast_webbrowser(
			LocalBroadcastManager mLocalBroadcastManager) {
		mLocalBroadcastManager.registerReceiver(this, new IntentFilter(
				"dettaglio"));
	}

	
}

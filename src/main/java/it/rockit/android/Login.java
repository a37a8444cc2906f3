/*
 * Login screen: each of its three buttons shows the wait indicator and asks rockitService to log
 * in, register or take a Facebook login. The answers come back through the generalActivity
 * callbacks this class overrides. A Facebook login runs from LoginManager to the activity result,
 * then to callbackManager, then to the registered callback and on to registerfb. okauth closes the
 * screen once the service reports a login, and registrazione shows the server's message.
 */
package it.rockit.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Login with user and password or Facebook, and registration. The screen closes once logged in.
 */
public class Login extends generalActivity {
    private EditText user;
    private EditText email;
    private EditText password;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registers the login and registration broadcasts on the shared manager before any button
        // can send a request.
        dataUpdateReceiver.registerLocalBroadcast_login(mLocalBroadcastManager);
        dataUpdateReceiver.registerLocalBroadcast_registati(mLocalBroadcastManager);
        restoreActionBar(true, false);

        Tracker t = ((Application) getApplication()).getTracker(Application.TrackerName.APP_TRACKER);
        t.setScreenName("login");
        t.send(new HitBuilders.AppViewBuilder().build());

        user = (EditText) findViewById(R.id.user);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        findViewById(R.id.accedi).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attendere(Login.this);
                // The field text is sent as typed; empty fields go out as empty strings and are
                // left to the service.
                rockitService.loginrockit(user.getText().toString(), password.getText().toString());
            }
        });
        findViewById(R.id.registrati).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attendere(Login.this);
                rockitService.sednreg(user.getText().toString(), email.getText().toString(), password.getText().toString());
            }
        });

        // The callback manager must exist before the Facebook button can be pressed, since
        // onActivityResult hands every result to it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult loginResult) {
                attendere(Login.this);
                rockitService.registerfb(loginResult);
            }

            // A cancelled Facebook login does nothing, and no wait indicator was shown for it, so
            // the screen simply stays open.
            public void onCancel() {
            }

            public void onError(FacebookException error) {
                errore(error.getMessage());
            }
        });
        findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(Login.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward the Facebook SDK never sees its login result, and the callback
        // registered in onCreate is never called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void okauth() {
        super.okauth();
        // okauth can arrive while still logged out, so the screen closes only when the service is
        // bound and reports a login.
        if (rockitService != null && rockitService.isAuth()) {
            stopattendere();
            finish();
        }
    }

    @Override
    public void registrazione(JSONObject json) {
        // An answer without "msg" shows an empty message rather than failing.
        message(json.optString("msg", ""), this);
    }
}

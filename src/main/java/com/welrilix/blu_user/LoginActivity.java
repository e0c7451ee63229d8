package com.welrilix.blu_user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.notification.Notification;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The launcher: Facebook login under the default Facebook App's id. App IDs are set in
 * SettingsActivity, opened from here in login state.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Indexed by post option 0, the login behaviour.
     */
    private static final LoginBehavior[] LOGIN_BEHAVIOURS = new LoginBehavior[]{LoginBehavior.NATIVE_WITH_FALLBACK,
            LoginBehavior.NATIVE_ONLY, LoginBehavior.WEB_ONLY};

    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    private TextView tvProfile;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id must be set before the SDK reads the manifest's default.
        FacebookApp facebookApp = FacebookApp.getDefaultFacebookApp(this);
        if (facebookApp != null) {
            FacebookSdk.setApplicationId(facebookApp.getId());
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token tracker below reads the email.
            }

            @Override
            public void onCancel() {
                Notification.toast(LoginActivity.this, "Login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Notification.toast(LoginActivity.this, error.toString());
            }
        });

        // The token belongs to the app it was granted to, so a new default app needs a new login.
        if (getIntent().getBooleanExtra("IS_FACEBOOK_APP_CHANGED", false)) {
            LoginManager.getInstance().logOut();
        }

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    fetchEmail(currentAccessToken);
                }
                updateUI();
            }
        };
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                updateUI();
            }
        };

        tvProfile = (TextView) findViewById(R.id.tv_profile);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                } else {
                    login();
                }
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity();
            }
        });

        if (AccessToken.getCurrentAccessToken() != null && Settings.getEmail(this) == null) {
            fetchEmail(AccessToken.getCurrentAccessToken());
        }
        updateUI();
    }

    private void login() {
        if (FacebookApp.getDefaultFacebookApp(this) == null) {
            Notification.toast(this, "Add your Facebook App ID first");
            startSettingsActivity();
            return;
        }
        LoginManager.getInstance().setLoginBehavior(LOGIN_BEHAVIOURS[PostSettings.getOption(this, PostSettings.OPTION_LOGIN_BEHAVIOUR)]);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(getString(R.string.perm_email),
                getString(R.string.perm_user_groups), getString(R.string.perm_posts),
                getString(R.string.perm_managed_groups), getString(R.string.perm_pages)));
    }

    /**
     * Keeps the user's email, which Subscription.refresh and the settings summary read.
     */
    private void fetchEmail(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object != null && object.optString("email").length() > 0) {
                    Settings.setEmail(LoginActivity.this, object.optString("email"));
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void updateUI() {
        FacebookApp facebookApp = FacebookApp.getDefaultFacebookApp(this);
        String app = facebookApp == null ? "No Facebook App saved" : "App: " + facebookApp.getName() + " - " + facebookApp.getId();
        if (AccessToken.getCurrentAccessToken() != null) {
            Profile profile = Profile.getCurrentProfile();
            tvProfile.setText("Logged in as " + (profile != null ? profile.getName() : "...") + "\n" + app);
            btnLogin.setText("LOG OUT");
        } else {
            tvProfile.setText("Logged out\n" + app);
            btnLogin.setText("LOG IN");
        }
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(SettingsActivity.ACTIVITY_LAUNCHER, SettingsActivity.ACTIVITY_LOGIN);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }
}

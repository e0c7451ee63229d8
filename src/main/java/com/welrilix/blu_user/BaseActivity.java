package com.welrilix.blu_user;

import android.support.v7.app.AppCompatActivity;

/**
 * The AppCompat base of the app's screens; each sets its own Toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}

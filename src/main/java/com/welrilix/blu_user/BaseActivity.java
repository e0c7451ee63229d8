package com.welrilix.blu_user;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The AppCompat base of the app's screens; each sets its own Toolbar as the action bar, whose up
 * button goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

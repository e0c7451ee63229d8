package com.welrilix.blu_user;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.welrilix.blu_user.fragment.LogsFragment;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.interfaces.OnFragmentListener;
import com.welrilix.blu_user.listener.OnFabClickListener;

import java.util.Locale;

/**
 * Hosts LogsFragment for the post in the extra "post" (Post JSON), as the companion app starts it.
 */
public class LogsActivity extends BaseActivity implements OnFabClickListener, OnFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Post post = Post.getFromString(getIntent().getStringExtra("post"));
        setTitle(post.getTitle());
        if (savedInstanceState == null) {
            LogsFragment fragment = new LogsFragment();
            // The post must be set before the fragment makes its view, which loads the logs.
            fragment.setPost(post);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, fragment, LogsFragment.TAG).commit();
        } else {
            // A fragment restored after the process ended has no post until it is given again.
            ((LogsFragment) getSupportFragmentManager().findFragmentByTag(LogsFragment.TAG)).setPost(post);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logs, menu);
        return true;
    }

    @Override
    public void onFabClick() {
    }

    @Override
    public void onDataChange(String data) {
        getSupportActionBar().setSubtitle(data.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void onCategoryChange(String category) {
        getSupportActionBar().setTitle(category);
    }

    @Override
    public void isSearching(boolean isSearching) {
    }
}

/*
 * Hosts one BaseFragment in a FrameLayout built in code. On first creation it instantiates the
 * class named by the "screen" extra, or the leaderboard screen when there is none, and passes it a
 * copy of the intent's extras as arguments. On re-creation the fragment manager restores the
 * fragment, and the field is found again by container id. Back, the up button, activity results
 * and permission results are all routed to that fragment.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * The one screen host: shows the fragment whose class name the intent carries, with the intent's
 * extras as its arguments and the intent's title on the action bar.
 */
public class TCActivity extends AppCompatActivity {

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HOME_AS_UP = "homeAsUp";
    /** Opened without a screen, as from the launcher, the app starts on the leaderboard. */
    private static final String START_SCREEN = "app.leaderboard.LeaderboardFragment";

    /**
     * Weak, so a destroyed activity isn't kept alive. It is set on each resume and never cleared,
     * so it holds the last resumed instance until that is collected.
     */
    private static WeakReference<TCActivity> current = new WeakReference<>(null);

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // Using the same id on every creation lets findFragmentById locate the restored fragment.
        container.setId(android.R.id.content + 1);
        setContentView(container);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_HOME_AS_UP, false));

        if (savedInstanceState != null) {
            fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(container.getId());
            // The fragment manager has already re-added the fragment, so adding another here would
            // stack a second copy.
            return;
        }
        String screen = intent.getStringExtra(EXTRA_SCREEN);
        Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        fragment = (BaseFragment) getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), screen != null ? screen : START_SCREEN);
        fragment.setArguments(args);
        // commitNow attaches the fragment before onCreate returns, so getFragment is usable right
        // away.
        getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = new WeakReference<>(this);
    }

    /** The activity in front, or null. */
    public static TCActivity current() {
        return current.get();
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // A null fragment, or one returning false, falls back to the default back handling.
        if (fragment == null || !fragment.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Screens are started by the activity (ActivityLauncher), so their results go on to the fragment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

package org.caldeto.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds support for the AppCompat action bar to a {@link PreferenceActivity} by delegating to an
 * {@link AppCompatDelegate}
 *
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    /**
     * Created on first use so every override below, including any the framework calls before
     * onCreate, shares one delegate. No AppCompatCallback is passed.
     */
    private AppCompatDelegate getDelegate() {

        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    /**
     * Return a {@link ActionBar} for use in customizing the action bar feature to meet your needs.
     */
    public ActionBar getSupportActionBar() {

        // This comes from the AppCompat delegate, not the platform getActionBar().
        return this.getDelegate().getSupportActionBar();
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#addContentView(View, ViewGroup.LayoutParams)}
     *
     * @param view
     *            see {@link AppCompatDelegate#addContentView(View, ViewGroup.LayoutParams)}
     * @param params
     *            see {@link AppCompatDelegate#addContentView(View, ViewGroup.LayoutParams)}
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {

        this.getDelegate().addContentView(view, params);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#getMenuInflater()}
     *
     * @return see {@link AppCompatDelegate#getMenuInflater()}
     */
    @Override
    public MenuInflater getMenuInflater() {

        return this.getDelegate().getMenuInflater();
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#invalidateOptionsMenu()}
     */
    @Override
    public void invalidateOptionsMenu() {

        this.getDelegate().invalidateOptionsMenu();
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#onConfigurationChanged(Configuration)}
     *
     * @param newConfig
     *            see {@link AppCompatDelegate#onConfigurationChanged(Configuration)}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The platform handles the change first, then the delegate updates its own decor from the
        // same configuration.
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#installViewFactory()} and
     * {@link AppCompatDelegate#onCreate(Bundle)}
     *
     * @param savedInstanceState
     *            see {@link AppCompatDelegate#onCreate(Bundle)}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The delegate's view factory must be installed before super.onCreate, so views inflated
        // from then on go through AppCompat. Swapping these steps would leave views inflated
        // before the factory exists.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        // The superclass runs last, after the delegate has its state from savedInstanceState.
        super.onCreate(savedInstanceState);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#onDestroy()}
     */
    @Override
    protected void onDestroy() {

        // The activity is torn down first and the delegate after it. The same order is used in
        // onPostCreate, onPostResume and onStop.
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#onPostCreate(Bundle)}
     *
     * @param savedInstanceState
     *            see {@link AppCompatDelegate#onPostCreate(Bundle)}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#onPostResume()}
     */
    @Override
    protected void onPostResume() {

        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#onStop()}
     */
    @Override
    protected void onStop() {

        super.onStop();
        this.getDelegate().onStop();
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#setTitle(CharSequence)}
     *
     * @param title
     *            see {@link AppCompatDelegate#setTitle(CharSequence)}
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {

        super.onTitleChanged(title, color);
        // Copies the new title into the AppCompat action bar. The color argument is not passed on.
        this.getDelegate().setTitle(title);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#setContentView(int)}
     *
     * @param layoutResId
     *            see {@link AppCompatDelegate#setContentView(int)}
     */
    @Override
    public void setContentView(int layoutResId) {

        // All three setContentView variants hand the layout to the delegate. Content then sits
        // inside the AppCompat decor under its action bar.
        this.getDelegate().setContentView(layoutResId);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#setContentView(View)}
     *
     * @param view
     *            see {@link AppCompatDelegate#setContentView(View)}
     */
    @Override
    public void setContentView(View view) {

        this.getDelegate().setContentView(view);
    }

    /**
     * Method implementation for {@link android.app.Activity}. See {@link AppCompatDelegate#setContentView(View, android.view.ViewGroup.LayoutParams)}
     *
     * @param view
     *            see {@link AppCompatDelegate#setContentView(View, android.view.ViewGroup.LayoutParams)}
     * @param params
     *            see {@link AppCompatDelegate#setContentView(View, android.view.ViewGroup.LayoutParams)}
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        this.getDelegate().setContentView(view, params);
    }

}

package ua.com.gallatec.broadlinkclient.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.g;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import b.e.b.j;
import b.e_2;
import b.f_2;

/**
 * PreferenceActivity that routes content views, menu inflation, title changes and lifecycle calls
 * to a single delegate built from this activity.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
    private final e_2 delegateLazy;

    /**
     * Property descriptor for the lazy delegate. getDelegate2 reads it but does not use it.
     */
    static final b.g.e[] delegateProperties =
            new b.g.e[]{(b.g.e) b.e.b.p.a(new b.e.b.n(b.e.b.p.a(DelegatingPreferenceActivity.class), "delegate",
                    "getDelegate()Landroid/support/v7/app/AppCompatDelegate;"))};

    public DelegatingPreferenceActivity() {
        super();
        // The delegate is created lazily on first access
        delegateLazy = f_2.a((b.e.a.a_2) new DelegateFactory());
    }

    private final g getDelegate2() {
        // Every override below goes through here. The delegate is created on the first call and
        // the same object is returned afterwards.
        e_2 lazy = delegateLazy;
        b.g.e property = delegateProperties[0];
        return (g) lazy.a();
    }

    /**
     * Whatever the delegate returns here is passed to the caller unchanged.
     */
    public final android.support.v7.app.a_2 getSupportActionBar() {
        return getDelegate2().a();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        j.b(view, "view");
        j.b(params, "params");
        getDelegate2().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // The non-null check comes before the return, so this method never hands back a null
        // inflater.
        MenuInflater inflater = getDelegate2().b();
        j.a(inflater, "delegate.menuInflater");
        return inflater;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate2().f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        j.b(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        getDelegate2().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, i() first and then the saved state. Keep
        // that order when adding steps here.
        getDelegate2().i();
        getDelegate2().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // For destroy, stop, post-resume and post-create, super runs first and then the delegate.
        // This is the reverse of onCreate.
        super.onDestroy();
        getDelegate2().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate2().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate2().e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate2().d();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        j.b(title, "title");
        super.onTitleChanged(title, color);
        getDelegate2().a(title);
    }

    /**
     * None of the setContentView overloads call super. The content is placed only through the
     * delegate.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate2().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        j.b(view, "view");
        getDelegate2().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        j.b(view, "view");
        j.b(params, "params");
        getDelegate2().a(view, params);
    }

    /**
     * Lazy initializer passed to f_2.a in the constructor. a() builds the delegate when it is
     * first needed.
     */
    final class DelegateFactory extends b.e.b.k implements b.e.a.a_2 {

        DelegateFactory() {
            super(0);
        }

        @Override
        public Object a() {
            return createDelegate();
        }

        public final g createDelegate() {
            // Passes this outer activity and null as the second argument.
            return g.a((Activity) DelegatingPreferenceActivity.this, null);
        }
    }
}

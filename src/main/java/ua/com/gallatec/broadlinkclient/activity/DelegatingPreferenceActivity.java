/*
 * Lets a PreferenceActivity hand its action bar, menu inflater, content views, title and lifecycle
 * events to an AppCompatDelegate, so preference screens can use support-library features such as
 * getSupportActionBar. The delegate is built once, on first use, through a Kotlin Lazy whose
 * initializer is the inner DelegateFactory, and every override reaches it through getDelegate().
 * Content-view, menu-inflater and invalidate calls go to the delegate instead of super. Lifecycle
 * and configuration calls run super and then the delegate, except onCreate, which feeds the
 * delegate first.
 */
package ua.com.gallatec.broadlinkclient.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
    /**
     * Kotlin Lazy in its default synchronized mode: DelegateFactory runs at most once, and every
     * later getValue returns the same delegate.
     */
    private final Lazy delegateLazy;

    /**
     * Property descriptor for the lazy delegate.
     */
    static final KProperty[] delegateProperties =
            new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DelegatingPreferenceActivity.class), "delegate",
                    "getDelegate()Landroid/support/v7/app/AppCompatDelegate;"))};

    public DelegatingPreferenceActivity() {
        super();
        // The delegate is created lazily on first access
        delegateLazy = LazyKt.lazy((Function0) new DelegateFactory());
    }

    /**
     * The first call runs DelegateFactory.invoke, and each later call returns that same instance.
     */
    private final AppCompatDelegate getDelegate() {
        return (AppCompatDelegate) delegateLazy.getValue();
    }

    public final ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Kotlin null checks: a null argument throws at once with the parameter name and never
        // reaches the delegate.
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(params, "params");
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        MenuInflater inflater = getDelegate().getMenuInflater();
        // Throws if the delegate returns null, so callers of getMenuInflater never receive null.
        Intrinsics.checkExpressionValueIsNotNull(inflater, "delegate.menuInflater");
        return inflater;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkParameterIsNotNull(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls come before super.onCreate, installViewFactory() first and then the
        // saved state. Keep that order when adding steps here.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs the framework first and the delegate second, the reverse of the order in
        // onCreate.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        Intrinsics.checkParameterIsNotNull(title, "title");
        super.onTitleChanged(title, color);
        // The framework title change is copied into the delegate, which owns the support action
        // bar.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // No super call: the delegate installs the layout in its own content area. The other two
        // overloads and addContentView work the same way.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(params, "params");
        getDelegate().setContentView(view, params);
    }

    /**
     * Lazy initializer passed to LazyKt.lazy in the constructor. invoke() builds the delegate
     * when it is first needed.
     */
    final class DelegateFactory extends Lambda implements Function0 {

        DelegateFactory() {
            // Arity 0, matching Function0.invoke, which takes no arguments.
            super(0);
        }

        @Override
        public Object invoke() {
            return createDelegate();
        }

        public final AppCompatDelegate createDelegate() {
            // Created for the enclosing activity with a null callback. This is the delegate that
            // every method of the outer class uses.
            return AppCompatDelegate.create((Activity) DelegatingPreferenceActivity.this, null);
        }
    }
}

/*
 * Shows a preference screen, loaded from a resource id, as an activity's main content and passes
 * each preference click, by key, to the activity's onPrefClicked. Subclasses supply the resource
 * through getPrefId, and getContentFragment wraps it in a PrefFragment that stores the id in its
 * arguments. A click travels from onPreferenceTreeClick to notifyClick, then either to a listener
 * set in onAttach or loadFragment or, in PrefFragment, straight to the attached activity.
 */
package com.selrato.gm.mobiletool;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public abstract class AbstractCategoryTopActivity extends AppBasicActivity {

    public interface OnPrefClickListener {
        void onPrefClicked(String key);
    }

    public static abstract class CategoryTopFragment extends PreferenceFragment {

        /**
         * Null until onAttach or setOnPrefClickListener sets it; while null, notifyClick drops
         * clicks.
         */
        OnPrefClickListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getPrefId());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Only activities that implement the interface are hooked up here; others rely on
            // setOnPrefClickListener, as loadFragment uses it.
            if(activity instanceof OnPrefClickListener)
                setOnPrefClickListener((OnPrefClickListener)activity);
        }

        public void setOnPrefClickListener(OnPrefClickListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // The key is reported before the framework's own handling, whose return value is then
            // passed on unchanged.
            notifyClick(preference.getKey());
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        protected void notifyClick(String key) {
            if(listener != null) {
                listener.onPrefClicked(key);
            }
        }
        protected abstract int getPrefId();
    }

    protected void loadFragment() {
        super.loadFragment();
        // Fragments of any other type keep whatever listener they already have.
        if(mainFragment instanceof CategoryTopFragment) {
            ((CategoryTopFragment)mainFragment).setOnPrefClickListener(new OnPrefClickListener() {
                @Override
                public void onPrefClicked(String key) {
                    AbstractCategoryTopActivity.this.onPrefClicked(key);
                }
            });
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to a clicked key.
     */
    protected void onPrefClicked(String key) {
        ;
    }

    @Override
    Fragment getContentFragment() {
        return createCategoryTopFragment(getPrefId());
    }

    /**
     * The returned fragment keeps prefId in its arguments and inflates that resource in onCreate,
     * also when the framework recreates it.
     */
    protected CategoryTopFragment createCategoryTopFragment(final int prefId) {
        return withResourceId(new PrefFragment(), prefId);
    }

    /**
     * Tells its activity of every click itself, so a fragment that the framework recreates, which
     * loadFragment never sees, still reaches onPrefClicked.
     */
    public static class PrefFragment extends CategoryTopFragment {
        @Override
        protected int getPrefId() {
            // Reads the id stored under RESOURCE_ID, so the arguments must be in place before
            // onCreate runs.
            return getArguments().getInt(RESOURCE_ID);
        }

        @Override
        protected void notifyClick(String key) {
            ((AbstractCategoryTopActivity) getActivity()).onPrefClicked(key);
        }
    }

    /**
     * Resource id of the preference screen to show; read each time getContentFragment builds a
     * fragment.
     */
    protected abstract int getPrefId();

}

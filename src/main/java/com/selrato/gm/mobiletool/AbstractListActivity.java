/*
 * Base for activities whose content is a list fragment: it turns on the action bar's up button and
 * keeps a flag that makes the page rebuild after a subclass has started a configuration activity.
 */
package com.selrato.gm.mobiletool;

import android.app.Fragment;
import android.os.Bundle;

public abstract class AbstractListActivity extends AppBasicActivity implements AbstractListFragment.ListEventListener {

    /**
     * Set by subclasses when they launch a configuration screen and cleared on each doOnStart.
     */
    private boolean configActivityStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    Fragment getContentFragment() {
        return null;
    }

    @Override
    public void onListItemClicked(Object info) {
        ;
    }

    protected void setConfigActivityStarted(boolean configActivityStarted) {
        this.configActivityStarted = configActivityStarted;
    }

    protected boolean isConfigActivityStarted() {
        return configActivityStarted;
    }

    @Override
    protected void doOnStart() {
        super.doOnStart();
        // Cleared only after super.doOnStart returns, so code running inside it still sees the
        // value from before the restart.
        setConfigActivityStarted(false);
    }

    @Override
    protected boolean shouldBuildPage() {
        return isPageState(PageStatus.PreBuild) || isConfigActivityStarted();
    }
}

/*
 * The fragment side of the wizard: each callback casts the host activity to WizardActivity and
 * hands this step to its package-private bind, next or back.
 */
package com.daltezo.org.views.wizard;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * One page of a {@link WizardActivity}. Fields marked with {@link ContextVariable} are shared with
 * the other steps by name: done() copies them into the wizard, and a step entered forwards gets
 * them back before its onCreateView.
 */
public abstract class WizardStep extends Fragment {

    /**
     * Public and without arguments because WizardActivity creates steps with Class.newInstance.
     */
    public WizardStep() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails if the host activity is not a WizardActivity.
        super.onAttach(activity);
        ((WizardActivity) activity).bind(this);
    }

    /**
     * Stores this step's context variables as they are now and moves on to the next step; the
     * last step ends the wizard. The move runs after the current call returns.
     */
    public final void done() {
        ((WizardActivity) getActivity()).next(this);
    }

    /**
     * Goes back to the previous step as it was left, storing nothing; the first step ends the
     * wizard. The move runs after the current call returns.
     */
    public final void abort() {
        ((WizardActivity) getActivity()).back(this);
    }
}

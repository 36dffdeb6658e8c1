/*
 * Runs a linear wizard of fragment steps whose order setSteps fixes. next saves a step's
 * @ContextVariable fields into one map by field name and replaces the step with a new instance of
 * the following one on the back stack, and back pops that stack. bind fills a step's fields from
 * the map when it attaches. Steps are found in the order by their class, and next from the last
 * step or back from the first finishes the activity.
 */
package com.daltezo.org.views.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a fixed row of {@link WizardStep}s in one container, one at a time. Moving forward puts a
 * new instance of the next step on the back stack; moving back pops it, so the previous step's
 * own instance shows again.
 */
public abstract class WizardActivity extends FragmentActivity {

    /**
     * Keyed by field name alone, so same-named fields in different steps share one value and the
     * latest next overwrites it.
     */
    private final Map<String, Object> context = new HashMap<String, Object>();
    private List<Class<? extends WizardStep>> steps;
    private int containerId;

    /**
     * Call from onCreate after setContentView. The first step is added unless the fragment
     * manager restores the steps itself.
     */
    protected void setSteps(int containerId, Class<? extends WizardStep>... steps) {
        this.containerId = containerId;
        this.steps = Arrays.asList(steps);
        // After the activity is recreated the container already holds a restored step, so no first
        // step is added again.
        if (getSupportFragmentManager().findFragmentById(containerId) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(containerId, newStep(0))
                    .commit();
        }
    }

    void next(WizardStep step) {
        for (Field field : contextFields(step)) {
            try {
                context.put(field.getName(), field.get(step));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        int index = steps.indexOf(step.getClass());
        if (index + 1 >= steps.size()) {
            finish();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(containerId, newStep(index + 1))
                    .addToBackStack(null)
                    .commit();
        }
    }

    void back(WizardStep step) {
        if (steps.indexOf(step.getClass()) <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Only names already stored are set, so a step entered for the first time keeps its own
     * initial values.
     */
    void bind(WizardStep step) {
        for (Field field : contextFields(step)) {
            if (context.containsKey(field.getName())) {
                try {
                    field.set(step, context.get(field.getName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The hardware Back key acts as the current step's abort().
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(containerId);
        if (current instanceof WizardStep) {
            ((WizardStep) current).abort();
        } else {
            super.onBackPressed();
        }
    }

    private WizardStep newStep(int index) {
        try {
            // Class.newInstance needs an accessible no-argument constructor on each step class.
            return steps.get(index).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> contextFields(WizardStep step) {
        List<Field> fields = new ArrayList<Field>();
        // Walks from the step's class up to, not including, WizardStep, so fields of superclasses
        // in between count; setAccessible lets private fields be read and written.
        for (Class<?> c = step.getClass(); c != WizardStep.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ContextVariable.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}

/*
 * Sets the checkout layout and hands WizardActivity the container id together with the seven step
 * classes.
 */
package com.daltezo.org.cart.samplewizard.wizards;

import android.os.Bundle;

import com.daltezo.org.R;
import com.daltezo.org.cart.samplewizard.steps.FormStep1;
import com.daltezo.org.cart.samplewizard.steps.FormStep2;
import com.daltezo.org.cart.samplewizard.steps.FormStep2Sub;
import com.daltezo.org.cart.samplewizard.steps.FormStep3;
import com.daltezo.org.cart.samplewizard.steps.FormStep4;
import com.daltezo.org.cart.samplewizard.steps.FormStep5;
import com.daltezo.org.cart.samplewizard.steps.FormStep5Sub;
import com.daltezo.org.views.wizard.WizardActivity;

/**
 * Checkout: cart, login, address, delivery details, payment type, confirm and bank data. The steps
 * draw their own header and buttons; this activity only holds the container.
 */
public class CartWizard extends WizardActivity {

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set first so that wizardContainer already belongs to this activity's
        // layout when setSteps receives it.
        setContentView(R.layout.cart_wizard);
        // The step classes are passed as generic Class varargs, which is what the unchecked
        // warning suppressed on this method is about.
        setSteps(R.id.wizardContainer, FormStep1.class, FormStep2.class, FormStep2Sub.class,
                FormStep3.class, FormStep4.class, FormStep5.class, FormStep5Sub.class);
    }
}

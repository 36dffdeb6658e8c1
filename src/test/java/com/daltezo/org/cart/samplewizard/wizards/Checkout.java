/*
 * Helpers shared by the wizard tests. cart writes cart lines straight into the database from
 * product cards fetched from the server, and start opens CartWizard the way the home screen does.
 * waitForStep, view, row and the other finders let a test wait for a step and reach its views,
 * rows and dialogs. The finders fail the test with an assertion when nothing matches; only shown
 * returns null instead.
 */
package com.daltezo.org.cart.samplewizard.wizards;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.controllers.AppStart;
import com.daltezo.org.controllers.HomeController;
import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the checkout tests: the local cart, the wizard as the app starts it, waiting. */
final class Checkout {

    private Checkout() {
    }

    /** Puts products of the stand-in's catalogue into the local cart, as adding them does: id, count. */
    static void cart(StandInShop shop, Object... lines) {
        // Arguments come in pairs of a String id and an Integer count. An odd number of arguments
        // throws ArrayIndexOutOfBoundsException, and arguments of other types throw
        // ClassCastException.
        PearlDatabaseHelper db = new PearlDatabaseHelper(RuntimeEnvironment.getApplication());
        List<CartItem> items = new ArrayList<>();
        for (int i = 0; i < lines.length; i += 2) {
            // The product is parsed from the card the server returns for that id and then stored,
            // so that the cart list can join the line to it.
            Product product = Utils.parseProduct((String) lines[i], card(shop, (String) lines[i]));
            db.createProduct(product);
            CartItem item = new CartItem();
            item.setProductId(product.getId());
            item.setCount((Integer) lines[i + 1]);
            item.setCouponCode("");
            item.setTermsConfirmed(false);
            // The price field gets sale price times count, so a sale price of 5.0 and a count of 3
            // give 15.0. totalSum is left at zero.
            item.setPrice(BigDecimal.valueOf(product.getSalePrice() * (Integer) lines[i + 1]));
            item.setTotalSum(BigDecimal.ZERO);
            // The pair index i runs 0, 2, 4 and so on, which gives each line a distinct created
            // date that rises in argument order.
            item.setCreatedDate(i);
            items.add(item);
        }
        db.updateCartItems(items);
        db.close();
    }

    private static String card(StandInShop shop, String id) {
        try (Scanner in = new Scanner(new URL(shop.server().getBaseUrl() + "product/" + id + "/card").openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // body. An empty body throws NoSuchElementException.
            return in.useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores Max Mustermann's login as a successful login does. */
    static void loggedIn() {
        // Saving the auth before start makes the wizard skip the login step, as
        // storedLoginSkipsTheLoginStep relies on.
        UserAuth auth = new UserAuth();
        auth.setEmail("max.mustermann@example.com");
        auth.setPasswordMd5(Utils.md5("geheim123"));
        PreferenceUtils.saveUserAuth(auth);
    }

    /** The wizard as the home screen's cart button opens it, the app started from the launcher. */
    static CartWizard start() {
        HomeController home = AppStart.launch();
        home.findViewById(R.id.btnCart).performClick();
        CartWizard wizard = AppStart.follow(home, CartWizard.class);
        // Clears the starts recorded on the home activity, so it holds none of them once the
        // wizard is returned.
        shadowOf(home).clearNextStartedActivities();
        return wizard;
    }

    static Fragment step(CartWizard wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.wizardContainer);
    }

    /** Waits until the wizard shows the given step with no loading dialog over it. */
    static <T extends Fragment> T waitForStep(final CartWizard wizard, final Class<T> type) {
        // A step counts as ready only when the fragment in the container has the wanted type, its
        // view has been created and no ProgressDialogCustom is showing.
        StandInShop.waitFor(() -> type.isInstance(step(wizard)) && step(wizard).getView() != null && !loading());
        return type.cast(step(wizard));
    }

    static boolean loading() {
        // The shown list can also hold dialogs that have since closed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof com.daltezo.org.dialogs.ProgressDialogCustom && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walking from the end returns the newest showing dialog of that type, or null when none
        // is up.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** The step's own view with that id, not one in a list row (rows reuse ids like tvTotalPrice). */
    static View view(Fragment step, int id) {
        View view = find(step.getView(), id);
        assertNotNull(view);
        return view;
    }

    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        // Children of an AdapterView are not searched, and the first match in depth-first order
        // wins.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Fragment step, int id) {
        return ((TextView) view(step, id)).getText().toString();
    }

    static void click(Fragment step, int id) {
        view(step, id).performClick();
    }

    /** The product names the step's list shows. */
    static List<String> names(Fragment step) {
        ListView list = (ListView) view(step, R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds each row anew, with no view to recycle, so this reads the bound
            // data and not what is drawn on screen.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvProductName)).getText().toString());
        }
        return names;
    }

    /** The row of the step's list showing that product name, as the list draws it. */
    static View row(Fragment step, String name) {
        ListView list = (ListView) view(step, R.id.listView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is built fresh and is not attached to the list, but a click on it runs
            // whatever listeners the adapter bound. The first row with the name wins, and no match
            // fails the test.
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tvProductName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }
}

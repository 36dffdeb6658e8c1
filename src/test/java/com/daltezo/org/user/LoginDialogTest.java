/*
 * Exercises LoginDialog, ForgotPasswordDialog and LogoutDialog on a plain Activity against the
 * StandInShop server, typing into their fields and clicking their buttons. Results are read from
 * three places. The first is the login stored through PreferenceUtils. The second is the Integer
 * events posted on the default EventBus. The third is the dialogs shown afterwards, which shown
 * finds newest first and messages reads row by row. setUp and tearDown register and unregister the
 * test and clear RestClient's user auth, so no login or subscription carries over into the next
 * test.
 */
package com.daltezo.org.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.manager.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** Login, forgotten password and logout, from a plain activity as the screens open them. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Integer events in posting order, filled by onEvent while the test is registered.
     */
    private final List<Integer> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        RestClient.sharedClient().setUserAuth(null);
    }

    public void onEvent(Integer eventId) {
        events.add(eventId);
    }

    static <T extends Dialog> T shown(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans back from the newest dialog and returns null when none of the type was shown, so
        // callers can poll it; dismissed dialogs still count.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i))) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    static String messages(Dialog dialog) {
        LinearLayout llMessages = (LinearLayout) dialog.findViewById(R.id.llMessages);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < llMessages.getChildCount(); i++) {
            // Rows are joined with no separator, so several messages compare as one string.
            text.append(((TextView) llMessages.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private LoginDialog typeLogin(String login, String password) {
        LoginDialog dialog = new LoginDialog(activity);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.etLogin)).setText(login);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        return dialog;
    }

    @Test
    public void logsInByEmailAndByCustomerNumber() {
        LoginDialog dialog = typeLogin("max.mustermann@example.com", "");
        // Login stays disabled while the password is empty and is enabled once one is typed.
        assertFalse(dialog.findViewById(R.id.btnLogin).isEnabled());
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("geheim123");
        assertTrue(dialog.findViewById(R.id.btnLogin).isEnabled());

        dialog.findViewById(R.id.btnLogin).performClick();
        // Login answers asynchronously, and a stored UserAuth marks it as done.
        StandInShop.waitFor(() -> PreferenceUtils.getUserAuth() != null);

        assertEquals("max.mustermann@example.com", PreferenceUtils.getUserAuth().getEmail());
        // A successful login posts 1 first, then opens ProfileActivity and closes the dialog.
        assertEquals(1, (int) events.get(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dialog.isShowing());

        // An empty UserAuth replaces the stored login before the second attempt.
        PreferenceUtils.saveUserAuth(new UserAuth());
        dialog = typeLogin("100002", "sommer2024");
        dialog.findViewById(R.id.btnLogin).performClick();
        StandInShop.waitFor(() -> PreferenceUtils.getUserAuth() != null);

        // A customer-number login stores the number as the customer ID and leaves the email null.
        assertEquals("100002", PreferenceUtils.getUserAuth().getCustomerID());
        assertNull(PreferenceUtils.getUserAuth().getEmail());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginDialog dialog = typeLogin("max.mustermann@example.com", "falsch");
        dialog.findViewById(R.id.btnLogin).performClick();
        // The error dialog appears asynchronously, so the test polls until shown returns one.
        StandInShop.waitFor(() -> shown(CustomAlertDialog.class) != null);

        CustomAlertDialog alert = shown(CustomAlertDialog.class);
        assertEquals("Fehler", ((TextView) alert.findViewById(R.id.textView1)).getText().toString());
        assertEquals("E-Mail-Adresse, Kundennummer oder Kennwort ist falsch.", messages(alert));
        // A refused login stores nothing and posts no event.
        assertNull(PreferenceUtils.getUserAuth());
        assertTrue(events.isEmpty());
    }

    @Test
    public void forgottenPasswordIsSentToKnownAddressesOnly() {
        LoginDialog login = new LoginDialog(activity);
        login.show();
        // The link closes the login dialog and opens ForgotPasswordDialog in its place.
        login.findViewById(R.id.tvForgotPassword).performClick();
        ForgotPasswordDialog dialog = shown(ForgotPasswordDialog.class);
        assertFalse(login.isShowing());

        EditText etLogin = (EditText) dialog.findViewById(R.id.etLogin);
        // An address without an account is answered with the server's error in a
        // CustomAlertDialog.
        etLogin.setText("niemand@example.com");
        dialog.findViewById(R.id.btnOk).performClick();
        StandInShop.waitFor(() -> shown(CustomAlertDialog.class) != null);
        assertEquals("Zu dieser E-Mail-Adresse gibt es kein Kundenkonto.", messages(shown(CustomAlertDialog.class)));

        etLogin.setText("erika.musterfrau@example.com");
        dialog.findViewById(R.id.btnOk).performClick();
        // A known address closes the dialog, and a toast confirms it.
        StandInShop.waitFor(() -> !dialog.isShowing());
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutForgetsTheStoredLogin() {
        UserAuth userAuth = new UserAuth();
        userAuth.setEmail("max.mustermann@example.com");
        // A stored login with an email and a password hash, so logout has something to remove.
        userAuth.setPasswordMd5("0123456789abcdef0123456789abcdef");
        PreferenceUtils.saveUserAuth(userAuth);

        LogoutDialog dialog = new LogoutDialog(activity);
        dialog.show();
        // Cancel leaves the stored login as it was.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertEquals("max.mustermann@example.com", PreferenceUtils.getUserAuth().getEmail());

        // The same dialog instance is shown again after being cancelled.
        dialog.show();
        dialog.findViewById(R.id.btnOk).performClick();
        // OK removes the stored login and posts 0.
        assertNull(PreferenceUtils.getUserAuth());
        assertEquals(0, (int) events.get(0));
        assertFalse(dialog.isShowing());
    }
}

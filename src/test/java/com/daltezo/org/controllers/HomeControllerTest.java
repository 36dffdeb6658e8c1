/*
 * Robolectric tests that launch HomeController through AppStart.launch against the server of the
 * StandInShop rule. They drive the category, brand, channel and service rows, the pickers, the
 * info panel, the country choice, login and the cart badge, then check the dialogs, started
 * intents and server requests that follow. Each test starts a fresh screen and stores it in home,
 * which row, tap and the findViewById calls read, so launch must come first. Dialogs are read as
 * ShadowDialog's latest one, so each check looks at whatever the step just before opened. Pickers
 * and the country list post their dialogs, so the main looper is idled before they are read.
 */
package com.daltezo.org.controllers;

import static com.daltezo.org.controllers.AppStart.find;
import static com.daltezo.org.controllers.AppStart.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.org.R;
import com.daltezo.org.StandInShop;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.dialogs.HomePageDialog;
import com.daltezo.org.dialogs.PriceInformationDialog;
import com.daltezo.org.dialogs.VersionAlertDialog;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.user.LoginDialog;
import com.daltezo.org.user.LogoutDialog;
import com.daltezo.org.user.ProfileActivity;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.views.horizontallistview.HListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The landscape 1024x768 qualifier picks the resource configuration whose layout supplies every
 * view id these tests look up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class HomeControllerTest {

    /**
     * A JUnit rule, so a server exists for every test; tests read its getBaseUrl and lastHeaders
     * to build expected pages and inspect requests.
     */
    @Rule
    public StandInShop shop = new StandInShop();

    /**
     * Set by AppStart.launch at the start of each test; every helper that reads views goes through
     * it, so they fail on a null screen if used before launch.
     */
    private HomeController home;

    private HListView row(int id) {
        return (HListView) home.findViewById(id);
    }

    /**
     * getChildAt takes the index among laid-out children, not the adapter index, so only entries
     * currently laid out can be tapped this way.
     */
    private void tap(HListView row, int position) {
        row.getChildAt(position).performClick();
    }

    /** Root URL of the stand-in, where its pages and images live. */
    private String root() {
        // Removes mobile/rs/ from the base URL so that expected pages can be written as root() +
        // path; a base ending in /mobile/rs/ becomes one ending in /.
        return shop.server().getBaseUrl().replace("mobile/rs/", "");
    }

    private static Dialog latestDialog() {
        // Null when no dialog has been shown in the current test, which the start test relies on
        // to prove no loading dialog appeared.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle(Dialog dialog) {
        // Every app dialog checked here carries its title in textView1; a dialog without that view
        // makes getText throw a NullPointerException.
        return ((TextView) dialog.findViewById(R.id.textView1)).getText().toString();
    }

    /** The page a HomePageDialog shows (its URL), once loaded. */
    private static String pageOf(Dialog dialog) {
        assertTrue(dialog instanceof HomePageDialog);
        WebView webView = (WebView) dialog.findViewById(R.id.webView);
        // Loading can happen off the test thread, so this waits until the WebView holds either a
        // loaded URL or inline data; inline pages are returned as their data string instead of a
        // URL.
        StandInShop.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null
                || shadowOf(webView).getLastLoadData() != null);
        return shadowOf(webView).getLastLoadedUrl() != null ? shadowOf(webView).getLastLoadedUrl()
                : shadowOf(webView).getLastLoadData().data;
    }

    /** The titles a picker (single_choose_view) lists. */
    private static List<String> pickerTitles(Dialog dialog) {
        // Builds each row view through the adapter instead of reading laid-out children, so
        // entries out of view are included; each item view is assumed to be a TextView.
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    private static void pick(Dialog dialog, int position) {
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // The shadow calls the item-click listener directly, so the row does not have to be laid
        // out.
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void startShowsTheServersRowsTheLoginButtonAndNoBadge() {
        home = AppStart.launch();

        assertTrue(PreferenceUtils.getSessionId().length() > 0);
        // The channel row has five entries, the last two with empty titles; tests below expect
        // position 3 to open TvViewActivity and position 4 the outlet page.
        assertEquals(Arrays.asList("Computer & Zubehör", "Haushalt", "Garten & Freizeit"),
                titles(row(R.id.hsMainCategory)));
        assertEquals(Arrays.asList("Inkwerk", "Lumora", "Hausfix", "Gartenglück"), titles(row(R.id.hsBrand)));
        assertEquals(Arrays.asList("Aktueller Newsletter", "Aktueller Katalog", "Soziale Netzwerke", "", ""),
                titles(row(R.id.hsChannel)));
        assertEquals(Arrays.asList("Newsletter-Anmeldung", "Katalog anfordern", "Zahlarten & Versandkosten",
                "Einkaufsvorteile", "Kontakt"), titles(row(R.id.hsService)));
        assertEquals("Anmelden", ((Button) home.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.tvProductCount).getVisibility());
        // The flag drawable follows the stored country, which starts out as the one shown with the
        // de drawable.
        assertEquals(R.drawable.de,
                shadowOf(((ImageButton) home.findViewById(R.id.ibtnLanguage)).getDrawable()).getCreatedFromResId());
        // no loading dialog: the splash has filled the category cache
        assertNull(latestDialog());
    }

    @Test
    public void categoryLogoAndSearchOpenTheGallery() {
        home = AppStart.launch();

        // Position 1 is the second category; its id arrives in GalleryController as the categoryId
        // extra.
        tap(row(R.id.hsMainCategory), 1);
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryController.class.getName(), category.getComponent().getClassName());
        assertEquals("02.00.00.00.00.00", category.getStringExtra("categoryId"));

        home.findViewById(R.id.iv_logo).performClick();
        Intent logo = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryController.class.getName(), logo.getComponent().getClassName());
        // The logo starts the gallery with no extras at all, so getExtras is null rather than an
        // empty bundle.
        assertNull(logo.getExtras());

        EditText search = (EditText) home.findViewById(R.id.et_search);
        // The padded text checks that the query is trimmed before being sent as search_param, and
        // that the field is emptied once Enter has started the search.
        search.setText("  toner ");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent results = shadowOf(home).getNextStartedActivity();
        assertTrue(results.getBooleanExtra("search", false));
        assertEquals("toner", results.getStringExtra("search_param"));
        assertEquals("", search.getText().toString());
    }

    @Test
    public void brandsOpenTheirSiteAndThePickerListsThemSorted() {
        home = AppStart.launch();

        tap(row(R.id.hsBrand), 0);
        assertEquals("Inkwerk", dialogTitle(latestDialog()));
        assertEquals(root() + "site/inkwerk.html", pageOf(latestDialog()));

        // The brand title opens a picker that sorts brands alphabetically, while the row keeps the
        // server's order.
        home.findViewById(R.id.tvBrand).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog picker = latestDialog();
        assertEquals(Arrays.asList("Gartenglück", "Hausfix", "Inkwerk", "Lumora"), pickerTitles(picker));
        // Position 1 of the sorted list is Hausfix; the page dialog opens over the picker, which
        // stays showing.
        pick(picker, 1);
        assertEquals("Hausfix", dialogTitle(latestDialog()));
        assertEquals(root() + "site/hausfix.html", pageOf(latestDialog()));
        assertTrue(picker.isShowing());
    }

    @Test
    public void channelsOpenTheirPagesAndTheSocialNetworksExpandTheRow() {
        home = AppStart.launch();
        HListView channels = row(R.id.hsChannel);

        tap(channels, 0);
        assertEquals("Aktueller Newsletter", dialogTitle(latestDialog()));
        assertEquals(root() + "mailing/winter.html", pageOf(latestDialog()));

        // This channel opens a page outside root, on an external site.
        tap(channels, 1);
        assertEquals("http://microsites.acme.example/bk/", pageOf(latestDialog()));

        // Position 4 opens a page handed over as Base64 data, so the test checks the decoded
        // content for a known word instead of comparing a URL.
        tap(channels, 4);
        assertEquals("Fabrikverkauf", dialogTitle(latestDialog()));
        assertTrue(new String(android.util.Base64.decode(pageOf(latestDialog()), 0)).contains("Restposten"));

        tap(channels, 3);
        assertEquals(TvViewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Tapping the social-networks entry replaces it with the single networks, growing the row
        // from five to nine entries and showing the arrow; position 2 is then the first network.
        tap(channels, 2);
        List<String> all = Arrays.asList("Aktueller Newsletter", "Aktueller Katalog", "Facebook", "Twitter", "Google+",
                "YouTube", "Pinterest", "acmetv.example", "ACME Factory-Outlet");
        assertEquals(all, titles(channels));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnChannelsArrow).getVisibility());
        tap(channels, 2);
        assertEquals("https://www.facebook.com/acmeshop", pageOf(latestDialog()));

        // The home button collapses the row back to five entries and hides the arrow again.
        home.findViewById(R.id.bt_home).performClick();
        assertEquals(5, channels.getChildCount());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.btnChannelsArrow).getVisibility());

        // The channel picker always lists the nine expanded entries, even after the row has
        // collapsed; position 6 is the seventh of them.
        home.findViewById(R.id.tvChannel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog picker = latestDialog();
        assertEquals(all, pickerTitles(picker));
        pick(picker, 6);
        assertEquals("http://pinterest.com/acmeshop/", pageOf(latestDialog()));
    }

    @Test
    public void servicesOpenTheirPagesOrderTheCatalogAndWriteAnEmail() {
        home = AppStart.launch();
        HListView services = row(R.id.hsService);

        tap(services, 0);
        // These pages are built with Utils.getUrlRedirect rather than root(), so the expected
        // values come from the same helper.
        assertEquals(Utils.getUrlRedirect("/hotprice/content.jsp"), pageOf(latestDialog()));
        tap(services, 2);
        assertEquals(Utils.getUrlRedirect("/infos/versandkosten.htm?nowrap"), pageOf(latestDialog()));
        tap(services, 3);
        assertEquals(Utils.getUrlRedirect("/einkaufsvorteile/einkaufsvorteile.jsp"), pageOf(latestDialog()));

        tap(services, 4);
        // Contact goes through a chooser, and the real send intent is nested inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("shopapp@shop.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Ordering the catalog sends the catalog check request, stores a catalog in the local
        // database and only then starts CartWizard, hence the wait for the started activity.
        tap(services, 1);
        StandInShop.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(CartWizard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        PearlDatabaseHelper db = new PearlDatabaseHelper(home);
        assertTrue(db.hasCatalog());
        db.close();
        assertNotNull(shop.server().lastHeaders("order/catalog/check.json"));

        // The service picker lists the same titles in the same order as the row; picking position
        // 3 opens Einkaufsvorteile.
        home.findViewById(R.id.tvService).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog picker = latestDialog();
        assertEquals(titles(services), pickerTitles(picker));
        pick(picker, 3);
        assertEquals("Einkaufsvorteile", dialogTitle(latestDialog()));
    }

    @Test
    public void aPickerShowsAgainWhenTheScreenIsCreatedAgain() {
        home = AppStart.launch();
        home.findViewById(R.id.tvService).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog picker = latestDialog();

        // recreate destroys and rebuilds the screen, and the picker has to come back as a new,
        // showing dialog with the same entries.
        home.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(latestDialog() != picker && latestDialog().isShowing());
        assertEquals(pickerTitles(picker), pickerTitles(latestDialog()));
    }

    @Test
    public void infoPanelOpensClosesAndShowsEachPage() {
        home = AppStart.launch();
        // The panel that bt_info and menu_popup open and that every panel entry closes again.
        View panel = home.findViewById(R.id.menu_popup2);

        // closed, its entries do nothing
        home.findViewById(R.id.price_info).performClick();
        assertNull(latestDialog());
        // bt_info toggles the panel: the first click shows it, the second hides it.
        home.findViewById(R.id.bt_info).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.findViewById(R.id.bt_info).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // menu_popup opens the panel too; choosing an entry opens its dialog and closes the panel.
        home.findViewById(R.id.menu_popup).performClick();
        home.findViewById(R.id.price_info).performClick();
        assertTrue(latestDialog() instanceof PriceInformationDialog);
        assertEquals("Preisinformationen", dialogTitle(latestDialog()));
        assertEquals(View.INVISIBLE, panel.getVisibility());

        home.findViewById(R.id.menu_popup).performClick();
        // The version entry reuses PriceInformationDialog; the version text is looked up with find
        // in the dialog's view tree.
        home.findViewById(R.id.versionLL).performClick();
        assertTrue(latestDialog() instanceof PriceInformationDialog);
        find(latestDialog().getWindow().getDecorView(), "App-Version 1.0");

        // Each row holds an entry id, the expected dialog title and the expected page; the catalog
        // entry points to the same external page as channel 1.
        Object[][] pages = {
                {R.id.contact_info, "Kontakt", Utils.getUrlRedirect("/infos/Info_Kontakt.htm?nowrap")},
                {R.id.payment_info, "Zahlarten & Versandkosten", Utils.getUrlRedirect("/infos/versandkosten.htm?nowrap")},
                {R.id.catalog_info, "Aktueller Katalog", "http://microsites.acme.example/bk/"},
                {R.id.company_info, "Firmeninformationen", Utils.getUrlRedirect("/firmen_info/index.html")},
                {R.id.AGBs_info, "AGB", Utils.getUrlRedirect("/infos/agb.htm?nowrap")},
                {R.id.Rechtliches_info, "Rechtliches", Utils.getUrlRedirect("/infos/Rechtliches.htm?nowrap")},
                {R.id.Datenschutz_info, "Datenschutz", Utils.getUrlRedirect("/infos/datenschutz.htm?nowrap")},
                {R.id.withdrawalLL, "Widerrufsrecht",
                        Utils.getUrlRedirect("/infos/widerrufsrecht_und_widerrufsfolgen.htm?nowrap")},
                {R.id.batteryLL, "Hinweise zum Batteriegesetz",
                        Utils.getUrlRedirect("/infos/hinweise_batteriegesetz.htm?nowrap")}};
        for (Object[] page : pages) {
            // The panel is reopened before each entry because every entry closes it.
            home.findViewById(R.id.bt_info).performClick();
            home.findViewById((Integer) page[0]).performClick();
            assertEquals(page[1], dialogTitle(latestDialog()));
            assertEquals(page[2], pageOf(latestDialog()));
            assertEquals(View.INVISIBLE, panel.getVisibility());
        }
        home.findViewById(R.id.bt_info).performClick();
        // The outlet entry shows the same Base64 page as channel 4.
        home.findViewById(R.id.factory_outlet_info).performClick();
        assertEquals("Fabrikverkauf", dialogTitle(latestDialog()));
        assertTrue(new String(android.util.Base64.decode(pageOf(latestDialog()), 0)).contains("Restposten"));
    }

    @Test
    public void anotherCountryChangesFlagAndCurrencyAndReloadsTheCategories() {
        home = AppStart.launch();

        // The flag button opens a single-choice list of countries in which the current one starts
        // checked.
        home.findViewById(R.id.ibtnLanguage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = latestDialog();
        // The list itself is found as the parent of the row that shows Deutschland.
        ListView list = (ListView) find(dialog.getWindow().getDecorView(), "Deutschland").getParent();
        assertTrue(((CheckedTextView) find(list, "Deutschland")).isChecked());
        assertTrue(!((CheckedTextView) find(list, "Österreich")).isChecked());

        // Choosing position 1 closes the dialog at once, stores country AUT with currency EUR,
        // swaps the flag and reloads the categories.
        shadowOf(list).performItemClick(1);
        assertTrue(!dialog.isShowing());
        assertEquals("AUT", PreferenceUtils.getCountryCode());
        assertEquals("EUR", PreferenceUtils.getCurrencyCode());
        assertEquals(R.drawable.at,
                shadowOf(((ImageButton) home.findViewById(R.id.ibtnLanguage)).getDrawable()).getCreatedFromResId());
        // The reload is recognised by the loz header of the latest category request becoming "1";
        // the test then waits until the row holds three categories again.
        StandInShop.waitFor(() -> "1".equals(
                shop.server().lastHeaders("category/XX.XX.XX.XX.XX.XX/0/0/extend").get("loz")));
        StandInShop.waitFor(() -> row(R.id.hsMainCategory).getChildCount() == 3);
    }

    @Test
    public void loginLogoutSettingsCartAndTheBadge() {
        home = AppStart.launch();
        Button login = (Button) home.findViewById(R.id.btnLogin);

        // While logged out, settings opens the login dialog instead of the profile.
        home.findViewById(R.id.bt_settings).performClick();
        assertTrue(latestDialog() instanceof LoginDialog);
        latestDialog().dismiss();

        login.performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof LoginDialog);
        ((EditText) dialog.findViewById(R.id.etLogin)).setText("max.mustermann@example.com");
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("geheim123");
        dialog.findViewById(R.id.btnLogin).performClick();
        // Login runs in the background, and the button text changing to Abmelden marks success;
        // earlier started intents are cleared so that the next check sees only the profile start.
        StandInShop.waitFor(() -> "Abmelden".equals(login.getText().toString()));
        shadowOf(home).clearNextStartedActivities();

        home.findViewById(R.id.bt_settings).performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // While logged in, the same button opens a logout dialog; confirming it brings Anmelden
        // back once the looper has run.
        login.performClick();
        assertTrue(latestDialog() instanceof LogoutDialog);
        latestDialog().findViewById(R.id.btnOk).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Anmelden", login.getText().toString());

        home.findViewById(R.id.btnCart).performClick();
        assertEquals(CartWizard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The badge counts cart rows in the database: one catalog product is added directly, an
        // Integer 2 is posted on the default EventBus, and the badge then shows 1.
        Product product = new Product();
        product.setId(Utils.md5("KAT1"));
        product.setName("Katalog");
        PearlDatabaseHelper db = new PearlDatabaseHelper(home);
        db.createProduct(product);
        db.addCatalogToCart(product);
        db.close();
        EventBus.getDefault().post(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView badge = (TextView) home.findViewById(R.id.tvProductCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void theAustrianCustomersStoredLoginSwitchesTheCountry() {
        // A saved login whose country is AUT is stored before launch, and starting the screen
        // switches both the stored country and the flag to it.
        UserAuth erika = new UserAuth();
        erika.setEmail("erika.musterfrau@example.com");
        erika.setPasswordMd5(Utils.md5("sommer2024"));
        erika.setCountryId("AUT");
        PreferenceUtils.saveUserAuth(erika);
        home = AppStart.launch();
        assertEquals("AUT", PreferenceUtils.getCountryCode());
        assertEquals(R.drawable.at,
                shadowOf(((ImageButton) home.findViewById(R.id.ibtnLanguage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMandatoryUpgradeOpensTheVersionDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // Lowering the installed versionName to 0.9 before launch makes the version check open
        // VersionAlertDialog; the check does not finish during launch, hence the wait.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        home = AppStart.launch();
        StandInShop.waitFor(() -> latestDialog() instanceof VersionAlertDialog);
    }

    @Test
    public void goingOfflineShowsTheConnectionToast() {
        home = AppStart.launch();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then sending the connectivity broadcast makes the screen
        // show the connection_error toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}

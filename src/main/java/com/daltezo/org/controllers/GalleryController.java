/*
 * Runs the product gallery screen: a full-screen activity that shows categories and products in a
 * table with fixed headers, or, when started with search extras, the results of one search.
 * Startup reads the intent extras in load() and either fills the table from CategoryCache or
 * starts ProductGetAsync, which fetches data off the main thread and hands it to loadProducts().
 * The fields ACTION, categoryId and async are shared between the activity and that task, and
 * ACTION == 102 switches both into search mode. EventBus integer events, onResume and a stored
 * order-status flag keep the login button, cart badge and open detail dialog in step with other
 * screens.
 */
package com.daltezo.org.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.CountryAdapter;
import com.daltezo.org.adapters.PearlAdapter;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.dialogs.HomePageDialog;
import com.daltezo.org.dialogs.PriceInformationDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.SubCategory;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.product.CategoryCache;
import com.daltezo.org.user.LoginDialog;
import com.daltezo.org.user.LogoutDialog;
import com.daltezo.org.user.ProfileActivity;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.ConnectionManager;
import com.daltezo.org.views.tablefixheaders.TableFixHeaders;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class GalleryController extends Activity implements View.OnClickListener, View.OnKeyListener, Constants {
    /**
     * Not read anywhere in this class; the progress dialogs below are created and shown directly
     * rather than through this id.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    // Progress Dialog
    private ProgressDialog mProgressDialog;
    /**
     * The running load task, or null when the table was filled from the cache; onCreate checks it
     * to avoid a second load, and onKeyDown and onDestroy cancel it.
     */
    private ProductGetAsync async;
    private PearlAdapter pearlAdapter;
    /**
     * Spinner shown only during a search load; the back key dismisses it and cancels the task.
     */
    private ProgressDialogCustom dialog;
    private TableFixHeaders tableFixHeaders;
    private EditText et_search;
    private Button btnBack, btnLogin;
    private LinearLayout menu_popup;
    private ImageButton ibtnLanguage;
    private RelativeLayout infoPanel;
    private LinearLayout price_info, contact_info, payment_info, catalog_info,
            factory_outlet_info, company_info, AGBs_info, Rechtliches_info, versionLL,
            Datenschutz_info, withdrawalLL, batteryLL;
    private TextView tvProductCount;
    /**
     * Created lazily by openDb() and needed before updateProductCount() and loadProducts() can
     * run.
     */
    private PearlDatabaseHelper databaseHelper;
    /**
     * Kept as a field so the anonymous item listener in showCountryDialog() can dismiss the dialog
     * it belongs to.
     */
    private Dialog countryDialog;
    /**
     * Load mode shared with ProductGetAsync: it stays 0 unless the search constructor sets it to
     * 102, which selects the search paths in onPreExecute, doInBackground, onPostExecute and
     * updateOrderStatus.
     */
    private int ACTION;
    /**
     * Category to preselect, taken from the intent extras; when empty, loadProducts() scrolls the
     * table to its start instead.
     */
    private String categoryId;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: analytics on a side thread, EventBus registration, window
        // flags, then the layout and the first data load.
        super.onCreate(savedInstanceState);

        // The screen-view hit is sent on a short-lived thread so the analytics call does not run
        // on the main thread during startup.
        new Thread(new Runnable() {

            @Override
            public void run() {
                PearlApplication.getGaTracker().send(MapBuilder
                        .createAppView()
                        .set(Fields.SCREEN_NAME, "Gallery view")
                        .build());
            }
        }).start();

        // Registered before initView(), so Integer events reach onEventMainThread from the start;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Android requires window features to be requested before setContentView, which initView()
        // calls, so these two calls must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
        // initView has already started the load if it switched to the account's country
        if (async == null)
            load();
    }

    /**
     * Inflates the layout, connects every button to onClick, opens the database and syncs the
     * language flag, cart badge and login button with stored preferences; updateLoginBtn() here
     * may already switch country and start a load.
     */
    private void initView() {
        setContentView(R.layout.homepage);

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnKeyListener(this);

        // Dims the system bars while the search field is on screen.
        et_search.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Must run before updateProductCount() below, which reads the cart count from
        // databaseHelper.
        openDb();

        tableFixHeaders = (TableFixHeaders) findViewById(R.id.table);
        ImageButton bt_home = (ImageButton) findViewById(R.id.bt_home);
        bt_home.setOnClickListener(this);
        ImageButton bt_tv = (ImageButton) findViewById(R.id.bt_tv);
        bt_tv.setOnClickListener(this);
        ImageButton bt_info = (ImageButton) findViewById(R.id.bt_info);
        bt_info.setOnClickListener(this);
        ImageView iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        menu_popup = (LinearLayout) findViewById(R.id.menu_popup);
        menu_popup.setOnClickListener(this);
        infoPanel = (RelativeLayout) findViewById(R.id.menu_popup2);
        infoPanel.setOnClickListener(this);
        price_info = (LinearLayout) findViewById(R.id.price_info);
        price_info.setOnClickListener(this);
        contact_info = (LinearLayout) findViewById(R.id.contact_info);
        contact_info.setOnClickListener(this);
        payment_info = (LinearLayout) findViewById(R.id.payment_info);
        payment_info.setOnClickListener(this);
        catalog_info = (LinearLayout) findViewById(R.id.catalog_info);
        catalog_info.setOnClickListener(this);
        factory_outlet_info = (LinearLayout) findViewById(R.id.factory_outlet_info);
        factory_outlet_info.setOnClickListener(this);
        company_info = (LinearLayout) findViewById(R.id.company_info);
        company_info.setOnClickListener(this);
        AGBs_info = (LinearLayout) findViewById(R.id.AGBs_info);
        AGBs_info.setOnClickListener(this);
        withdrawalLL = (LinearLayout) findViewById(R.id.withdrawalLL);
        withdrawalLL.setOnClickListener(this);
        batteryLL = (LinearLayout) findViewById(R.id.batteryLL);
        batteryLL.setOnClickListener(this);
        Rechtliches_info = (LinearLayout) findViewById(R.id.Rechtliches_info);
        Rechtliches_info.setOnClickListener(this);
        Datenschutz_info = (LinearLayout) findViewById(R.id.Datenschutz_info);
        Datenschutz_info.setOnClickListener(this);
        versionLL = (LinearLayout) findViewById(R.id.versionLL);
        versionLL.setOnClickListener(this);

        // The info panel starts hidden, so its entries are made unclickable until popupOpen()
        // enables them.
        setClickable(false);

        btnBack = (Button) findViewById(R.id.bt_back);
        btnBack.setOnClickListener(this);

        ImageButton email_ib = (ImageButton) findViewById(R.id.ibt_email);
        email_ib.setOnClickListener(this);

        ibtnLanguage = (ImageButton) findViewById(R.id.ibtnLanguage);
        ibtnLanguage.setOnClickListener(this);
        // Shows the flag of the country code stored in preferences on the language button.
        Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
        ibtnLanguage.setImageResource(country.getResourceId());

        ImageButton ib_settings = (ImageButton) findViewById(R.id.bt_settings);
        ib_settings.setOnClickListener(this);
        ImageButton ib_cart = (ImageButton) findViewById(R.id.btnCart);
        ib_cart.setOnClickListener(this);

        tvProductCount = (TextView) findViewById(R.id.tvProductCount);
        updateProductCount();

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        updateLoginBtn();
    }

    /**
     * Reads the launch extras and picks the search path or the category path; without extras it
     * loads categories with no preselected category.
     */
    private void load() {
        boolean isSearch = false;
        String searchKey = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing "search" extra counts as false, so a plain launch never reaches
            // initSearchItems().
            isSearch = bundle.getBoolean("search", false);
            searchKey = bundle.getString("search_param");
            categoryId = bundle.getString("categoryId");
        }

        if (isSearch)
            initSearchItems(searchKey);
        else
            initItems();
    }

    /**
     * Reuses cached categories only when the first one already has its subcategories; otherwise
     * the cache is treated as incomplete and everything is fetched again in the background.
     */
    private void initItems() {
        CategoryCache categoryCache = CategoryCache.get();
        List<Category> categories = categoryCache.getAllCategories();

        // Example: a cache holding categories whose first entry has no subcategories (for instance
        // right after a flush and partial refill) takes the else branch and starts a full
        // download.
        if (!categories.isEmpty() && !categories.get(0).getSubCategories().isEmpty()) {
            loadProducts(categories);
            new SessionTask().execute();
        } else {
            // The no-argument constructor leaves ACTION unchanged, so the task runs the category
            // path with the horizontal progress dialog.
            async = new ProductGetAsync();
            async.execute();
        }
    }

    /**
     * Records a search screen view, puts the term back into the search box and starts the search
     * task; the constructor sets ACTION to 102 and clears the table.
     */
    private void initSearchItems(String searchKey) {
        PearlApplication.getGaTracker().send(MapBuilder
                .createAppView()
                .set(Fields.SCREEN_NAME, "Search view")
                .build());
        et_search.setText(searchKey);
        async = new ProductGetAsync(searchKey, 102);
        async.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the search spinner is showing both closes it and cancels the task; the key is
        // still passed to super, so the default back behaviour follows.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (dialog != null && dialog.isShowing())) {
            dialog.dismiss();
            if (async != null && !async.isCancelled()) {
                async.cancel(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Send a screen view when the Activity is displayed to the user.
        PearlApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * Login state decides the button text and icon and whether the language button responds; while
     * logged in the country can only change through the account.
     */
    private void updateLoginBtn() {
        if (btnLogin != null) {
            UserAuth userAuth = PreferenceUtils.getUserAuth();
            if (userAuth == null) {
                btnLogin.setText(getString(R.string.login));
                btnLogin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.login_icon), null, null, null);
                ibtnLanguage.setOnClickListener(this);
            } else {
                btnLogin.setText(getString(R.string.logout));
                btnLogin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.logout_icon), null, null, null);
                ibtnLanguage.setOnClickListener(null);

                String userCountryId = userAuth.getCountryId();
                // A logged-in user whose account country is DEU or AUT but differs from the stored
                // code is switched to the account's country, which also reloads the table through
                // updateLanguageAndCart(); other account countries leave the selection alone.
                if (("DEU".equals(userCountryId) || "AUT".equals(userCountryId))
                        && !userCountryId.equals(PreferenceUtils.getCountryCode())) {
                    Country currentCountry = Utils.getCountryByCode(userCountryId);
                    updateLanguageAndCart(currentCountry);
                }
            }
        }
    }

    /**
     * Shows the cart badge only for a positive count, for example 3 shows "3" and 0 hides the
     * badge entirely.
     */
    public void updateProductCount() {
        if (tvProductCount != null) {
            int count = databaseHelper.getCartProductCount();
            if (count > 0) {
                tvProductCount.setVisibility(View.VISIBLE);
                tvProductCount.setText(String.valueOf(count));
            } else {
                tvProductCount.setVisibility(View.GONE);
            }
        }
    }

    private void startHomePageDialog(String title, boolean openUrl, String headerTitle) {
        HomePageDialog homePageDialog = new HomePageDialog(this, title, openUrl, headerTitle);
        homePageDialog.show();
    }

    /**
     * Trims the input first, so "  " is ignored while " lamp " searches for "lamp".
     */
    private void startSearch(CharSequence searchKey) {
        if (searchKey != null && !TextUtils.isEmpty(searchKey)) {
            CharSequence value = searchKey.toString().trim();
            if (!TextUtils.isEmpty(value)) {
                et_search.setText("");
                // Each search opens a new instance of this activity carrying the term in its
                // extras.
                Intent intent = new Intent(this, GalleryController.class);
                intent.putExtra("search", true);
                intent.putExtra("search_param", value.toString());
                startActivity(intent);
                // When this screen is itself a search result, it is closed so search screens
                // replace each other instead of stacking.
                if (getIntent().hasExtra("search"))
                    finish();
            }
        }
    }

    private void goToHome() {
        // Scrolls the table back to its start; the home button calls this and then finishes the
        // activity.
        tableFixHeaders.scrollToHome();
    }

    private void startTVDialog() {
        Intent intent = new Intent(this, TvViewActivity.class);
        startActivity(intent);
    }

    private Context getContext() {
        return this;
    }

    /**
     * Routes every click registered in initView(); the info-panel entries act only while the panel
     * is not invisible, then close the panel after opening their dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_logo:
                finish();
                break;
            case R.id.bt_home:
                goToHome();
                finish();
                break;
            case R.id.bt_settings:
                // Without a network connection the settings button does nothing; with one it asks
                // for login or opens the profile.
                if (Utils.checkNetworkConnection(this)) {
                    UserAuth userAuth = PreferenceUtils.getUserAuth();
                    if (userAuth == null) {
                        LoginDialog loginDialog = new LoginDialog(this);
                        loginDialog.show();
                    } else {
                        startActivity(new Intent(this, ProfileActivity.class));
                    }
                }
                break;
            case R.id.ibt_email:
                Utils.startEmail(this);
                break;
            case R.id.bt_info:
                if (infoPanel.getVisibility() == View.VISIBLE) {
                    popupClose();
                } else {
                    popupOpen();
                }
                break;
            case R.id.bt_tv:
                startTVDialog();
                break;
            case R.id.ibtnLanguage:
                showCountryDialog();
                break;
            case R.id.btnLogin:
                UserAuth userAuth = PreferenceUtils.getUserAuth();
                // The network check is needed only to log in; logging out opens its dialog without
                // one.
                if (userAuth == null) {
                    if (Utils.checkNetworkConnection(this)) {
                        LoginDialog loginDialog = new LoginDialog(this);
                        loginDialog.show();
                    }
                } else {
                    LogoutDialog logoutDialog = new LogoutDialog(getContext());
                    logoutDialog.show();

                }
                break;
            case R.id.btnCart:
                startActivity(new Intent(this, CartWizard.class));
                break;
            case R.id.bt_back:
                backFromSearch();
                break;
            case R.id.menu_popup:
                popupOpen();
                break;
            case R.id.menu_popup2:
                popupClose();
                break;
            case R.id.price_info:
                // The visibility check stops entries from reacting while the panel is hidden.
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    PriceInformationDialog dialog = new PriceInformationDialog(this, getString(R.string.price_info), null);
                    dialog.show();
                    popupClose();
                }
                break;
            case R.id.contact_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/Info_Kontakt.htm?nowrap"), true,
                            getResources().getString(R.string.contact_info));
                    popupClose();
                }
                break;
            case R.id.payment_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/versandkosten.htm?nowrap"), true,
                            getResources().getString(R.string.payment_info));
                    popupClose();
                }
                break;
            case R.id.catalog_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog("http://microsites.shop.example/bk/", true,
                            getResources().getString(R.string.catalog_info));
                    popupClose();
                }
                break;
            case R.id.factory_outlet_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    // Unlike the other entries this passes a plain title with false instead of a
                    // page address, so HomePageDialog is not asked to open a page.
                    startHomePageDialog("Fabrikverkauf", false,
                            getResources().getString(R.string.factory_outlet_info));
                    popupClose();
                }
                break;
            case R.id.company_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/firmen_info/index.html"), true,
                            getResources().getString(R.string.company_info));
                    popupClose();
                }
                break;
            case R.id.AGBs_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/agb.htm?nowrap"), true,
                            getResources().getString(R.string.AGBs_info));
                    popupClose();
                }
                break;
            case R.id.Rechtliches_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/Rechtliches.htm?nowrap"), true,
                            getResources().getString(R.string.legal_info));
                    popupClose();
                }
                break;
            case R.id.Datenschutz_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/datenschutz.htm?nowrap"), true,
                            getResources().getString(R.string.privacy_info));
                    popupClose();
                }
                break;
            case R.id.withdrawalLL:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/widerrufsrecht_und_widerrufsfolgen.htm?nowrap"), true,
                            getResources().getString(R.string.withdrawal));
                    popupClose();
                }
                break;
            case R.id.batteryLL:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/hinweise_batteriegesetz.htm?nowrap"), true,
                            getResources().getString(R.string.battery_act));
                    popupClose();
                }
                break;
            case R.id.versionLL:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    PriceInformationDialog dialog = new PriceInformationDialog(this, getString(R.string.version_title),
                            getString(R.string.version_text));
                    dialog.show();
                    popupClose();
                }
                break;
        }
    }

    /**
     * Hides the small menu tab, slides the panel up from 340 pixels below its place over half a
     * second, and enables its entries.
     */
    private void popupOpen() {
        menu_popup.setVisibility(View.INVISIBLE);
        TranslateAnimation anim = new TranslateAnimation(0, 0, 340, 0);
        anim.setDuration(500);
        infoPanel.startAnimation(anim);
        infoPanel.setVisibility(View.VISIBLE);
        setClickable(true);
    }

    private void popupClose() {
        // The panel slides 500 pixels down as it closes; its visibility is set at once, while the
        // animation only changes how it looks.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 500);
        anim.setDuration(500);
        infoPanel.startAnimation(anim);
        infoPanel.setVisibility(View.INVISIBLE);
        setClickable(false);
        menu_popup.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles clickability of the panel and its entries, skipping any view that is null.
     */
    private void setClickable(boolean isClickable) {
        if (!Utils.isNull(infoPanel))
            infoPanel.setClickable(isClickable);
        if (!Utils.isNull(price_info))
            price_info.setClickable(isClickable);
        if (!Utils.isNull(contact_info))
            contact_info.setClickable(isClickable);
        if (!Utils.isNull(payment_info))
            payment_info.setClickable(isClickable);
        if (!Utils.isNull(catalog_info))
            catalog_info.setClickable(isClickable);
        if (!Utils.isNull(factory_outlet_info))
            factory_outlet_info.setClickable(isClickable);
        if (!Utils.isNull(company_info))
            company_info.setClickable(isClickable);
        if (!Utils.isNull(AGBs_info))
            AGBs_info.setClickable(isClickable);
        if (!Utils.isNull(Rechtliches_info))
            Rechtliches_info.setClickable(isClickable);
        if (!Utils.isNull(Datenschutz_info))
            Datenschutz_info.setClickable(isClickable);
        if (!Utils.isNull(withdrawalLL))
            withdrawalLL.setClickable(isClickable);
        if (!Utils.isNull(batteryLL))
            batteryLL.setClickable(isClickable);
    }

    /**
     * Clears the search state and closes this search screen, which returns to the screen that
     * launched it.
     */
    private void backFromSearch() {
        et_search.setText("");
        btnBack.setVisibility(View.GONE);
        finish();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter starts a search and is consumed; every other key, including
        // Enter's key-up, goes on to the EditText.
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            startSearch(((EditText) v).getText());
            handled = true;
        }
        return handled;
    }

    /**
     * Builds a new adapter for the given categories, creates the category buttons with the current
     * ACTION and categoryId, then positions the table.
     */
    private void loadProducts(List<Category> categories) {
        //init table view -> fill items
        pearlAdapter = new PearlAdapter(this, categories, databaseHelper);
        // ACTION is passed on, so the buttons can differ between search results and the normal
        // catalogue.
        tableFixHeaders.initCategoryButtons(getContext(), categories, ACTION, categoryId);
        tableFixHeaders.setAdapter(pearlAdapter);

        if (TextUtils.isEmpty(categoryId)) {
            goToHome();
        } else {
            tableFixHeaders.setCheckedRadioBtn();
        }
    }

    /**
     * EventBus delivers Integer events to this method on the main thread because of its name; ids
     * 0 and 1 refresh the login button, 2 the cart badge, 4 closes the product detail dialog, and
     * any other id is ignored.
     */
    public void onEventMainThread(Integer eventId) {
        switch (eventId) {
            case 0:
            case 1:
                updateLoginBtn();
                break;
            case 2:
                updateProductCount();
                break;
            case 4:
                // An event can arrive before any products have loaded, when no adapter exists yet.
                if (pearlAdapter != null) {
                    pearlAdapter.closeItemDetailDialog();
                }
                break;
        }
    }

    /**
     * Creates the helper only once, so calls from both initView() and onResume() share one
     * instance.
     */
    private void openDb() {
        if (databaseHelper == null) {
            databaseHelper = new PearlDatabaseHelper(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After openDb(), onResume refreshes the badge and login button and handles a finished
        // order, since other screens may have changed them while this one was paused.
        openDb();
        updateProductCount();
        updateLoginBtn();
        updateOrderStatus();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: unregister from EventBus, close the database, dismiss the
        // progress bar and cancel the load task.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (databaseHelper != null)
            databaseHelper.close();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (async != null)
            async.cancel(true);
    }

    /**
     * Builds a list dialog of all countries with the stored country marked; picking a different
     * country switches language and reloads, and picking the current one only closes the dialog.
     */
    private void showCountryDialog() {
        ListView listview = new ListView(this);
        listview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setBackgroundColor(Color.WHITE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listview);
        builder.setTitle("Land");

        List<Country> countries = Utils.getCountryList();
        Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
        // Stays 0 when the stored country is not in the list, so the first entry is marked.
        int currentItem = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (country.getObjectID().equals(countries.get(i).getObjectID())) {
                currentItem = i;
                break;
            }
        }

        CountryAdapter countryAdapter = new CountryAdapter(this, countries, currentItem);
        listview.setAdapter(countryAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                Country country = (Country) listView.getItemAtPosition(position);
                Country currentCountry = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
                if (!country.getObjectID().equals(currentCountry.getObjectID())) {
                    updateLanguageAndCart(country);
                }
                countryDialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        countryDialog = alert;
        // The window exists only after create(), so its size is set between create() and show().
        countryDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alert.show();
    }

    /**
     * Saves country and currency, empties the table and flushes the category cache, so the
     * following load() cannot reuse categories from the previous country.
     */
    private void updateLanguageAndCart(Country country) {
        ibtnLanguage.setImageResource(country.getResourceId());
        PreferenceUtils.saveCountryCode(country.getObjectID());
        PreferenceUtils.saveCurrencyCode(country.getCurr());
        tableFixHeaders.removeAllViews();
        CategoryCache.get().flush();
        load();
    }

    private void updateOrderStatus() {
        // The flag is set elsewhere once an order is done; it is acted on only after products have
        // loaded.
        boolean orderStatus = PreferenceUtils.getOrderStatus();
        if (orderStatus) {
            if (pearlAdapter != null) {
                // In search mode this screen just closes and leaves the flag set, so the screen
                // that resumes next also sees it; on the catalogue screen the detail dialog
                // closes, the table scrolls home and the flag is cleared.
                if (ACTION == 102) {
                    backFromSearch();
                } else {
                    pearlAdapter.closeItemDetailDialog();
                    goToHome();
                    PreferenceUtils.setOrderStatus(false);
                }
            }
        }
    }

    /**
     * Loads categories or search results in the background; its callbacks run on the main thread
     * and write the outer activity's dialogs and table.
     */
    private class ProductGetAsync extends AsyncTask<String, String, List<Category>> {
        private CharSequence searchKey;

        ProductGetAsync() {
        }

        /**
         * Sets the outer ACTION and clears the table as soon as a search task is constructed,
         * before execute(), so old products vanish at once.
         */
        ProductGetAsync(CharSequence searchKey, int ACTION) {
            this.searchKey = searchKey;
            GalleryController.this.ACTION = ACTION;
            tableFixHeaders.removeAllViews();
        }

        @Override
        protected void onPreExecute() {
            // Search mode with a term shows the spinner; every other case shows the horizontal bar
            // whose Cancel button closes the activity, since the back key is disabled through
            // setCancelable(false).
            if (ACTION == 102 && !TextUtils.isEmpty(searchKey)) {
                dialog = ProgressDialogCustom.show(GalleryController.this, getString(R.string.pearl_loading), true, true, null);
                return;
            } else {
                mProgressDialog = new ProgressDialog(GalleryController.this);
                mProgressDialog.setMessage("Lade Produkte, bitte warten...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                mProgressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Only the category path publishes progress, and only that path creates
            // mProgressDialog, so it is set whenever this runs.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected List<Category> doInBackground(String... params) {
            ConnectionManager connectionManager = ConnectionManager.getInstance();
            // The session is checked before any request, in both modes.
            connectionManager.checkSessionId();
            List<Category> categories;
            try {
                if (ACTION == 102 && !TextUtils.isEmpty(searchKey)) {
                    categories = connectionManager.getSearchResult(searchKey.toString());
                } else {
                    CategoryCache categoryCache = CategoryCache.get();
                    categories = categoryCache.getAllCategories();

                    // An empty cache triggers a fresh category list; in either case every category
                    // then gets its subcategories fetched again and is stored back into the cache.
                    if (categories.isEmpty()) {
                        categories = connectionManager.getCategories();
                    }

                    int count = 1;
                    int total = categories.size();
                    for (Category category : categories) {
                        category.setSubCategories(connectionManager.getSubCategory(category, 1));
                        categoryCache.put(category);
                        // Integer division runs first: with 3 categories, 100 / 3 = 33 gives 33,
                        // 66 and 99, and the final "100" below fills the bar; with more than 100
                        // categories the step is 0 until that final value. The loop never runs for
                        // an empty list, so total is never zero here.
                        publishProgress("" + (100 / total * count));
                        count++;
                    }
                    publishProgress("100");
                }
            } catch (Exception e) {
                e.printStackTrace();
                categories = Collections.emptyList();
            }
            return categories;
        }

        @Override
        protected void onPostExecute(List<Category> categories) {
            // Only one of the two dialogs was shown, depending on the mode, so each is checked on
            // its own.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Search results arrive as their first category; its subcategories' product lists are
            // summed and the total becomes that category's title.
            if (ACTION == 102) {
                int count = 0;
                String searchTitle;
                if (!categories.isEmpty()) {
                    for (SubCategory subCategory : categories.get(0).getSubCategories()) {
                        // Subcategories whose products list is null add nothing, so 2
                        // subcategories with 3 and 4 products give a title starting "7
                        // Suchergebnisse".
                        if (subCategory.getProducts() != null) {
                            count += subCategory.getProducts().size();
                        }
                    }

                    searchTitle = count + " Suchergebnisse zu \"" + searchKey + "\" gefunden";
                    categories.get(0).setTitle(searchTitle);
                }
                // The back button is shown in search mode even with no results, so the user can
                // always leave the search screen.
                if (btnBack != null)
                    btnBack.setVisibility(View.VISIBLE);
            }

            loadProducts(categories);
        }
    }
}

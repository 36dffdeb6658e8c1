/*
 * Runs the shop's home screen, a full-screen activity with four horizontal rows: product
 * categories, channel tiles, brands and service tiles, plus a search field, a cart badge, a login
 * button, a country flag and a slide-up info panel. onCreate registers a connectivity receiver and
 * the EventBus, sends analytics hits and starts the splash screen for a result. The returning
 * result runs initView, which wires the views, loads categories from the cache or a background
 * fetch, requests brands and sends a version check. Clicks reach onClick, the row listeners and
 * SingleChooseDialogFragment, which all end in onChannelSelect, onServiceSelect,
 * startHomePageDialog or another activity. EventBus events and onResume keep the badge, login
 * button and flag in step with preferences and the cart database.
 */
package com.daltezo.org.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.kevinsawicki.wishlist.ViewUtils;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.adapters.CategoryListAdapter;
import com.daltezo.org.adapters.CountryAdapter;
import com.daltezo.org.adapters.PearlDatabaseHelper;
import com.daltezo.org.adapters.SingleChooseAdapter;
import com.daltezo.org.cart.samplewizard.wizards.CartWizard;
import com.daltezo.org.dialogs.CustomAlertDialog;
import com.daltezo.org.dialogs.HomePageDialog;
import com.daltezo.org.dialogs.PriceInformationDialog;
import com.daltezo.org.dialogs.ProgressDialogCustom;
import com.daltezo.org.dialogs.VersionAlertDialog;
import com.daltezo.org.objects.Category;
import com.daltezo.org.objects.Product;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.product.CategoryCache;
import com.daltezo.org.user.LoginDialog;
import com.daltezo.org.user.LogoutDialog;
import com.daltezo.org.user.ProfileActivity;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.ServiceUtils;
import com.daltezo.org.utils.Utils;
import com.daltezo.org.utils.manager.ConnectionManager;
import com.daltezo.org.utils.manager.RestClient;
import com.daltezo.org.views.VerticalTextView;
import com.daltezo.org.views.horizontallistview.AdapterView;
import com.daltezo.org.views.horizontallistview.HListView;

import de.greenrobot.event.EventBus;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and key listener: one onClick switch dispatches on view id for
 * every button registered in initView, and onKey serves the search field.
 */
public class HomeController extends FragmentActivity implements View.OnClickListener, View.OnKeyListener, Constants {

    /**
     * These values are passed to SingleChooseDialogFragment as its category type and pick which
     * handler gets the chosen item: 1 routes to onChannelSelect, 2 to onServiceSelect, 3 to
     * startHomePageDialog with the brand URL.
     */
    private static final int ITEM_CHANNEL = 1;
    private static final int ITEM_SERVICE = 2;
    private static final int ITEM_BRAND = 3;

    /**
     * Shows the flag of the stored country; updateLoginBtn attaches or removes its click listener
     * depending on whether a user is logged in.
     */
    private ImageButton ibtnLanguage;

    /**
     * The visibility of this panel gates every info item in onClick, and popupOpen and popupClose
     * toggle it opposite to menu_popup.
     */
    private RelativeLayout infoPanel;

    /**
     * Visible while the info panel is closed and hidden while it is open.
     */
    private LinearLayout menu_popup;

    private LinearLayout price_info;

    private LinearLayout company_info;

    private LinearLayout contact_info;

    private LinearLayout catalog_info;

    private LinearLayout AGBs_info;

    private LinearLayout Datenschutz_info;

    private LinearLayout withdrawalLL;

    private LinearLayout batteryLL;

    private LinearLayout Rechtliches_info;

    private EditText et_search;

    private LinearLayout payment_info;

    private LinearLayout topPanel;

    private LinearLayout factory_outlet_info;

    private LinearLayout versionLL;

    /**
     * Created lazily by openDb and closed in onDestroy; updateProductCount, addCatalogToCart and
     * changeLanguageAlert all read it, so openDb must have run first.
     */
    private PearlDatabaseHelper databaseHelper;

    /**
     * Stays null until initView finds it, which is why updateProductCount checks it before reading
     * the cart count.
     */
    private TextView tvProductCount;

    private RelativeLayout rlBrands;

    private RelativeLayout rlChannels;

    private RelativeLayout rlCategory;

    private HListView hsChannel;

    private VerticalTextView tvMainCategory;

    private VerticalTextView tvChannel;

    private VerticalTextView tvService;

    private VerticalTextView tvBrand;

    /**
     * Replaced on every loadCategories call; the category row's click listener reads items from
     * this field, not from the list view.
     */
    private CategoryListAdapter categoryListAdapter;

    private HListView categoryListView;

    /**
     * Filled only by a successful brand response, and read by the brand picker in onClick.
     */
    private List<Category> brandList;

    private Button btnLogin;

    /**
     * Shared by CategoriesGetAsync and checkCatalogPosition, so it holds whichever progress dialog
     * was shown last.
     */
    private ProgressDialogCustom dialog;

    /**
     * onCreate replaces this instance with a new one before registering it; onDestroy unregisters
     * whatever instance is held here.
     */
    private NetworkReceiver receiver = new NetworkReceiver();

    /**
     * Kept as a field so the item listener built inside showCountryDialog can dismiss the dialog
     * after a pick.
     */
    private Dialog countryDialog;

    private ImageView iv_logo;
    /**
     * Hidden while the short channel list is shown and made visible once the social network entry
     * expands the row.
     */
    private ImageView btnChannelsArrow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_layout);

        // The test flag is reset on every creation, so initView always starts with the toggle
        // unchecked.
        PreferenceUtils.setTestVersion(false);

        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
        ViewUtils.setGone(toggleButton, true);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        // Each connectivity broadcast runs checkNetworkConnection, which toasts when no connected
        // network is active.
        this.registerReceiver(receiver, filter);

        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(this);
        // The low-profile flag exists only from API 14 on, hence the check for a version above
        // HONEYCOMB_MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            iv_logo.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // Registration lets onEventMainThread receive Integer events; onDestroy unregisters to
        // match.
        EventBus.getDefault().register(this);
        // A first launch sends an extra install screen hit ahead of the usual home view hit.
        if (PreferenceUtils.isFirstTime()) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    PearlApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "AppInstalled").build());
                    PearlApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Home view").build());
                }
            });
            // run() is called directly, so the hits are sent on the current thread before the
            // splash screen is started.
            thread.run();
        } else {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    PearlApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Home view").build());
                }
            });
            thread.run();
        }

        // No content views are wired here; initView waits for the splash screen to return its
        // result.
        startSplashScreen();
    }

    private void startSplashScreen() {
        Intent intent = new Intent(this, SplashController.class);
        // Request code 101 is the one onActivityResult matches to build the screen.
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code for 101, including a cancel, runs initView; each return from the splash
        // screen, also the one triggered by the test toggle, re-wires all listeners and sends the
        // brand and version requests again.
        switch (requestCode) {
            case 101:
                initView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a plain app view hit without a screen name on every start.
        PearlApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    private void initView() {
        // The database must be open before updateProductCount further down reads the cart count.
        openDb();

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnKeyListener(this);

        ImageButton bt_home = (ImageButton) findViewById(R.id.bt_home);
        bt_home.setOnClickListener(this);

        ImageButton bt_tv = (ImageButton) findViewById(R.id.bt_tv);
        bt_tv.setOnClickListener(this);

        ImageButton bt_info = (ImageButton) findViewById(R.id.bt_info);
        bt_info.setOnClickListener(this);

        ImageButton email_ib = (ImageButton) findViewById(R.id.ibt_email);
        email_ib.setOnClickListener(this);

        topPanel = (LinearLayout) findViewById(R.id.linearLayout);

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

        ibtnLanguage = (ImageButton) findViewById(R.id.ibtnLanguage);
        ibtnLanguage.setOnClickListener(this);
        // Info items start unclickable because the panel starts closed; popupOpen turns them back
        // on.
        setClickable(false);
        // The result of getCountryByCode is used without a null check, so the stored country code
        // must map to a known country.
        Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
        ibtnLanguage.setImageResource(country.getResourceId());

        ImageButton ib_settings = (ImageButton) findViewById(R.id.bt_settings);
        ib_settings.setOnClickListener(this);

        ImageButton ib_cart = (ImageButton) findViewById(R.id.btnCart);
        ib_cart.setOnClickListener(this);

        tvProductCount = (TextView) findViewById(R.id.tvProductCount);
        // Until this point the badge view was null, so earlier updateProductCount calls did
        // nothing.
        updateProductCount();

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        // For a logged-in user this may also switch the stored country, see updateLoginBtn.
        updateLoginBtn();

        rlCategory = (RelativeLayout) findViewById(R.id.rlCategory);
        rlChannels = (RelativeLayout) findViewById(R.id.rlChannels);
        rlBrands = (RelativeLayout) findViewById(R.id.rlBrands);

        btnChannelsArrow = (ImageView) findViewById(R.id.btnChannelsArrow);

        tvMainCategory = (VerticalTextView) findViewById(R.id.tvMainCategory);
        tvMainCategory.setOnClickListener(this);

        tvChannel = (VerticalTextView) findViewById(R.id.tvChannel);
        tvChannel.setOnClickListener(this);

        tvBrand = (VerticalTextView) findViewById(R.id.tvBrand);
        tvBrand.setOnClickListener(this);

        tvService = (VerticalTextView) findViewById(R.id.tvService);
        tvService.setOnClickListener(this);

        // Applies one shared font setting to the four vertical row labels.
        Utils.setTextViewFont(this, 2, tvMainCategory, tvBrand, tvChannel, tvService);

        final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
        // Reflects the stored test flag on the hidden toggle before its listener is attached, so
        // setting the state here does not fire the listener.
        if (PreferenceUtils.isTestVersion()) {
            toggleButton.setChecked(true);
        }
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is flipped rather than copied from isChecked, the category cache
                // is emptied and the splash screen restarted, whose result rebuilds the screen
                // through onActivityResult.
                PreferenceUtils.setTestVersion(!PreferenceUtils.isTestVersion());
                CategoryCache.get().flush();
                startSplashScreen();
            }
        });

        categoryListView = (HListView) findViewById(R.id.hsMainCategory);
        categoryListView.setHorizontalScrollBarEnabled(false);
        categoryListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        categoryListView.setDividerWidth(2);
        categoryListView.setHeaderDividersEnabled(false);
        categoryListView.setFooterDividersEnabled(true);

        // Cached categories, possibly empty; getAllCategories decides whether a background fetch
        // is needed.
        List<Category> categories = CategoryCache.get().getAllCategories();
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes the adapter held in the field, which loadCategories set
                // before the row had any items to click; the gallery receives the category's catId
                // as "categoryId".
                Category category = (Category) categoryListAdapter.getItem(position);
                Intent intent = new Intent(HomeController.this, GalleryController.class);
                intent.putExtra("categoryId", category.getCatId());
                startActivity(intent);
            }
        });
        getAllCategories(categories);

        final HListView hsBrand = (HListView) findViewById(R.id.hsBrand);
        hsBrand.setDivider(getResources().getDrawable(R.drawable.list_divider));
        hsBrand.setDividerWidth(2);
        hsBrand.setHeaderDividersEnabled(true);
        hsBrand.setFooterDividersEnabled(true);
        hsBrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Category category = (Category) parent.getItemAtPosition(position);
                // A brand tile opens its site URL in a HomePageDialog with URL loading turned on.
                startHomePageDialog(category.getBrandUrl(), true, category.getTitle());
            }
        });

        RestClient.sharedClient().getBrandList(new JsonHttpResponseHandler() {
            @Override
            public void onFailure(final Throwable throwable, final JSONObject jsonResponse) {
                super.onFailure(throwable, jsonResponse);

            }

            @Override
            public void onSuccess(final int statusCode, final JSONObject response) {
                super.onSuccess(statusCode, response);
                // Only status 200 builds a new list; any other success code leaves brandList and
                // the brand row as they were, and a failure leaves brandList null.
                if (statusCode == HttpStatus.SC_OK) {
                    brandList = new ArrayList<Category>();

                    try {
                        JSONArray brandArray = response.getJSONArray("brands");
                        for (int i = 0; i < brandArray.length(); i++) {
                            JSONObject jsonObject = brandArray.getJSONObject(i);
                            Category category = new Category();
                            // The brand name serves as both catId and title.
                            category.setCatId(jsonObject.optString("name"));
                            // Ids are offset by the array index, so the first brand gets 2000 and
                            // the fifth gets 2004, apart from the channel ids in the 1000s and the
                            // service ids in the 3000s.
                            category.setId(i + 2000);
                            category.setTitle(jsonObject.optString("name"));
                            category.setBigIconUrl(jsonObject.optString("iconUrl"));
                            category.setBrandUrl(jsonObject.optString("siteUrl"));
                            brandList.add(category);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Brand, channel and service rows pass false as the last flag, while the
                    // category row passes true.
                    CategoryListAdapter brandListAdapter = new CategoryListAdapter(HomeController.this, R.layout.brand_item_view, brandList, false);
                    hsBrand.setAdapter(brandListAdapter);
                }
            }
        });

        hsChannel = (HListView) findViewById(R.id.hsChannel);
        hsChannel.setDivider(getResources().getDrawable(R.drawable.list_divider));
        hsChannel.setDividerWidth(2);
        hsChannel.setHeaderDividersEnabled(true);
        hsChannel.setFooterDividersEnabled(true);
        // Starts the channel row with the short list.
        createChannelList();

        final HListView hsService = (HListView) findViewById(R.id.hsService);
        hsService.setDivider(getResources().getDrawable(R.drawable.list_divider));
        hsService.setDividerWidth(2);
        hsService.setHeaderDividersEnabled(true);
        hsService.setFooterDividersEnabled(true);

        hsService.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Category category = (Category) parent.getItemAtPosition(position);
                // Routed through onServiceSelect, the same path the service picker uses.
                onServiceSelect(category);

            }
        });

        final List<Category> serviceList = getAllServiceCategories();
        final CategoryListAdapter serviceListAdapter = new CategoryListAdapter(this, R.layout.channel_item_view,
                serviceList, false);
        hsService.setAdapter(serviceListAdapter);

        // The free height is the display height minus ServiceUtils.getTextSize(57), split over
        // four rows: a free height of 1000 gives each row 250. On screens where the free height is
        // 650 or less the layout heights stay untouched.
        int height = ServiceUtils.getDisplayHeight(this) - ServiceUtils.getTextSize(57);
        final int columnHeight = height / 4;
        if (height > 650) {
            rlCategory.getLayoutParams().height = columnHeight;
            rlChannels.getLayoutParams().height = columnHeight;
            rlBrands.getLayoutParams().height = columnHeight;
            hsService.getLayoutParams().height = columnHeight;

        }

        // Check for version and operating system
        JSONObject versionObject = new JSONObject();
        // The request body nests osType, environment and the app version under a top-level
        // "version" key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("osType", "Android");
            if ("true".equals("true")) {
                jsonObject.put("environment", "live");
            } else {
                jsonObject.put("environment", "test");
            }
            jsonObject.put("version", PearlApplication.getAppVersion());
            versionObject.put("version", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestClient.sharedClient().putVersionCheck(versionObject, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONObject response) {
                super.onSuccess(response);
                // A missing flag counts as false, and a failed request is ignored, so only an
                // explicit true from the server opens the upgrade dialog.
                boolean upgrade = response.optBoolean("needMandatoryUpgrading", false);
                if (upgrade) {
                    // OPEN ALERT DIALOG
                    VersionAlertDialog dialog = new VersionAlertDialog(HomeController.this, "New version");
                    dialog.show();
                }
            }

            @Override
            public void onFailure(final Throwable e, final JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
            }
        });
    }

    /**
     * Dispatches on the ids assigned in getAllServiceCategories; ids without a case are ignored.
     */
    private void onServiceSelect(final Category category) {
        switch (category.getId()) {
            case 3000: // Newsletter
                startHomePageDialog(Utils.getUrlRedirect("/hotprice/content.jsp"), true, "Newsletter-Anmeldung");
                break;
            case 3001: // Katalog anfordern
                // The catalog entry goes through a server check and the cart rather than opening a
                // page.
                checkCatalogPosition();
                break;
            case 3002: // Zahlarten & Versandkosten
                startHomePageDialog(Utils.getUrlRedirect("/infos/versandkosten.htm?nowrap"), true,
                        "Zahlarten & Versandkosten");
                break;
            case 3003: // Einkaufsvorteile
                startHomePageDialog(Utils.getUrlRedirect("/einkaufsvorteile/einkaufsvorteile.jsp"), true,
                        "Einkaufsvorteile");
                break;
            case 3005: // Kontakt
                // Opens an email composer through Utils, like the email button in onClick.
                Utils.startEmail(HomeController.this);
                break;
            default:
                break;
        }

    }

    /**
     * List order is display order in both the service row and the service picker, and each id here
     * has a matching case in onServiceSelect.
     */
    private List<Category> getAllServiceCategories() {
        List<Category> serviceList = new ArrayList<Category>();

        Category sCategory1 = new Category();
        sCategory1.setId(3000);
        sCategory1.setCatId("Newsletter_anmeldung");
        sCategory1.setTitle("Newsletter-Anmeldung");
        sCategory1.setImageResource(R.drawable.newsletter);
        serviceList.add(sCategory1);

        Category sCategory = new Category();
        sCategory.setId(3001);
        sCategory.setCatId("Katalog_anfordern");
        sCategory.setTitle("Katalog anfordern");
        sCategory.setImageResource(R.drawable.katalog_anforden);
        serviceList.add(sCategory);

        Category sCategory2 = new Category();
        sCategory2.setId(3002);
        sCategory2.setCatId("Zahlungsinformationen_&_versandkosten");
        sCategory2.setTitle("Zahlarten & Versandkosten");
        sCategory2.setImageResource(R.drawable.zahlungsinfos);
        serviceList.add(sCategory2);

        Category sCategory3 = new Category();
        sCategory3.setId(3003);
        sCategory3.setCatId("Einkaufsvorteile");
        sCategory3.setTitle("Einkaufsvorteile");
        sCategory3.setImageResource(R.drawable.shopping_benefits);
        serviceList.add(sCategory3);

        Category sCategory4 = new Category();
        sCategory4.setId(3005);
        sCategory4.setCatId("Kontakt");
        sCategory4.setTitle("Kontakt");
        sCategory4.setImageResource(R.drawable.kontakt);
        serviceList.add(sCategory4);
        return serviceList;
    }

    /**
     * The short list has the social network entry 1002 in place of the single network entries 1005
     * to 1009; entries 1003 and 1004 get no title and carry a small image instead.
     */
    private void createChannelList() {
        List<Category> channels = new ArrayList<Category>();

        Category chCategory = new Category();
        chCategory.setCatId("Aktueller_newsletter");
        chCategory.setId(1000);
        chCategory.setTitle("Aktueller Newsletter");
        chCategory.setImageResource(R.drawable.aktuelles_newsletter_background);
        channels.add(chCategory);

        Category chCategory2 = new Category();
        chCategory2.setId(1001);
        chCategory2.setCatId("Aktueller_katalog");
        chCategory2.setTitle("Aktueller Katalog");
        chCategory2.setImageResource(R.drawable.aktueller_katalog_background);
        channels.add(chCategory2);

        Category chCategory1 = new Category();
        chCategory1.setId(1002);
        chCategory1.setCatId("Soziale_netzwerke");
        chCategory1.setTitle("Soziale Netzwerke");
        chCategory1.setImageResource(R.drawable.social_networks_background);
        channels.add(chCategory1);

        Category chCategory3 = new Category();
        chCategory3.setId(1003);
        chCategory3.setCatId("Pearl_tv_channel");
        chCategory3.setSmallImageResource(R.drawable.fa);
        chCategory3.setImageResource(R.drawable.pearl_tv_background);
        channels.add(chCategory3);

        Category chCategory4 = new Category();
        chCategory4.setCatId("Pearl_outlet_channel");
        chCategory4.setId(1004);
        chCategory4.setSmallImageResource(R.drawable.ja);
        chCategory4.setImageResource(R.drawable.pearl_factory_outlet_background);
        channels.add(chCategory4);

        // Hidden here and shown again only when entry 1002 expands the row.
        btnChannelsArrow.setVisibility(View.INVISIBLE);

        createChannelAdapter(channels);
    }

    /**
     * Replaces the channel row's adapter with the full list; the home button goes back to the
     * short one.
     */
    private void createSocialNetwork() {
        createChannelAdapter(getAllChannelCategories());
    }

    @SuppressWarnings("ResourceType")
    private List<Category> getAllChannelCategories() {

        List<Category> channels = new ArrayList<Category>();

        Category chCategory = new Category();
        chCategory.setId(1000);
        chCategory.setCatId("Aktueller_newsletter");
        chCategory.setTitle("Aktueller Newsletter");
        chCategory.setImageResource(R.drawable.aktuelles_newsletter_background);
        channels.add(chCategory);

        Category chCategory2 = new Category();
        chCategory2.setId(1001);
        chCategory2.setCatId("Aktueller_katalog");
        chCategory2.setTitle("Aktueller Katalog");
        chCategory2.setImageResource(R.drawable.aktueller_katalog_background);
        channels.add(chCategory2);

        // Social Network

        Category chCategory5 = new Category();
        chCategory5.setId(1005);
        chCategory5.setCatId("Facebook");
        chCategory5.setTitle("Facebook");
        chCategory5.setImageResource(R.drawable.facebook);
        channels.add(chCategory5);

        Category chCategory6 = new Category();
        chCategory6.setId(1006);
        chCategory6.setCatId("Twitter");
        chCategory6.setTitle("Twitter");
        chCategory6.setImageResource(R.drawable.twitter);
        channels.add(chCategory6);

        Category chCategory7 = new Category();
        chCategory7.setId(1007);
        chCategory7.setCatId("Google+");
        chCategory7.setTitle("Google+");
        chCategory7.setImageResource(R.drawable.googleplus);
        channels.add(chCategory7);

        Category chCategory8 = new Category();
        chCategory8.setId(1008);
        chCategory8.setCatId("Youtube");
        chCategory8.setTitle("YouTube");
        chCategory8.setImageResource(R.drawable.youtube);
        channels.add(chCategory8);

        Category chCategory9 = new Category();
        chCategory9.setId(1009);
        chCategory9.setCatId("Pinterest");
        chCategory9.setTitle("Pinterest");
        chCategory9.setImageResource(R.drawable.pinterest);
        channels.add(chCategory9);

        Category chCategory3 = new Category();
        chCategory3.setId(1003);
        chCategory3.setCatId("Pearl_tv_channel");
        chCategory3.setTitle("acmetv.example");
        chCategory3.setSmallImageResource(R.drawable.fa);
        chCategory3.setImageResource(R.drawable.pearl_tv_background);
        channels.add(chCategory3);

        Category chCategory4 = new Category();
        chCategory4.setId(1004);
        chCategory4.setCatId("Pearl_outlet_channel");
        chCategory4.setTitle("ACME Factory-Outlet");
        chCategory4.setSmallImageResource(R.drawable.ja);
        chCategory4.setImageResource(R.drawable.pearl_factory_outlet_background);
        channels.add(chCategory4);

        return channels;
    }

    /**
     * Each call builds a new adapter and listener; the listener takes the item from the parent, so
     * it serves either channel list.
     */
    private void createChannelAdapter(List<Category> channels) {
        CategoryListAdapter channelListAdapter = new CategoryListAdapter(this, R.layout.channel_item_view,
                channels, false);
        hsChannel.setAdapter(channelListAdapter);

        hsChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Category category = (Category) parent.getItemAtPosition(position);
                onChannelSelect(category);

            }
        });

    }

    /**
     * Ids must match the channel lists. Entries 1000 and 1004 pass a plain name instead of a URL,
     * with openUrl off.
     */
    private void onChannelSelect(final Category category) {
        switch (category.getId()) {
            case 1000: {
                startHomePageDialog("last_mailing", false, "Aktueller Newsletter");
            }
            break;
            case 1001: {
                startHomePageDialog("http://microsites.acme.example/bk/", true, "Aktueller Katalog");

                break;
            }
            // Swaps the row's content while handling its own click, then shows the arrow that the
            // short list hides.
            case 1002: {
                createSocialNetwork();
                btnChannelsArrow.setVisibility(View.VISIBLE);
                break;
            }
            case 1003: {
                // Same target as the TV button in onClick.
                startTVDialog();
                break;
            }
            case 1004: {
                startHomePageDialog("Fabrikverkauf", false, getResources().getString(R.string.factory_outlet_info));
                break;
            }
            // Entries 1005 to 1009 open fixed social network pages with URL loading on, and are
            // reachable only from the full list or the channel picker.
            case 1005: {
                startHomePageDialog("https://www.facebook.com/acmeshop", true, "Facebook");
                break;
            }
            case 1006: {
                startHomePageDialog("https://twitter.com/acmeshop", true, "Twitter");
                break;
            }
            case 1007: {
                startHomePageDialog("https://plus.google.com/+acmeshop", true, "Google+");
                break;
            }
            case 1008: {
                startHomePageDialog("http://www.youtube.com/acmeshop", true, "YouTube");
                break;
            }
            case 1009: {
                startHomePageDialog("http://pinterest.com/acmeshop/", true, "Pinterest");
                break;
            }
            default:
                break;
        }
    }

    /**
     * An empty list triggers a background fetch that also fills the cache; otherwise the given
     * list is shown directly. updateLanguageAndCart passes an empty list to force a fresh fetch.
     */
    private void getAllCategories(List<Category> categories) {
        if (categories.isEmpty()) {
            new CategoriesGetAsync().execute();
        } else {
            loadCategories(categories);
        }
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the ids of the views registered in initView.
        switch (v.getId()) {
            case R.id.iv_logo:
                goToGallery(iv_logo);
                break;
            case R.id.bt_home:
                createChannelList();
                break;
            case R.id.bt_settings: {
                // Both the login dialog and the profile screen require a network connection before
                // they open.
                if (!Utils.checkNetworkConnection(HomeController.this)) {
                    return;
                }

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
                // The info button toggles the panel open or closed.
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
                // Only the login path checks the network; logging out opens its dialog without
                // that check.
                final UserAuth userAuth = PreferenceUtils.getUserAuth();
                if (userAuth == null) {
                    if (!Utils.checkNetworkConnection(HomeController.this)) {
                        return;
                    }

                    LoginDialog loginDialog = new LoginDialog(this);
                    loginDialog.show();
                } else {
                    LogoutDialog logoutDialog = new LogoutDialog(this);
                    logoutDialog.show();
                }
                break;
            case R.id.btnCart:
                startActivity(new Intent(this, CartWizard.class));
                break;
            case R.id.menu_popup:
                popupOpen();
                break;
            case R.id.menu_popup2:
                popupClose();
                break;
            case R.id.price_info:
                // Clicks on info items are ignored while popupClose has left the panel invisible.
                if (infoPanel == null || infoPanel.getVisibility() == View.INVISIBLE) {
                    return;

                }
                PriceInformationDialog dialog = new PriceInformationDialog(this, getString(R.string.price_info),
                        null);
                dialog.show();
                // Each info item closes the panel after opening its dialog.
                popupClose();
                break;
            case R.id.contact_info:
                // Same gate as above, written as a condition around the action instead of an early
                // return.
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/infos/Info_Kontakt.htm?nowrap"),
                            true, getResources().getString(R.string.contact_info));
                    popupClose();
                }
                break;
            case R.id.payment_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(
                            Utils.getUrlRedirect("/infos/versandkosten.htm?nowrap"), true,
                            getResources().getString(R.string.payment_info));
                    popupClose();
                }
                break;
            case R.id.catalog_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog("http://microsites.acme.example/bk/", true,
                            getResources().getString(R.string.catalog_info));
                    popupClose();
                }
                break;

            case R.id.factory_outlet_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    // Same target as channel entry 1004.
                    startHomePageDialog("Fabrikverkauf", false,
                            getResources().getString(R.string.factory_outlet_info));
                    popupClose();
                }
                break;

            case R.id.company_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(Utils.getUrlRedirect("/firmen_info/index.html"),
                            true, getResources().getString(R.string.company_info));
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
                    startHomePageDialog(
                            Utils.getUrlRedirect("/infos/Rechtliches.htm?nowrap"), true,
                            getResources().getString(R.string.legal_info));
                    popupClose();
                }
                break;
            case R.id.Datenschutz_info:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(
                            Utils.getUrlRedirect("/infos/datenschutz.htm?nowrap"), true,
                            getResources().getString(R.string.privacy_info));
                    popupClose();
                }

                break;
            case R.id.withdrawalLL:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(
                            Utils.getUrlRedirect("/infos/widerrufsrecht_und_widerrufsfolgen.htm?nowrap"),
                            true, getResources().getString(R.string.withdrawal));
                    popupClose();
                }
                break;
            case R.id.batteryLL:
                if (infoPanel != null && infoPanel.getVisibility() != View.INVISIBLE) {
                    startHomePageDialog(
                            Utils.getUrlRedirect("/infos/hinweise_batteriegesetz.htm?nowrap"),
                            true, getResources().getString(R.string.battery_act));
                    popupClose();
                }
                break;
            case R.id.versionLL:
                // The version item uses the same gate and dialog class as the price item, with a
                // title and a body text.
                if (infoPanel == null || infoPanel.getVisibility() == View.INVISIBLE) {
                    return;

                }
                PriceInformationDialog versionDialog = new PriceInformationDialog(this, getString(R.string.version_title),
                        getString(R.string.version_text));
                versionDialog.show();
                popupClose();
                break;
            case R.id.tvMainCategory:
                goToGallery(iv_logo);
                break;
            case R.id.tvChannel: {
                // The channel picker lists the full channel set and uses the label's current text
                // as its title.
                final SingleChooseDialogFragment chooseDialogFragment = new SingleChooseDialogFragment(
                        getAllChannelCategories(), tvChannel.getText().toString(), ITEM_CHANNEL);
                chooseDialogFragment.show(getSupportFragmentManager(), "tvChannel");
            }
            break;
            case R.id.tvService: {
                final SingleChooseDialogFragment chooseDialogFragment = new SingleChooseDialogFragment(
                        getAllServiceCategories(), tvService.getText().toString(), ITEM_SERVICE);
                chooseDialogFragment.show(getSupportFragmentManager(), "tvService");
            }
            break;

            case R.id.tvBrand: {
                // the brand list stays null until the brand request has succeeded
                List<Category> list = brandList == null ? new ArrayList<Category>() : new ArrayList<Category>(brandList);
                // Sorting a copy leaves the brand row's own order unchanged; the order comes from
                // Category's compareTo.
                Collections.sort(list);
                final SingleChooseDialogFragment chooseDialogFragment = new SingleChooseDialogFragment(
                        list, tvBrand.getText().toString() + " (alphabetisch sortiert)", ITEM_BRAND);
                chooseDialogFragment.show(getSupportFragmentManager(), "tvBrand");
            }

            break;

            default:
                break;
        }
    }

    /**
     * The panel slides up from 340 pixels below its place over 500 ms; visibility is set right
     * after starting, so the panel is shown while it moves.
     */
    private void popupOpen() {
        menu_popup.setVisibility(View.INVISIBLE);

        TranslateAnimation animation = new TranslateAnimation(0, 0, 340, 0);
        animation.setDuration(500);
        infoPanel.startAnimation(animation);
        infoPanel.setVisibility(View.VISIBLE);

        setClickable(true);
    }

    private void popupClose() {
        // The panel slides down 500 pixels and is marked invisible, which re-arms the info gate in
        // onClick.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 500);
        animation.setDuration(500);
        infoPanel.startAnimation(animation);
        infoPanel.setVisibility(View.INVISIBLE);
        menu_popup.setVisibility(View.VISIBLE);
        setClickable(false);

    }

    /**
     * Utils.isNull skips any view not yet found, so this is harmless before initView has run.
     */
    private void setClickable(final boolean isClickable) {

        if (!Utils.isNull(infoPanel)) {
            infoPanel.setClickable(isClickable);
        }
        if (!Utils.isNull(price_info)) {
            price_info.setClickable(isClickable);
        }
        if (!Utils.isNull(contact_info)) {
            contact_info.setClickable(isClickable);
        }
        if (!Utils.isNull(payment_info)) {
            payment_info.setClickable(isClickable);
        }

        if (!Utils.isNull(catalog_info)) {
            catalog_info.setClickable(isClickable);
        }

        if (!Utils.isNull(factory_outlet_info)) {
            factory_outlet_info.setClickable(isClickable);
        }
        if (!Utils.isNull(company_info)) {
            company_info.setClickable(isClickable);
        }

        if (!Utils.isNull(AGBs_info)) {
            AGBs_info.setClickable(isClickable);
        }

        if (!Utils.isNull(withdrawalLL)) {
            withdrawalLL.setClickable(isClickable);
        }

        if (!Utils.isNull(batteryLL)) {
            batteryLL.setClickable(isClickable);
        }
        if (!Utils.isNull(Rechtliches_info)) {
            Rechtliches_info.setClickable(isClickable);
        }
        if (!Utils.isNull(Datenschutz_info)) {
            Datenschutz_info.setClickable(isClickable);
        }

    }

    /**
     * Does nothing until initView has found the button; ibtnLanguage is found earlier in initView,
     * so it is set whenever btnLogin is.
     */
    private void updateLoginBtn() {
        if (btnLogin != null) {
            UserAuth userAuth = PreferenceUtils.getUserAuth();
            if (userAuth == null) {
                btnLogin.setText(getString(R.string.login));
                // Logged out: the flag button accepts clicks, so the country can be changed.
                ibtnLanguage.setOnClickListener(this);
                btnLogin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.login_icon),
                        null, null, null);
            } else {
                // Logged in: the flag button stops reacting, so the country follows the account
                // instead.
                ibtnLanguage.setOnClickListener(null);
                btnLogin.setText(getString(R.string.logout));
                btnLogin.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.logout_icon),
                        null, null, null);
                String userCountryId = userAuth.getCountryId();
                // Only these two account countries are applied: with "DEU" stored and an account
                // country of "AUT", the flag, country, currency and categories switch to the
                // account's values. Any other account country leaves the stored one alone.
                if ("DEU".equals(userCountryId) || "AUT".equals(userCountryId)) {
                    if (!userCountryId.equals(PreferenceUtils.getCountryCode())) {
                        Country currentCountry = Utils.getCountryByCode(userCountryId);
                        updateLanguageAndCart(currentCountry);
                    }
                }
            }
        }

    }

    /**
     * Shows the cart count on the badge, hiding the badge at zero.
     */
    private void updateProductCount() {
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

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        boolean processed = false;

        // Only the down event of Enter is consumed; the up event and every other key fall through
        // to the field's default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            startSearch(((EditText) v).getText());
            processed = true;
        }

        return processed;
    }

    /**
     * The text is trimmed before use: "  lamp " searches for "lamp", and text made only of spaces
     * does nothing. The field is cleared before the gallery opens in search mode.
     */
    private void startSearch(final CharSequence searchKey) {
        if (null != searchKey && !TextUtils.isEmpty(searchKey)) {
            CharSequence trim = searchKey.toString().trim();
            if (!TextUtils.isEmpty(trim)) {
                et_search.setText("");
                Intent intent = new Intent(this, GalleryController.class);
                intent.putExtra("search", true);
                intent.putExtra("search_param", trim.toString());
                startActivity(intent);
            }
        }
    }

    private void startTVDialog() {
        Intent intent = new Intent(this, TvViewActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a white list of countries in an AlertDialog; the adapter receives the index of the
     * stored country to mark it.
     */
    private void showCountryDialog() {

        ListView listview = new ListView(this);
        listview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listview.setCacheColorHint(Color.TRANSPARENT);
        listview.setBackgroundColor(Color.WHITE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listview);
        builder.setTitle("Land");

        List<Country> countries = Utils.getCountryList();
        Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
        // If no country in the list has the stored objectID, index 0 is marked.
        int currentItem = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (country.getObjectID().equals(countries.get(i).getObjectID())) {
                currentItem = i;
                break;
            }
        }

        final CountryAdapter countryAdapter = new CountryAdapter(this, countries, currentItem);
        listview.setAdapter(countryAdapter);
        listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getItemAtPosition(position);
                Country currentCountry = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
                // Picking the country that is already stored only closes the dialog.
                if (!country.getObjectID().equals(currentCountry.getObjectID())) {
                    updateLanguageAndCart(country);
                }
                countryDialog.dismiss();

            }
        });

        // The dialog is stored before show so the item listener above can dismiss it.
        countryDialog = builder.create();
        countryDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        countryDialog.show();
    }

    /**
     * Shared entry point for channels, services, info items, brands and the picker; every call
     * opens a new dialog.
     */
    private void startHomePageDialog(final String url, final boolean openUrl, String title) {
        HomePageDialog homePageDialog = new HomePageDialog(this, url, openUrl, title);
        homePageDialog.show();
    }

    /**
     * Safe to call repeatedly: a helper is created only when none exists.
     */
    private void openDb() {
        if (databaseHelper == null) {
            databaseHelper = new PearlDatabaseHelper(this);
        }
    }

    /**
     * EventBus calls this on the main thread for each posted Integer: 0 and 1 refresh the login
     * button, 2 refreshes the cart badge, and other values are ignored.
     */
    @SuppressWarnings({"unused", "UnusedDeclaration"})
    public void onEventMainThread(Integer eventId) {
        switch (eventId) {
            case 0:
            case 1:
                updateLoginBtn();
                break;
            case 2:
                updateProductCount();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openDb runs before updateProductCount, which reads the cart count through the helper.
        openDb();
        updateProductCount();
        updateLoginBtn();
        // The flag is re-read because the stored country may have changed while another screen was
        // in front.
        Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
        if (ibtnLanguage != null) {
            ibtnLanguage.setImageResource(country.getResourceId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate and closes the database helper.
        EventBus.getDefault().unregister(this);
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Opens the gallery without a category or search extra, unlike the category row and
     * startSearch.
     */
    public void goToGallery(final View view) {
        Intent intent = new Intent(this, GalleryController.class);
        startActivity(intent);
    }

    /**
     * Inner, non-static receiver so onReceive can call the activity's checkNetworkConnection.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            checkNetworkConnection();
        }
    }

    /**
     * The category row passes true as the last adapter flag, unlike the other rows; the new
     * adapter is also stored for the click listener in initView.
     */
    private void loadCategories(final List<Category> categories) {
        categoryListAdapter = new CategoryListAdapter(HomeController.this, R.layout.category_item_view,
                categories, true);
        categoryListView.setAdapter(categoryListAdapter);
    }

    /**
     * Shows a cancelable progress dialog, asks the server whether a catalog can be ordered and, on
     * status 200, puts a catalog product in the cart.
     */
    private void checkCatalogPosition() {
        dialog = ProgressDialogCustom.show(HomeController.this, getString(R.string.pearl_loading), true, true, null);
        final Product product = new Product();
        // The id comes from Utils.md5 of a fixed key, so every catalog request uses the same
        // product id, with both prices set to zero.
        product.setId(Utils.md5("KAT1"));
        product.setSalePrice(0.0);
        product.setStartPrice(0.0);
        product.setName("Katalog");

        RestClient.sharedClient().getCatalogCheck(new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish follows both success and failure, so the progress dialog is dismissed
                // either way.
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                super.onSuccess(response);
                // Only status 200 adds the catalog; other success codes just close the progress
                // dialog.
                if (statusCode == HttpStatus.SC_OK) {
                    addCatalogToCart(product);
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
                // Connection and timeout errors get a fixed network message; any other failure
                // shows the server errors extracted by Utils.getErrors.
                if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(HomeController.this,
                            getString(R.string.error_please_check_your_internet_connection));
                    customAlertDialog.show();
                } else {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(HomeController.this, Utils.getErrors(errorResponse));
                    alertDialog.show();
                }
            }
        });
    }

    private void addCatalogToCart(final Product product) {
        // The product row is written before the cart entry that refers to it, then the cart wizard
        // opens.
        databaseHelper.createProduct(product);
        databaseHelper.addCatalogToCart(product);
        Intent intent = new Intent(this, CartWizard.class);
        startActivity(intent);
    }

    private void changeLanguageAlert(final Country country) {
        // With items in the cart the user must confirm first; with an empty cart the country
        // changes right away.
        if (databaseHelper.getCartProductCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.add_product_dialog_message);
            // The button labelled "No" only closes the dialog; the one labelled "OK" applies the
            // change.
            builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {

                }
            });
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    updateLanguageAndCart(country);
                }
            });
            builder.create();
            builder.show();
        } else {
            updateLanguageAndCart(country);
        }
    }

    /**
     * Stores the country and its currency, updates the flag, empties the category cache and passes
     * an empty list so getAllCategories fetches categories again.
     */
    private void updateLanguageAndCart(final Country country) {
        ibtnLanguage.setImageResource(country.getResourceId());
        PreferenceUtils.saveCountryCode(country.getObjectID());
        PreferenceUtils.saveCurrencyCode(country.getCurr());
        CategoryCache.get().flush();
        getAllCategories(Collections.<Category> emptyList());
    }

    /**
     * Returns whether an active network is connected, and toasts an error when it is not.
     */
    private boolean checkNetworkConnection() {
        boolean connected = false;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            connected = true;
        } else {
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    private class CategoriesGetAsync extends AsyncTask<Void, Void, List<Category>> {

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog through runOnUiThread and stores it in the shared dialog
            // field.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog = ProgressDialogCustom.show(HomeController.this,
                            getString(R.string.pearl_loading), true, true, null);
                }
            });
        }

        @Override
        protected void onProgressUpdate(final Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected List<Category> doInBackground(final Void... params) {
            // The session is checked before the category request on the background thread.
            ConnectionManager.getInstance().checkSessionId();
            List<Category> categories;
            try {
                categories = ConnectionManager.getInstance().getCategories();
                CategoryCache categoryCache = CategoryCache.get();
                // Each fetched category goes into the cache, so the next initView can skip the
                // network.
                for (Category category : categories) {
                    categoryCache.put(category);
                }
            } catch (Exception e) {
                e.printStackTrace();
                categories = Collections.emptyList();
            }
            return categories;
        }

        @Override
        protected void onPostExecute(final List<Category> categories) {
            // Dismisses only a dialog that is still showing, since the user can cancel it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            loadCategories(categories);
        }
    }


    /**
     * List, title and type are handed in through the constructor and kept in the fragment
     * arguments, so the system can create the picker again after a rotation or a restore.
     */
    public static class SingleChooseDialogFragment extends DialogFragment {

        /**
         * Built in onCreateDialog and used by the item listener to read the chosen item.
         */
        private SingleChooseAdapter adapter;

        private ListView listView;

        /**
         * These three fields are filled from the fragment arguments in onCreateDialog, not from
         * the constructor.
         */
        private List<Category> categories;

        private String title;
        private int categoryType;

        /**
         * The system uses this empty constructor to re-create the fragment; the arguments set
         * earlier then supply the data.
         */
        public SingleChooseDialogFragment() {
        }

        private SingleChooseDialogFragment(List<Category> categories, String title, int categoryType) {
            Bundle arguments = new Bundle();
            // The list is copied into an ArrayList, which putSerializable accepts; the categories
            // are stored under the key "countries".
            arguments.putSerializable("countries", new ArrayList<Category>(categories));
            arguments.putString("title", title);
            arguments.putInt("categoryType", categoryType);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast is unchecked, and it reads back the list stored under "countries" by the
            // other constructor.
            categories = (List<Category>) getArguments().getSerializable("countries");
            title = getArguments().getString("title");
            categoryType = getArguments().getInt("categoryType");
            View view = getActivity().getLayoutInflater().inflate(R.layout.single_choose_view, null);
            listView = (ListView) view.findViewById(android.R.id.list);

            adapter = new SingleChooseAdapter(getActivity(), categories);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
                                        long id) {
                    // The chosen item is taken from the adapter and routed by the category type
                    // the fragment was created with.
                    Category category = (Category) adapter.getItem(position);

                    switch (categoryType) {
                        // Each branch casts the host activity, so the picker only works while
                        // HomeController hosts it.
                        case ITEM_CHANNEL:
                            ((HomeController) getActivity()).onChannelSelect(category);
                            break;
                        case ITEM_SERVICE:
                            ((HomeController) getActivity()).onServiceSelect(category);
                            break;
                        case ITEM_BRAND:
                            ((HomeController) getActivity()).startHomePageDialog(category.getBrandUrl(), true, category.getTitle());
                            break;
                        default:
                            break;
                    }
                }
            });

            // The cancel button has an empty handler; AlertDialog closes itself when any of its
            // buttons is pressed.
            return new AlertDialog.Builder(getActivity()).setView(view).setTitle(title)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
        }
    }

}

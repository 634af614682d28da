/*
 * Hosts a side drawer and one frame whose content is swapped among fragments, and keeps the order
 * of visited screens in a stack of MyFragment values. Every show method skips when its screen is
 * already on top, pushes its value with addToStack, sets the toolbar and replaces the frame.
 * onBackPressed and showLastFragment pop that stack to go back. onCreate checks the login session,
 * starts three server syncs, shows home, and may then open a shop from intent extras or from
 * MainApplication flags. The current_toolbar mode decides which menu onCreateOptionsMenu inflates,
 * and search text from that menu is routed to the deals list or the search fragment.
 */
package com.beldalia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldalia.MainApplication;
import com.beldalia.R;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.CategoryItem;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.fargment.CategoryFragment;
import com.beldalia.fargment.DealsListFragment;
import com.beldalia.fargment.HomeFragment;
import com.beldalia.fargment.MyDealsFragment;
import com.beldalia.fargment.MyOrders;
import com.beldalia.fargment.NotificationFragment;
import com.beldalia.fargment.SearchFragment;
import com.beldalia.fargment.ShopFragment;
import com.beldalia.fargment.WebFragment;
import com.beldalia.service.NSManager;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.splunk.mint.Mint;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeActivity extends AppCompatActivity {
    private DrawerLayout     drawerLayout;
    private Toolbar toolbar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on ACT_PROFILE.
     * Both are static and not final, so any class can change them.
     */
    public static int ACT_SETTING  = 1011;
    public static int ACT_PROFILE  = 1012;
    /**
     * Static and shared by all instances. When it equals "profile" (case ignored), onResume and
     * showHomeFragment rebuild home even when home is already on top; the default "abc" matches
     * nothing.
     */
    public static String           from  ="abc";
    /**
     * Static, and overwritten in onCreate from the "option" extra, or set to "" when that extra is
     * absent.
     */
    public static String option ="";

    /**
     * Cached fragments that the show methods reuse. onBackPressed nulls the field of the screen it
     * leaves, so the next visit creates a new one. The deals list and shop are rebuilt by their
     * one-argument overloads on every call.
     */
    private HomeFragment         homeFragment;
    private CategoryFragment     categoryFragment;
    private NotificationFragment notificationFragment;
    private MyDealsFragment      myDealsFragment;
    private MyOrders             myOrders;
    private WebFragment          webFragment;
    private SearchFragment       searchFragment;
    private DealsListFragment    dealsListFragment;
    private ShopFragment         shopFragment;

    /**
     * Navigation history with the top at the end. Each value appears at most once:
     * showHomeFragment clears the list before adding HOME_FRAG, and addToStack removes any earlier
     * copy before appending.
     */
    private ArrayList<MyFragment> stack        = new ArrayList<>();
    private ImageView toggle_button;
    /**
     * Latest text from the search view, updated on every change and submit. It is also used as the
     * search fragment's toolbar title.
     */
    private String    search_query      = "";
    /**
     * setNotificationStatus changes the icon only on whichever of these two items is non-null.
     */
    private MenuItem  notif_menu        = null;
    private MenuItem  notif_menu1        = null;
    private long      lastTime          = 0;
    /**
     * Read by onCreateOptionsMenu to pick the menu resource; the show and hide toolbar methods set
     * it before they invalidate the menu.
     */
    private Toolbars current_toolbar = Toolbars.NORMAL_TOOLS;
    private TextView toolbar_title;
    SessionManager session;
    /**
     * Filled from the "shop" and "deal" extras. Bundle.getString returns null for a missing key,
     * so they may be null as well as "".
     */
    String shop="";
    String deal="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Home builds its screen afresh below, from home and its own stack, so the fragments of an
        // earlier instance are not restored: they would come back without the data and activity
        // that newInstance gave them.
        super.onCreate(null);
        Mint.initAndStartSession(HomeActivity.this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.activity_home);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText("Jo App");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title and up button are turned off; the title is shown in toolbar_title,
        // and the drawer opens from the custom toggle_button instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Removes the toolbar's start inset and padding so the custom views inside it reach the
        // edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setPadding(0, 0, 0, 0);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle_button = (ImageView) findViewById(R.id.drawerToggle);
        session = SessionManager.newInstance(getApplicationContext(), Codes.LOGIN);
        Log.i("City Name Is", session.getString(Params.CITY_ID)+" it");
        // A missing city counts as null, the literal text "null", or "". ProfileActivity is
        // started on top, but onCreate still goes on and builds the home screen underneath it.
        if(session.getString(Params.CITY_ID)==null || session.getString(Params.CITY_ID).equals("null") ||session.getString(Params.CITY_ID).equals("")) {
            Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
            startActivity(intent);
        }
        // Each tap logs a SELECT_CONTENT analytics event, then opens the start drawer or closes it
        // if it is already open.
        toggle_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "tb");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "toggle_button");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }

            }
        });
        // The drawer is wired first and the three syncs are started; their results arrive later
        // through listeners. Home is shown next so that it is the base of the stack under any shop
        // opened below.
        setUpDrawer();
        syncFav();
        syncSetting();
        syncNotification();
        showHomeFragment();
        if(getIntent().getExtras()!=null) {
            shop=getIntent().getExtras().getString("shop");
            deal=getIntent().getExtras().getString("deal");
        }

        if(getIntent().getExtras() != null) {
            option = getIntent().getExtras().getString("option", "");
        }

        // A shop opens only when both extras are non-null and non-empty; for example, shop "12"
        // with deal "" opens nothing. The DealItem carries only the two ids.
        if(shop!=null && deal!=null) {
            if(!shop.isEmpty() && !deal.isEmpty()) {
                DealItem d = new DealItem(null);
                d.deal_id = deal;
                d.shop_id = shop;
                showShopFragment(d);
            }

        }

        // The flag is cleared before it is used, so a later onCreate does not reopen the shop. A
        // shop opens when either id differs from "0": deal "0" with shop "7" still opens. If the
        // extras already opened a shop, this second call does nothing because SHOP_FRAG is already
        // on top.
        if(MainApplication.WEB_LAUNCH) {
            MainApplication.WEB_LAUNCH = false;

                if(!MainApplication.deal_id.equals("0") || !MainApplication.shop_id.equals("0")) {
                    DealItem d = new DealItem(null);
                    d.deal_id = MainApplication.deal_id;
                    d.shop_id = MainApplication.shop_id;
                    showShopFragment(d);
                }

        } else {
            // The profile prompt and the notification launch are handled only when the app was not
            // opened from the web flag.
            showProfileIfRequired();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // ProfileActivity sets this static flag to 1 to ask for a drawer refresh; it is reset to 0
        // here so the refresh runs once.
        if(ProfileActivity.change==1) {
            ProfileActivity.change = 0;
            setupDrawerUserImage();
        }
        // from is not reset here, so while it stays "profile", every resume rebuilds the home
        // screen.
        if(from.equalsIgnoreCase("profile")) {
        showHomeFragment();
        }
    }

    /**
     * Reads the name and photo URL from the LOGIN session. RGB_565 uses 2 bytes per pixel instead
     * of 4 for ARGB_8888. Only exceptions thrown while the request is built fall back to the
     * placeholder; a failed download is reported later by Picasso and is not caught here.
     */
    public void setupDrawerUserImage() {
        SessionManager session = SessionManager.newInstance(HomeActivity.this, Codes.LOGIN);
        ((TextView) findViewById(R.id.drawer_user_name)).setText(session.getString(Params.USER_NAME));

        CircularImageView img = (CircularImageView) findViewById(R.id.drawer_user_photo);
        try {
            Picasso.with(this).load(session.getString(Params.USER_PHOTO_URL)).config(Bitmap.Config.RGB_565).into(img);
        } catch (Exception ex) {
            img.setImageResource(R.drawable.jo_placeholder);
            new ErrorLog().log("HomeActivity.setUpDrawer()", ex.toString());
        }
    }

    /**
     * Sets up each drawer row's click handler. The two theme images are loaded and made visible
     * only when their PREFERENCES URL is non-empty; otherwise they keep the visibility set in the
     * layout.
     */
    private void setUpDrawer() {
        setupDrawerUserImage();
        findViewById(R.id.drawer_user_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profilePressed();
            }
        });
        findViewById(R.id.drawer_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homePressed();
            }
        });
        findViewById(R.id.drawer_mydeals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDealsPressed();
            }
        });
        findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsPressed();
            }
        });
        findViewById(R.id.drawer_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpPressed();
            }
        });
        findViewById(R.id.drawer_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitePressed();
            }
        });
        findViewById(R.id.drawer_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutPressed();
            }
        });
        if(!SessionManager.newInstance(HomeActivity.this, Codes.PREFERENCES).getString(Params.THEME_TOP_URL).isEmpty()) {
            try {
                ImageView img = (ImageView) findViewById(R.id.drawer_theme_top_image);
                Picasso.with(this).load(SessionManager.newInstance(HomeActivity.this, Codes.PREFERENCES).getString(Params.THEME_TOP_URL)).config(Bitmap.Config.RGB_565).into(img);
                img.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                new ErrorLog().log("HomeActivity.setUpDrawer(TOP)", ex.toString());
            }
        }
        if(!SessionManager.newInstance(HomeActivity.this, Codes.PREFERENCES).getString(Params.THEME_BOTTOM_URL).isEmpty()) {
            try {
                ImageView img = (ImageView) findViewById(R.id.drawer_theme_bottom_image);
                Picasso.with(this).load(SessionManager.newInstance(HomeActivity.this, Codes.PREFERENCES).getString(Params.THEME_BOTTOM_URL)).config(Bitmap.Config.RGB_565).into(img);
                img.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                new ErrorLog().log("HomeActivity.setUpDrawer(BOTTOM)", ex.toString());
            }
        }
    }

    /**
     * Prompts only when the stored email is "". Choosing "Update Now" opens ProfileActivity in
     * HOME_MODE for ACT_PROFILE. The notification check below runs whether or not the prompt
     * appears.
     */
    private void showProfileIfRequired() {
        SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
        if(session.getString(Params.USER_EMAIL).equals("")) {
            MessageDialog.showMessageDialog(this, "Your profile is incomplete. Kindly complete your profile.", "Update Now", "Not Now", new  MessageDialog.YesNoListener() {
                @Override
                public void onDecision(View v, Dialog parent, boolean des) {
                    parent.dismiss();
                    if(des) {
                        Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
                        intent.putExtra(Params.HOME_MODE, true);
                        startActivityForResult(intent, ACT_PROFILE);
                    }
                }
            });
        }
        // The flag is cleared before the fragment is shown, so a notification launch opens the
        // notification screen only once.
        if(MainApplication.NOTIF_LAUNCH) {
            MainApplication.NOTIF_LAUNCH = false;
            showNotificationFragment();
        }
    }

    /**
     * Starts or stops the NSManager service to match the NOTIFICATIONS setting. handleSyncResponse
     * calls it after storing that setting.
     */
    private void managerBgService() {
        if(SessionManager.newInstance(this, Codes.LOGIN).getBoolean(Params.NOTIFICATIONS)) {
            new NSManager(this).startService();
        }
        else {
            new NSManager(this).stopService();
        }
    }

    /**
     * Unlike the other show methods, this one clears the stack, so home becomes the only entry.
     * After that, back on home reaches homeFragment.onBackPressed and then finish. The
     * notification check is repeated on each call.
     */
    private void showHomeFragment() {
        if(!isLastFrag(MyFragment.HOME_FRAG)||from.equalsIgnoreCase("profile")) {
            stack.clear();
            stack.add(MyFragment.HOME_FRAG);
            if(homeFragment==null) {
                homeFragment = HomeFragment.newInstance(this);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, homeFragment).commit();
            showToolbar("Jo App");
            freeMemory();

            syncNotification();
        }
    }

    /**
     * Leaves the toolbar title and mode as they were, so the previous screen's title stays.
     */
    public void showCategoryFragment() {
        if(!isLastFrag(MyFragment.CATEGORY_FRAG)) {
            addToStack(MyFragment.CATEGORY_FRAG);
            if(categoryFragment==null) {
                categoryFragment = CategoryFragment.newInstance(this);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, categoryFragment).commit();
            freeMemory();
        }
    }

    private void showNotificationFragment() {
        if(!isLastFrag(MyFragment.NOTIFICATION_FRAG)) {
            addToStack(MyFragment.NOTIFICATION_FRAG);
            showToolbar("Notifications");
            if(notificationFragment==null) {
                notificationFragment = NotificationFragment.newInstance(this);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, notificationFragment).commit();
            freeMemory();
        }
    }

    /**
     * MY_DEALS_FRAG shows the MyOrders fragment, titled "My Orders".
     */
    private void showMyDealsFragment() {
        if(!isLastFrag(MyFragment.MY_DEALS_FRAG)) {
            addToStack(MyFragment.MY_DEALS_FRAG);
            showToolbar("My Orders");
            if(myOrders == null) {
                myOrders = MyOrders.newInstance(this);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, myOrders).commit();
            freeMemory();
        }
    }

    /**
     * Always builds a new list from the given category and replaces the cached one. takeAction
     * passes a category with only cat_id set, so the title comes from that wrapper's cat_name.
     */
    public void showDealsFragment(CategoryItem new_category) {
        if(!isLastFrag(MyFragment.DEALS_FRAG)) {
            addToStack(MyFragment.DEALS_FRAG);
            showToolbar(new_category.cat_name);
            dealsListFragment = DealsListFragment.newInstance(this, new_category);
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, dealsListFragment).commit();
            freeMemory();
        }
    }

    /**
     * Used by showLastFragment to restore the cached list. For example, with the stack [HOME,
     * DEALS, SHOP], back pops SHOP and nulls shopFragment; showLastFragment then sees DEALS,
     * removes it, and this method re-adds it and shows the list under its own category name. If
     * the cache is null, nothing is re-added and the frame is unchanged.
     */
    public void showDealsFragment() {
        if(dealsListFragment!=null) {
            if(!isLastFrag(MyFragment.DEALS_FRAG)) {
                addToStack(MyFragment.DEALS_FRAG);
                showToolbar(dealsListFragment.getCatName());
                getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, dealsListFragment).commit();
                freeMemory();
            }
        }
    }

    /**
     * Always builds a new shop fragment from the wrapper, so a stack entry carries no arguments of
     * its own.
     */
    public void showShopFragment(DealItem wrapper) {
        if(!isLastFrag(MyFragment.SHOP_FRAG)) {
            addToStack(MyFragment.SHOP_FRAG);
            showToolbar(wrapper.shop_name);
            shopFragment = ShopFragment.newInstance(this, wrapper);
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, shopFragment).commit();
            freeMemory();
        }
    }

    /**
     * The shop version of the restore: it reshows the cached shopFragment and does nothing when
     * that fragment is null.
     */
    public void showShopFragment() {
        if(shopFragment!=null) {
            if(!isLastFrag(MyFragment.SHOP_FRAG)) {
                addToStack(MyFragment.SHOP_FRAG);
                showToolbar(shopFragment.getShopName());
                getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, shopFragment).commit();
                freeMemory();
            }
        }
    }

    /**
     * Creates the search fragment once and titles it with the current query. takeSearchAction
     * relies on this to make searchFragment non-null before it sets the query.
     */
    private void showSearchFragment() {
        if(!isLastFrag(MyFragment.SEARCH_FRAG)) {
            addToStack(MyFragment.SEARCH_FRAG);
            showToolbar(search_query);
            if (searchFragment == null) {
                searchFragment = SearchFragment.newInstance(this);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, searchFragment).commit();
            freeMemory();
        }
    }

    /**
     * The URL is set before the commit, so a reused web fragment gets the new address.
     */
    private void showWebFragment(String title, String url) {
        if(!isLastFrag(MyFragment.WEB_FRAG)) {
            addToStack(MyFragment.WEB_FRAG);
            showToolbar(title);
            if(webFragment==null) {
                webFragment = WebFragment.newInstance(this);
            }
            webFragment.setUrl(url);
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, webFragment).commit();
            freeMemory();
        }
    }
    /**
     * Restores the cached web fragment under the title "Web". onBackPressed nulls webFragment only
     * when leaving the web screen itself, so the fragment is still set when this runs from
     * showLastFragment.
     */
    private void showWebFragment() {
        if(!isLastFrag(MyFragment.WEB_FRAG)) {
            addToStack(MyFragment.WEB_FRAG);
            showToolbar("Web");
            getSupportFragmentManager().beginTransaction().replace(R.id.home_frame_layout, webFragment).commit();
            freeMemory();
        }
    }

    /**
     * The drawer is closed before the profile screen starts; a RESULT_OK result with data
     * refreshes the drawer header.
     */
    private void profilePressed() {
        drawerLayout.closeDrawers();
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivityForResult(intent, ACT_PROFILE);
    }

    private void homePressed() {
        drawerLayout.closeDrawers();
        showHomeFragment();
    }

    private void myDealsPressed() {
        drawerLayout.closeDrawers();
        showMyDealsFragment();
    }

    private void settingsPressed() {
        drawerLayout.closeDrawers();
        Intent intent = new Intent(this, SettingActivity.class);
        startActivityForResult(intent, ACT_SETTING);
    }

    private void helpPressed() {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Shares the invite message stored in PREFERENCES as text/plain through the system chooser.
     */
    private void invitePressed() {
        drawerLayout.closeDrawers();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, SessionManager.newInstance(HomeActivity.this, Codes.PREFERENCES).getString(Params.INVITE_MSG));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Jo App Deals"));
    }

    private void logoutPressed() {
        drawerLayout.closeDrawers();
        // The dialog is dismissed first, and logout runs only when "Yes" is chosen.
        MessageDialog.showMessageDialog(this, "Do you want to logout?", "Yes", "No", new  MessageDialog.YesNoListener() {
            @Override
            public void onDecision(View v, Dialog parent, boolean des) {
                parent.dismiss();
                if(des) {
                    tryLogout();
                }
            }
        });
    }
    public void tryLogout() {
        logout();
    }
    /**
     * Clears the LOGIN session, then starts the login screen. finish removes this screen, so back
     * does not return to it.
     */
    public void logout() {
        SessionManager.newInstance(this, Codes.LOGIN).clear();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Setting the mode and then invalidating the menu makes onCreateOptionsMenu inflate the
     * matching menu. showAppointToolbar and hideToolbar follow the same order with other modes.
     */
    public void showToolbar(String title) {
        this.getSupportActionBar().show();
        current_toolbar = Toolbars.NORMAL_TOOLS;
        supportInvalidateOptionsMenu();
        toolbar_title.setText(title);

    }

    /**
     * Same order as showToolbar, with APPOINT, so the appoint menu is inflated.
     */
    public void showAppointToolbar(String title) {
        this.getSupportActionBar().show();
        current_toolbar = Toolbars.APPOINT;
        supportInvalidateOptionsMenu();
        toolbar_title.setText(title);

    }

    /**
     * This also shows the action bar. Only the menu changes, to the MIN_TOOLS menu with no items,
     * and the title is still set.
     */
    public void hideToolbar(String title) {
        this.getSupportActionBar().show();
        current_toolbar = Toolbars.MIN_TOOLS;
        supportInvalidateOptionsMenu();
        toolbar_title.setText(title);
    }
    /**
     * With the deals list on top, the query filters it in place, including "" after the text is
     * cleared. Elsewhere, only a submit (seeMore true) opens the search fragment; clearing the
     * text elsewhere does nothing.
     */
    private void takeSearchAction(boolean seeMore) {
        if(isLastFrag(MyFragment.DEALS_FRAG)) {
            if(dealsListFragment != null){
                dealsListFragment.setSearchQuery(search_query);
            }

        }
        else if(seeMore) {
            showSearchFragment();
            searchFragment.setSearchQuery(search_query);
        }
    }

    /**
     * Each show method skips when its entry is already on top, so the top is removed first; the
     * show call then pushes it back and replaces the frame. Without the removal, isLastFrag would
     * be true and nothing would be redrawn. An empty stack falls through to home.
     */
    private void showLastFragment() {
        if(isLastFrag(MyFragment.CATEGORY_FRAG)) {
            stack.remove(stack.size()-1);
            showCategoryFragment();
        }
        else if(isLastFrag(MyFragment.NOTIFICATION_FRAG)) {
            stack.remove(stack.size()-1);
            showNotificationFragment();
        }
        else if(isLastFrag(MyFragment.MY_DEALS_FRAG)) {
            stack.remove(stack.size()-1);
            showMyDealsFragment();
        }
        else if(isLastFrag(MyFragment.DEALS_FRAG)) {
            stack.remove(stack.size()-1);
            showDealsFragment();
        }
        else if(isLastFrag(MyFragment.SHOP_FRAG)) {
            stack.remove(stack.size()-1);
            showShopFragment();
        }
        else if(isLastFrag(MyFragment.SEARCH_FRAG)) {
            stack.remove(stack.size()-1);
            showSearchFragment();
        }
        else if(isLastFrag(MyFragment.WEB_FRAG)) {
            stack.remove(stack.size()-1);
            showWebFragment();
        }
        else if(isLastFrag(MyFragment.HOME_FRAG)) {
            stack.remove(stack.size()-1);
            showHomeFragment();
        }
        else {
            showHomeFragment();
        }
    }

    /**
     * Returns false on an empty stack. Enum values are singletons, so == is enough.
     */
    private boolean isLastFrag(MyFragment frag) {
        return !stack.isEmpty() && stack.get(stack.size()-1)==frag;
    }

    /**
     * Moves an existing entry to the top instead of adding a second copy: [HOME, CATEGORY, DEALS]
     * plus CATEGORY gives [HOME, DEALS, CATEGORY]. A value appears at most once, so skipping the
     * index after a removal loses nothing.
     */
    private void addToStack(MyFragment frag) {
        if(!this.isLastFrag(frag)) {
            for (int i = 0; i < this.stack.size(); i++) {
                if (this.stack.get(i) == frag) {
                    this.stack.remove(i);
                }
            }
            this.stack.add(frag);
        }
    }

    /**
     * true sets the notification_yes icon and false the plain icon, on each menu item that exists.
     */
    public void setNotificationStatus(boolean unread) {
        if(unread) {
            if(notif_menu != null){
                notif_menu.setIcon(R.drawable.notification_yes);
            }
            if(notif_menu1 != null){
                notif_menu1.setIcon(R.drawable.notification_yes);
            }
        }
        else {
            if(notif_menu != null){
                notif_menu.setIcon(R.drawable.notification);
            }
            if(notif_menu1 != null){
                notif_menu1.setIcon(R.drawable.notification);
            }
        }
    }

    /**
     * Dispatches on an action code. Each wrapper is built from null with only one id set: SHOP
     * sets shop_id, DEAL sets deal_id, CATEGORY sets cat_id. WEBVIEW uses msg as the title and
     * action_id as the URL. Any other code is only logged.
     */
    public void takeAction(String action, String action_id, String msg) {
        new ErrorLog().log("home act take action = "+action, " action id = "+action_id);
        if(action.equals(Codes.CATEGORY)) {
            CategoryItem wrapper = new CategoryItem(null);
            wrapper.cat_id = action_id;
            showDealsFragment(wrapper);
        }
        else if(action.equals(Codes.SHOP)) {
            DealItem wrapper = new DealItem(null);
            wrapper.shop_id = action_id;
            showShopFragment(wrapper);
        }
        else if(action.equals(Codes.DEAL)) {
            DealItem wrapper = new DealItem(null);
            wrapper.deal_id = action_id;
            showShopFragment(wrapper);
        }
        else if(action.equals(Codes.WEBVIEW)) {
            showWebFragment(msg, action_id);
        }
    }

    /**
     * One value per screen kept in the stack; MY_DEALS_FRAG shows MyOrders.
     */
    public enum MyFragment {
        HOME_FRAG,
        CATEGORY_FRAG,
        NOTIFICATION_FRAG,
        MY_DEALS_FRAG,
        WEB_FRAG,
        DEALS_FRAG,
        SHOP_FRAG,
        SEARCH_FRAG
    }

    /**
     * NORMAL_TOOLS inflates the home menu with search, MIN_TOOLS the menu with no items, and
     * APPOINT the appoint menu.
     */
    public enum Toolbars {
        NORMAL_TOOLS,
        MIN_TOOLS,
        APPOINT
    }

    /**
     * Posts the user id with param "setting" and an empty data field to Sync_User_Settings. The
     * reply is handled later in handleSyncResponse.
     */
    private void syncSetting() {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.APPUSERID, SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.PARAM, "setting");
            json.put(Params.DATA, "");
        } catch (JSONException e) {
            new ErrorLog().log("HomeActivity.syncSetting()", e.toString());
        }
        Server.fetch(this, Server.NEW_URL+"Sync_User_Settings", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String string) {
                handleSyncResponse(response);
            }
        });
    }

    /**
     * The DATA field holds JSON as a string and is parsed a second time. Values are stored one by
     * one, so if LAUNCH_TAB is missing, NOTIFICATIONS and NEWS_LETTER are already saved, the
     * exception is logged, and managerBgService is not called.
     */
    private void handleSyncResponse(Response response) {
        if(response != null && response.success) {
            try {
                JSONObject json = new JSONObject(response.data.getString(Params.DATA));
                SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
                session.addBoolean(Params.NOTIFICATIONS, json.getBoolean(Params.NOTIFICATIONS));
                session.addBoolean(Params.NEWS_LETTER, json.getBoolean(Params.NEWS_LETTER));
                session.addInt(Params.LAUNCH_TAB, json.getInt(Params.LAUNCH_TAB));
                session.addInt(Params.IMAGE_QUALITY, json.getInt(Params.IMAGE_QUALITY));
                managerBgService();
            } catch (Exception ex) { new ErrorLog().log("HomeActivity.handleSyncResponse()", ex.toString());}
        }
    }

    /**
     * Uses the same endpoint as syncSetting with the FAVOURITE param. The reply's DATA string is
     * stored unparsed under FAV_DATA.
     */
    private void syncFav() {
        JSONObject json = Server.jsonObject();
        try {
            json.put(Params.APPUSERID, SessionManager.newInstance(this, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.PARAM, Codes.FAVOURITE);
            json.put(Params.DATA, "");
        } catch (JSONException e) {
            new ErrorLog().log("HomeActivity.syncFav()", e.toString());
        }
        Server.fetch(this, Server.NEW_URL+"Sync_User_Settings", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String string) {
                handleSyncFavResponse(response);
            }
        });
    }

    private void handleSyncFavResponse(Response response) {
        if(response != null && response.success) {
            try {
                SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
                session.addString(Params.FAV_DATA, response.data.getString(Params.DATA));
            } catch (Exception ex) { new ErrorLog().log("HomeActivity.handleSyncFavResponse()", ex.toString());}
        }
    }

    /**
     * Sends the id under the USER_ID key rather than APPUSERID, and passes the application context
     * instead of this activity.
     */
    private void syncNotification() {
        JSONObject json = Server.jsonObject();
        SessionManager session = SessionManager.newInstance(this, Codes.LOGIN);
        try {
            json.put(Params.USER_ID, session.getString(Params.USER_ID));
        } catch (JSONException e) {
            new ErrorLog().log("NotifService.onStartCommand()", e.toString());
        }
        Server.fetch(getApplicationContext(), Server.NEW_URL+"Check_Notification", json, "", new Server.OnResponseListener() {
            @Override
            public void onJSONResponse(Response response, String string) {
                handleResponse(response);
            }
        });
    }

    private void handleResponse(Response response) {
        if(response==null || !response.success) {
            return;
        }
    }

    /**
     * Asks the VM to run pending finalizers and collect garbage; both are hints the VM may ignore.
     * It runs after each fragment commit.
     */
    public void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACT_PROFILE && resultCode == RESULT_OK && data != null) {
            setupDrawerUserImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * An open drawer is closed and nothing else happens. Otherwise the top entry is popped and its
     * cached fragment nulled so a later visit rebuilds it, and showLastFragment redraws the new
     * top. With home on top, homeFragment.onBackPressed can consume the press. If it does not, or
     * the stack is empty, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            if(!stack.isEmpty()) {
                if (isLastFrag(MyFragment.CATEGORY_FRAG)) {
                    stack.remove(stack.size() - 1);
                    categoryFragment = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.NOTIFICATION_FRAG)) {
                    stack.remove(stack.size() - 1);
                    notificationFragment = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.MY_DEALS_FRAG)) {
                    if(stack != null) {
                        stack.remove(stack.size() - 1);
                    }
                    myOrders = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.DEALS_FRAG)) {
                    stack.remove(stack.size() - 1);
                    dealsListFragment = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.SHOP_FRAG)) {
                    stack.remove(stack.size() - 1);
                    shopFragment = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.SEARCH_FRAG)) {
                    stack.remove(stack.size() - 1);
                    searchFragment = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.WEB_FRAG)) {
                    stack.remove(stack.size() - 1);
                    webFragment = null;
                    showLastFragment();
                    return;
                }
                if (isLastFrag(MyFragment.HOME_FRAG)) {
                    // homeFragment is non-null here, because showHomeFragment creates it whenever
                    // it puts HOME_FRAG on the stack.
                    if (homeFragment.onBackPressed()) {
                        return;
                    }
                }
            }

            finish();
        }
    }

    /**
     * Wraps the base context with Calligraphy so the views inflated in this activity get its font
     * handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Static, and replaced each time the normal menu is inflated; the submit listener uses it to
     * clear focus.
     */
    public static SearchView mSearchView;

    /**
     * Runs again after each supportInvalidateOptionsMenu. A text change only updates the query,
     * except when the text becomes empty, which resets the deals filter. A submit clears focus and
     * may open the search fragment. Returning true keeps the menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e("create","enter");
        if(current_toolbar == Toolbars.NORMAL_TOOLS) {
            getMenuInflater().inflate(R.menu.home, menu);
            Log.e("create","enter1");

            mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            if (mSearchView != null) {
                SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        search_query = newText;
                        if(search_query.isEmpty()){
                            takeSearchAction(false);
                        }
                        return true;
                    }
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        search_query = query;
                        mSearchView.clearFocus();
                        takeSearchAction(true);
                        return true;
                    }

                };
                mSearchView.setOnQueryTextListener(queryTextListener);
            }
        }
        else if(current_toolbar == Toolbars.MIN_TOOLS){
            Log.e("create","enter2");
            getMenuInflater().inflate(R.menu.home_no_item, menu);
        }
        else if(current_toolbar == Toolbars.APPOINT){
            Log.e("create","enter3");
            getMenuInflater().inflate(R.menu.appoint, menu);
        }
        return true;
    }

    /**
     * The category item opens the category screen and the appoint item shows a toast; any other
     * item goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_category) {
            showCategoryFragment();
        }
        else if(id == R.id.appoint)
        {
            Toast.makeText(this, "Appointment", Toast.LENGTH_SHORT).show();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

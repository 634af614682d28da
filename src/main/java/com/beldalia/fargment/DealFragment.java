/*
 * Shows one deal of one shop and handles what the user does with it. onCreateView builds the view
 * once and caches it. It fills a banner pager with dot indicators, deal and shop text, attribute
 * rows, phone rows and action buttons. The favourite toggle rewrites a JSON list kept in the login
 * session and then sends it to the server. Fix/drop, feedback and report each post JSON through
 * Server.fetch and show the reply in a dialog. shopDataModel and index must be set through
 * newInstance or setContext before the view is created. The fields rating, is_exist and
 * number_phone carry state from one method to another.
 */
package com.beldalia.fargment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldalia.R;
import com.beldalia.activity.AppointmentActivity;
import com.beldalia.activity.HomeActivity;
import com.beldalia.adapter.BannerPagerAdapter;
import com.beldalia.database.Codes;
import com.beldalia.database.ErrorLog;
import com.beldalia.database.Params;
import com.beldalia.database.Sequence;
import com.beldalia.database.Server;
import com.beldalia.database.SessionManager;
import com.beldalia.database.datamodel.DealItem;
import com.beldalia.database.datamodel.DealsDataModel;
import com.beldalia.database.datamodel.ShopDataModel;
import com.beldalia.database.datamodel.ShopDealItem;
import com.beldalia.database.datamodel.ShopDealItemAtt;
import com.beldalia.database.response.Response;
import com.beldalia.dialog.MessageDialog;
import com.beldalia.utility.ImageUtil;
import com.beldalia.view.SoftKeyboard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per deal; the deal shown is shopDataModel.dealItems.get(index), and both values are
 * set directly on fields rather than through a fragment arguments bundle.
 */
public class DealFragment extends Fragment {

    /**
     * Row container that setupAttributes appends to; onCreateView assigns it just before calling
     * setupAttributes.
     */
    private LinearLayout dealAtts;

    /**
     * Host activity passed through setContext; used for dialogs, session access, inflation and
     * toasts.
     */
    private HomeActivity context;
    /**
     * Cached root: onCreateView inflates only while this is null, so later calls return the same
     * tree with its listeners and texts intact.
     */
    private View view;
    /**
     * Position of the shown deal in shopDataModel.dealItems; every lookup of the current deal uses
     * it.
     */
    private int index;

    private ShopDataModel shopDataModel;
    private ViewPager pager;
    private View slider;
    private EditText feedback;
    private View fix_panel;
    /**
     * Star rating chosen in the feedback dialog, 1 to 5; 0 means no star was tapped and
     * submitFeedback refuses to send.
     */
    private int rating = 0;
    /**
     * Set by changeFav to whether the deal was already a favourite before the toggle; syncFav's
     * response callback reads it later to pick the toast text.
     */
    boolean is_exist;
    SessionManager session;
    RelativeLayout PagerArea;


    /**
     * Creates the fragment and stores the activity, shop model and deal position on it; there is
     * no other setup path besides setContext.
     */
    public static DealFragment newInstance(HomeActivity context, ShopDataModel shopDataModel, int index) {

        DealFragment fragment = new DealFragment();
        fragment.setContext(context, shopDataModel, index);
        return fragment;
    }

    /**
     * Must run before onCreateView, which dereferences shopDataModel and index straight away.
     */
    public void setContext(HomeActivity context, ShopDataModel shopDataModel, int index) {

        this.context = context;
        this.shopDataModel = shopDataModel;
        this.index = index;
    }

    /**
     * Builds the deal screen on the first call only. It fills banners, texts, attributes and
     * phones, then chooses the fix button's look from the deal's status and expiry, attaches every
     * click handler and starts keyboard tracking.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Guard that makes all setup run once; without it setupAttributes would add its rows again
        // on each call.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_deal, container, false);
            fix_panel = view.findViewById(R.id.frag_deal_fix_panel);

            session = new SessionManager(getContext(), Codes.LOGIN);
            slider = view.findViewById(R.id.frag_deal_slider_dots);
            pager = (ViewPager) view.findViewById(R.id.frag_deal_pager);
            PagerArea=(RelativeLayout)view.findViewById(R.id.frag_deal_pager_area);
            ImageUtil.changeImageToRectangle(context,PagerArea);
            // Replaces the layout id with a value from Sequence.next(), so this pager does not
            // keep the fixed layout id that every inflated copy would share.
            pager.setId(Sequence.next());
            // Captured as final so the click listeners below act on this exact deal object, whose
            // deal_status the fix/drop handlers later change.
            final ShopDealItem item = shopDataModel.dealItems.get(index);

            // The pager area is hidden when there are no banner URLs. Otherwise the adapter gets
            // thumbs and URLs, and the dot count comes from banner_thumbs.
            if (item.banner_urls.isEmpty()) {

                view.findViewById(R.id.frag_deal_pager_area).setVisibility(View.GONE);

            } else {

                view.findViewById(R.id.frag_deal_pager_area).setVisibility(View.VISIBLE);
                pager.setAdapter(new BannerPagerAdapter(getFragmentManager(), item.banner_thumbs, item.banner_urls));
                manageDots(item.banner_thumbs.size());
            }

            // Initial heart colour comes from the stored favourites list, not from the server.
            if (isFav()) {
                ((ImageView) view.findViewById(R.id.frag_deal_fav_button)).setImageResource(R.drawable.fav_orange);
            } else {
                ((ImageView) view.findViewById(R.id.frag_deal_fav_button)).setImageResource(R.drawable.fav_black);
            }

            ((TextView) view.findViewById(R.id.frag_deal_name)).setText(item.deal_name);
            ((TextView) view.findViewById(R.id.frag_deal_discount)).setText(item.deal_discount);
            // String comparison: with min "20" and max "20" the plain discount text is replaced by
            // "Flat 20% Off"; with min "10" and max "30" deal_discount stays as set above.
            if(item.deal_discount_min.equals(item.deal_discount_max))
            {
                ((TextView) view.findViewById(R.id.frag_deal_discount)).setText("Flat "+item.deal_discount_max+"% Off");
            }
            ((TextView) view.findViewById(R.id.frag_deal_shop_address)).setText(shopDataModel.shop_address);

            // An empty description hides its view rather than leaving a blank line.
            if(item.deal_description.isEmpty()) {
                view.findViewById(R.id.frag_deal_description).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.frag_deal_description)).setText(item.deal_description);
            }

            dealAtts = (LinearLayout) view.findViewById(R.id.frag_deal_attributes);
            setupAttributes(item.atts);

            // An empty first phone hides its whole box. Otherwise tapping the number goes through
            // call(), which confirms before dialing.
            if (shopDataModel.shop_phone1.isEmpty()) {

                view.findViewById(R.id.frag_deal_phonebox1).setVisibility(View.GONE);

            } else {

                ((TextView) view.findViewById(R.id.frag_deal_phone1)).setText(shopDataModel.shop_phone1);
                view.findViewById(R.id.frag_deal_phone1).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        call(shopDataModel.shop_phone1);
                    }
                });
            }

            // Same handling for the second phone, with its own box and number.
            if (shopDataModel.shop_phone2.isEmpty()) {

                view.findViewById(R.id.frag_deal_phonebox2).setVisibility(View.GONE);

            } else {

                ((TextView) view.findViewById(R.id.frag_deal_phone2)).setText(shopDataModel.shop_phone2);
                view.findViewById(R.id.frag_deal_phone2).setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        call(shopDataModel.shop_phone2);
                    }
                });
            }

            feedback = (EditText) view.findViewById(R.id.frag_deal_feedback);
            // The appointment button is made visible only when the shop flag equals 1 and the
            // session allows appointments; otherwise it keeps the visibility set in the layout.
            if(shopDataModel.is_appointment == 1){
                boolean isAppointmentAllowed = session.getBoolean(Params.IS_APPOINTMENT_ALLOWED);
                if(isAppointmentAllowed){
                    view.findViewById(R.id.appoint).setVisibility(View.VISIBLE);
                }

            }
            // The deal id is passed along so the feedback sent later names this deal.
            view.findViewById(R.id.frag_deal_feedback_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showFeedbackDialog(item.deal_id);
                }
            });

            view.findViewById(R.id.frag_deal_fav_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeFav();
                }
            });

            view.findViewById(R.id.frag_deal_share_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shareShop();
                }
            });

            // An already fixed deal starts with the button offering to drop it, in grey.
            if (item.deal_status.equals(Codes.FIXED)) {

                ((Button) view.findViewById(R.id.frag_deal_fix_deal_button)).setText("Drop Deal");
                view.findViewById(R.id.frag_deal_fix_deal_button).setBackgroundResource(R.color.gray_dark);
            }

            // Runs after the FIXED check, so an expired deal always ends up disabled, red and
            // labelled "Deal Expired", whatever its status.
            if(item.isExpired) {
                view.findViewById(R.id.frag_deal_fix_deal_button).setEnabled(false);
                ((Button) view.findViewById(R.id.frag_deal_fix_deal_button)).setText("Deal Expired");
                view.findViewById(R.id.frag_deal_fix_deal_button).setBackgroundResource(R.drawable.red_button);
            }



            // The action is chosen from deal_status at click time. handleFixDeal and
            // handleDropDeal change that status, so the same button alternates between fixing and
            // dropping.
            view.findViewById(R.id.frag_deal_fix_deal_button).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (item.deal_status.equals(Codes.FIXED)) {
                        cancelDeal(item);
                    } else {
                        fixDeal(item);
                    }
                }
            });

            // The listener is attached even when the appointment button stayed hidden above.
            view.findViewById(R.id.appoint).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showAppointments();
                }
            });

            view.findViewById(R.id.frag_deal_report_button).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    reportShop();
                }
            });

            // Runs last, once the view and fix_panel exist, because its callbacks touch fix_panel.
            keyboardHandle();
        }

        return view;
    }

    /**
     * Hides any soft keyboard once the activity is ready, using the window token of this
     * fragment's view.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    private static int CALL = 107;

    /**
     * Strips spaces into number_phone, for example "98 76 54" becomes "987654", while the prompt
     * shows the number as given. On "Yes" it starts ACTION_VIEW with a tel: URI, which opens the
     * dialer with the number instead of placing the call.
     */
    private void call(final String num) {
        number_phone = num.replace(" ","");
        MessageDialog.showMessageDialog(context, "Call "+num, "Yes", "No", new MessageDialog.YesNoListener() {
            @Override
            public void onDecision(View v, Dialog parent, boolean des) {
                parent.dismiss();

                if (des) {
                    Intent callIntent = new Intent(Intent.ACTION_VIEW);
                    callIntent.setData(Uri.parse("tel:"+number_phone));
                    startActivity(callIntent);
                }
            }
            });

        }
    /**
     * Last number passed to call(), without spaces; onRequestPermissionsResult dials it again.
     */
    String number_phone;

    /**
     * Does not read requestCode, permissions or grantResults. On any result it asks again for the
     * stored number and, on "Yes", starts ACTION_CALL, which places the call directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        number_phone = number_phone.replace(" ","");
        MessageDialog.showMessageDialog(context, "Call "+number_phone, "Yes", "No", new MessageDialog.YesNoListener() {
            @Override
            public void onDecision(View v, Dialog parent, boolean des) {
                parent.dismiss();

                if (des) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+number_phone));
                    startActivity(callIntent);
                }
            }
        });
    }

    /**
     * Draws one dot per banner with the first marked selected, and keeps the dots in step with the
     * pager through a page-change listener.
     */
    private void manageDots(int size) {

        // slider itself has the id frag_deal_slider_dots, and View.findViewById matches the view
        // it is called on first, so this yields slider as a LinearLayout.
        final LinearLayout slider_dots = (LinearLayout) slider.findViewById(R.id.frag_deal_slider_dots);
        final ArrayList<ImageView> dots = new ArrayList<>();
        // Clears earlier dots so repeated calls do not pile up indicators.
        slider_dots.removeAllViews();

        for (int i = 0; i < size; i++) {

            ImageView dot = new ImageView(getContext());

            if (i == 0) {
                dot.setImageResource(R.drawable.dot_selected);
            } else {
                dot.setImageResource(R.drawable.dot_normal);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams sizes are pixels, so each dot is 11x11 px with a 4 px margin on every
            // side.
            params.width = 11;
            params.height = 11;
            params.setMargins(4, 4, 4, 4);
            dot.setLayoutParams(params);

            dots.add(dot);
            slider_dots.addView(dot);
        }

        slider_dots.invalidate();
        pager.setCurrentItem(0);
        // setOnPageChangeListener replaces any earlier listener. With 3 dots, selecting position 2
        // paints dots 0 and 1 normal and dot 2 selected.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {

                for (int i = 0; i < dots.size(); i++) {

                    if (i == position) {
                        dots.get(i).setImageResource(R.drawable.dot_selected);
                    } else {
                        dots.get(i).setImageResource(R.drawable.dot_normal);
                    }

                    slider_dots.invalidate();
                }
            }

            public void onPageScrollStateChanged(int state) {

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

        });
    }

    /**
     * Tapping star N sets `rating` to N, paints stars 1..N gold and the rest black. For example,
     * star 3 gives rating 3 with stars 4 and 5 black. showFeedbackDialog clears `rating` when a new
     * dialog opens.
     */
    private void setupRatingStars(final Dialog dialog) {

        // Stars are looked up in the dialog's content, so showFeedbackDialog calls this after
        // setContentView.
        final ImageView star1 = (ImageView) dialog.findViewById(R.id.frag_deal_star1);
        final ImageView star2 = (ImageView) dialog.findViewById(R.id.frag_deal_star2);
        final ImageView star3 = (ImageView) dialog.findViewById(R.id.frag_deal_star3);
        final ImageView star4 = (ImageView) dialog.findViewById(R.id.frag_deal_star4);
        final ImageView star5 = (ImageView) dialog.findViewById(R.id.frag_deal_star5);

        star1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rating = 1;
                star1.setImageResource(R.drawable.star_gold);
                star2.setImageResource(R.drawable.star_black);
                star3.setImageResource(R.drawable.star_black);
                star4.setImageResource(R.drawable.star_black);
                star5.setImageResource(R.drawable.star_black);
            }
        });

        star2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rating = 2;
                star1.setImageResource(R.drawable.star_gold);
                star2.setImageResource(R.drawable.star_gold);
                star3.setImageResource(R.drawable.star_black);
                star4.setImageResource(R.drawable.star_black);
                star5.setImageResource(R.drawable.star_black);
            }
        });

        star3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rating = 3;
                star1.setImageResource(R.drawable.star_gold);
                star2.setImageResource(R.drawable.star_gold);
                star3.setImageResource(R.drawable.star_gold);
                star4.setImageResource(R.drawable.star_black);
                star5.setImageResource(R.drawable.star_black);
            }
        });

        star4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rating = 4;
                star1.setImageResource(R.drawable.star_gold);
                star2.setImageResource(R.drawable.star_gold);
                star3.setImageResource(R.drawable.star_gold);
                star4.setImageResource(R.drawable.star_gold);
                star5.setImageResource(R.drawable.star_black);
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                rating = 5;
                star1.setImageResource(R.drawable.star_gold);
                star2.setImageResource(R.drawable.star_gold);
                star3.setImageResource(R.drawable.star_gold);
                star4.setImageResource(R.drawable.star_gold);
                star5.setImageResource(R.drawable.star_gold);
            }
        });
    }


    /**
     * Inflates one summery_item row per attribute, showing its title and description, and appends
     * it to dealAtts. An empty list adds nothing; existing rows are never cleared.
     */
    private void setupAttributes(ArrayList<ShopDealItemAtt> list) {

        for (int i = 0; i < list.size(); i++) {

            // This local view shadows the fragment's cached root inside the loop.
            View view = View.inflate(context, R.layout.summery_item, null);

            ((TextView) view.findViewById(R.id.summery_item_title)).setText(list.get(i).title);
            ((TextView) view.findViewById(R.id.summery_item_desc)).setText(list.get(i).description);

            dealAtts.addView(view);
        }
    }

    private void setupSupportNumber() {

    }

    /**
     * Opens a full-width, untitled feedback dialog. rating is reset so an earlier dialog's choice
     * cannot leak in. On submit the dialog closes and its own text field is sent with the deal id.
     */
    private void showFeedbackDialog(final String did) {

        rating = 0;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_feedback);
        // The window layout is set after setContentView so the dialog spans the screen width and
        // wraps its height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setupRatingStars(dialog);

        dialog.findViewById(R.id.frag_deal_feedback_submit_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
                // Reads the dialog's frag_deal_feedback field, not the fragment's feedback field
                // of the same id.
                String sug = ((EditText) dialog.findViewById(R.id.frag_deal_feedback)).getText().toString();
                submitFeedback(did, sug);
            }
        });

        dialog.show();
    }

    /**
     * Sends nothing while rating is 0. Otherwise it posts user, shop and deal ids, the rating as a
     * string (4 becomes "4") and the suggestion text. A non-cancelable progress dialog stays up
     * until the response arrives.
     */
    private void submitFeedback(String did, String suggestion) {

        if (rating == 0) {

            MessageDialog.showMessageDialog(context, "Rating not given.");

        } else {

            JSONObject json = Server.jsonObject();

            try {

                json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
                json.put(Params.SHOP_ID, shopDataModel.shop_id);
                json.put(Params.DEAL_ID, did);
                json.put(Params.RATING, "" + rating);
                json.put(Params.SUGGESTION, suggestion);

            } catch (JSONException e) {

                new ErrorLog().log("DealFragment.submitFeedback()", e.toString());
            }

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Submitting feedback...");
            progressDialog.show();

            Server.fetch(context, Server.NEW_URL + "Put_Feedback", json, "", new Server.OnResponseListener() {

                public void onJSONResponse(Response response, String code) {

                    progressDialog.dismiss();
                    handleFeedbackResponse(response);
                }
            });
        }
    }

    /**
     * null is treated as no network; otherwise the response's success flag picks between its error
     * code and the thanks message. The other handlers below follow the same pattern.
     */
    private void handleFeedbackResponse(Response response) {

        if (response == null) {

            MessageDialog.showMessageDialog(context, R.string.no_network);

        } else {

            if (!response.success) {

                MessageDialog.showMessageDialog(context, response.error_code);

            } else {

                MessageDialog.showMessageDialog(context, R.string.feedback_submitted);
            }
        }
    }

    /**
     * Loads the favourites JSON from the session. If parsing fails it keeps the model built from
     * null, logs the error and returns false when that model is empty. It returns true as soon as
     * any stored entry has this deal's id.
     */
    private boolean isFav() {

        String fav_data = SessionManager.newInstance(context, Codes.LOGIN).getString(Params.FAV_DATA);
        DealsDataModel deals = new DealsDataModel(null);

        try {
            deals = new DealsDataModel(new JSONObject(fav_data));
        } catch (Exception e) {
            new ErrorLog().log("DealFragment.changeFav(1)", e.toString());
        }

        ShopDealItem deal = shopDataModel.dealItems.get(index);

        for (int i = 0; i < deals.size(); i++) {

            if (deals.get(i).deal_id.equals(shopDataModel.dealItems.get(index).deal_id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Toggles this deal in the stored favourites. It removes the first entry with a matching id,
     * or appends a new entry copied from the shop and deal. It then updates the heart icon, writes
     * the whole list back to the session under FAV_DATA and calls syncFav.
     */
    private void changeFav() {

        String fav_data = SessionManager.newInstance(context, Codes.LOGIN).getString(Params.FAV_DATA);
        DealsDataModel deals = new DealsDataModel(null);

        try {
            deals = new DealsDataModel(new JSONObject(fav_data));
        } catch (Exception e) {
            new ErrorLog().log("DealFragment.changeFav(1)", e.toString());
        }

        // Reset on each toggle so the check below and syncFav's toast reflect this call only.
        is_exist = false;

        for (int i = 0; i < deals.size(); i++) {

            if (deals.get(i).deal_id.equals(shopDataModel.dealItems.get(index).deal_id)) {

                is_exist = true;
                deals.remove(i);
                // The break removes only the first match; later duplicates with the same id stay
                // in the list.
                break;
            }
        }

        // The icon shows the new state right away: a removed deal turns black and an added one
        // orange, before the server replies.
        if (is_exist) {
            ((ImageView) view.findViewById(R.id.frag_deal_fav_button)).setImageResource(R.drawable.fav_black);
        } else {
            ((ImageView) view.findViewById(R.id.frag_deal_fav_button)).setImageResource(R.drawable.fav_orange);

        }

        if (!is_exist) {

            DealItem deal = new DealItem(null);
            deal.shop_id = shopDataModel.shop_id;
            deal.shop_name = shopDataModel.shop_name;
            deal.shop_rating = shopDataModel.shop_rating;
            deal.shop_logo_url = shopDataModel.shop_logo_url;
            deal.deal_id = shopDataModel.dealItems.get(index).deal_id;
            deal.deal_status = shopDataModel.dealItems.get(index).deal_status;
            deal.deal_name = shopDataModel.dealItems.get(index).deal_name;
            deal.deal_discount = shopDataModel.dealItems.get(index).deal_discount;
            deal.deal_discount_min = shopDataModel.dealItems.get(index).deal_discount_min;
            deal.deal_discount_max = shopDataModel.dealItems.get(index).deal_discount_max;
            // A new entry always stores more_deals as "0".
            deal.more_deals = "0";
            deals.add(deal);
        }

        // Re-serialises every entry, including ones loaded from storage, with the same keys. An
        // entry whose put fails is left out of the array.
        JSONArray deal_array = new JSONArray();

        for (int i = 0; i < deals.size(); i++) {

            JSONObject obj = new JSONObject();
            DealItem deal = deals.get(i);

            try {

                obj.put(Params.SHOP_ID, deal.shop_id);
                obj.put(Params.SHOP_NAME, deal.shop_name);
                obj.put(Params.SHOP_RATING, deal.shop_rating);
                obj.put(Params.SHOP_LOGO_URL, deal.shop_logo_url);
                obj.put(Params.DEAL_ID, deal.deal_id);
                obj.put(Params.DEAL_STATUS, deal.deal_status);
                obj.put(Params.DEAL_NAME, deal.deal_name);
                obj.put(Params.DEAL_DISCOUNT, deal.deal_discount);
                obj.put(Params.DEAL_DISCOUNT_MIN, deal.deal_discount_min);
                obj.put(Params.DEAL_DISCOUNT_MAX, deal.deal_discount_max);
                obj.put(Params.MORE_DEALS, deal.more_deals);

                deal_array.put(obj);

            } catch (JSONException e) {

                new ErrorLog().log("DealFragment.changeFav(2)", e.toString());
            }
        }

        JSONObject obj = new JSONObject();

        try {

            obj.put(Params.DEALS, deal_array);
            // Saved before syncFav, because syncFav reads FAV_DATA back from the session instead
            // of taking it as an argument.
            SessionManager.newInstance(context, Codes.LOGIN).addString(Params.FAV_DATA, obj.toString());
            syncFav();

        } catch (JSONException e) {

            new ErrorLog().log("DealFragment.changeFav(3)", e.toString());
        }
    }

    /**
     * Sends the user id, the FAVOURITE parameter code and the stored favourites string to
     * Sync_User_Settings. A toast appears only on success; on failure nothing is shown and the
     * local change stays.
     */
    private void syncFav() {

        JSONObject json = Server.jsonObject();

        try {

            json.put(Params.APPUSERID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.PARAM, Codes.FAVOURITE);
            json.put(Params.DATA, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.FAV_DATA));

        } catch (JSONException e) {

            new ErrorLog().log("DealFragment.syncFav()", e.toString());
        }

        Server.fetch(context, Server.NEW_URL + "Sync_User_Settings", json, "", new Server.OnResponseListener() {

            public void onJSONResponse(Response response, String code) {

                if (response != null && response.success) {

                    if (is_exist) {
                        Toast.makeText(context, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Added to Favourites", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Shows a notice if the deal is already fixed; otherwise it asks for confirmation and calls
     * tryFixDeal only on "Yes".
     */
    private void fixDeal(final ShopDealItem item) {

        if (item.deal_status.equals(Codes.FIXED)) {

            MessageDialog.showMessageDialog(context, "You already have fixed this deal.");

        } else {

            MessageDialog.showMessageDialog(context, "Fix the deal ?", "Yes", "No", new MessageDialog.YesNoListener() {

                public void onDecision(View v, Dialog dialog, boolean des) {
                    dialog.dismiss();

                    if (des) {
                        tryFixDeal(item);
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation and calls tryCancelDeal only on "Yes"; the status check happens in the
     * click listener that calls it.
     */
    private void cancelDeal(final ShopDealItem item) {

        MessageDialog.showMessageDialog(context, "Drop the deal ?", "Yes", "No", new MessageDialog.YesNoListener() {

            public void onDecision(View v, Dialog dialog, boolean des) {
                dialog.dismiss();

                if (des) {
                    tryCancelDeal(item);
                }
            }
        });
    }

    /**
     * Posts user, shop and deal ids to Fix_deal behind a non-cancelable progress dialog, and
     * passes the response to handleFixDeal.
     */
    private void tryFixDeal(ShopDealItem item) {

        JSONObject json = Server.jsonObject();

        try {

            json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.SHOP_ID, shopDataModel.shop_id);
            json.put(Params.DEAL_ID, item.deal_id);

        } catch (JSONException e) {

            new ErrorLog().log("DealFragment.fixDeal()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fixing deal...");
        progressDialog.show();

        Server.fetch(context, Server.NEW_URL + "Fix_deal", json, "", new Server.OnResponseListener() {

            public void onJSONResponse(Response response, String code) {

                progressDialog.dismiss();
                handleFixDeal(response);
            }
        });
    }

    /**
     * Builds the same id payload as tryFixDeal, posts it to Drop_Deal and passes the response to
     * handleDropDeal.
     */
    private void tryCancelDeal(ShopDealItem item) {

        JSONObject json = Server.jsonObject();

        try {

            json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.SHOP_ID, shopDataModel.shop_id);
            json.put(Params.DEAL_ID, item.deal_id);

        } catch (JSONException e) {

            new ErrorLog().log("DealFragment.fixDeal()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Fixing deal...");
        progressDialog.show();

        Server.fetch(context, Server.NEW_URL + "Drop_Deal", json, "", new Server.OnResponseListener() {

            public void onJSONResponse(Response response, String code) {

                progressDialog.dismiss();
                handleDropDeal(response);
            }
        });
    }

    /**
     * On success switches the button to its drop look and marks the deal FIXED, so the next click
     * on the button takes the drop path.
     */
    private void handleFixDeal(Response response) {

        if (response == null) {

            MessageDialog.showMessageDialog(context, R.string.no_network);

        } else {

            if (!response.success) {

                MessageDialog.showMessageDialog(context, response.error_code);

            } else {

                ((Button) view.findViewById(R.id.frag_deal_fix_deal_button)).setText("Drop Deal");
                view.findViewById(R.id.frag_deal_fix_deal_button).setBackgroundResource(R.color.gray_dark);
                // Changes the deal inside the shared ShopDataModel, so any other code holding that
                // model sees the new status as well.
                shopDataModel.dealItems.get(index).deal_status = Codes.FIXED;
                MessageDialog.showMessageDialog(context, R.string.deal_fixed);
            }
        }
    }

    /**
     * On success restores the "Make a Deal" label and orange background and marks the deal
     * AVAILABLE, so the next click fixes it again.
     */
    private void handleDropDeal(Response response) {

        if (response == null) {

            MessageDialog.showMessageDialog(context, R.string.no_network);

        } else {

            if (!response.success) {

                MessageDialog.showMessageDialog(context, response.error_code);

            } else {

                ((Button) view.findViewById(R.id.frag_deal_fix_deal_button)).setText("Make a Deal");
                view.findViewById(R.id.frag_deal_fix_deal_button).setBackgroundResource(R.drawable.rect_orange_bg);
                shopDataModel.dealItems.get(index).deal_status = Codes.AVAILABLE;
                MessageDialog.showMessageDialog(context, R.string.deal_dropped);
            }
        }
    }

    /**
     * Opens a report dialog. The email is checked before the reason, and the dialog stays open
     * until both are non-empty; only then does it close and submit.
     */
    private void reportShop() {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.diag_report);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.findViewById(R.id.diag_report_submit).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                String text = ((EditText) dialog.findViewById(R.id.diag_report_text)).getText().toString();
                String email = ((EditText) dialog.findViewById(R.id.diag_report_email)).getText().toString();

                if (email.isEmpty()) {

                    MessageDialog.showMessageDialog(context, "Please enter your email.");

                } else if (text.isEmpty()) {

                    MessageDialog.showMessageDialog(context, "Please enter a reason.");

                } else {

                    dialog.dismiss();
                    submitReport(text, email);
                }
            }
        });

        dialog.show();
    }

    /**
     * Posts user, shop and current deal ids, the email under the literal key "email_id" and the
     * report text to Send_Report, then shows the outcome through handleReportResponse.
     */
    private void submitReport(String text, String email) {

        JSONObject json = Server.jsonObject();

        try {

            json.put(Params.USER_ID, SessionManager.newInstance(context, Codes.LOGIN).getString(Params.USER_ID));
            json.put(Params.SHOP_ID, shopDataModel.shop_id);
            json.put(Params.DEAL_ID, shopDataModel.dealItems.get(index).deal_id);
            json.put("email_id", email);
            json.put(Params.REPORT_TEXT, text);

        } catch (JSONException e) {

            new ErrorLog().log("DealFragment.reportShop()", e.toString());
        }

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Reporting shop...");
        progressDialog.show();

        Server.fetch(context, Server.NEW_URL + "Send_Report", json, "", new Server.OnResponseListener() {

            public void onJSONResponse(Response response, String code) {

                progressDialog.dismiss();
                handleReportResponse(response);
            }
        });
    }

    private void handleReportResponse(Response response) {

        if (response == null) {

            MessageDialog.showMessageDialog(context, R.string.no_network);

        } else {

            if (!response.success) {

                MessageDialog.showMessageDialog(context, response.error_code);

            } else {

                MessageDialog.showMessageDialog(context, R.string.shop_reported);
            }
        }
    }
    /**
     * Opens AppointmentActivity with the extra "dealid" holding the shop id as a string and
     * "dealname" holding the shop name.
     */
    private void showAppointments(){
        Intent intent = new Intent(getActivity(), AppointmentActivity.class);
        intent.putExtra("dealid", String.valueOf(shopDataModel.shop_id));
        intent.putExtra("dealname", shopDataModel.shop_name);
        startActivity(intent);
    }

    /**
     * The share text joins the stored share message, a space, the share_shop string, the shop id,
     * "&deal=" and the deal id. For shop 12 and deal 34 it ends in "12&deal=34", and it is sent as
     * plain text through a chooser.
     */
    private void shareShop(){

        String link = SessionManager.newInstance(context, Codes.PREFERENCES).getString(Params.SHARE_MSG) + " " + getResources().getString(R.string.share_shop)+shopDataModel.shop_id+"&deal="+shopDataModel.dealItems.get(index).deal_id;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,  link);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Jo App Deals"));
    }

    // Hides the fix panel while the soft keyboard is shown
    private void keyboardHandle() {

        // SoftKeyboard watches the fragment's root view. Each callback switches to the UI thread
        // with runOnUiThread before changing fix_panel's visibility.
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        SoftKeyboard softKeyboard = new SoftKeyboard((ViewGroup) view, im);

        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {

            public void onSoftKeyboardHide() {

                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        fix_panel.setVisibility(View.VISIBLE);
                    }
                });
            }

            public void onSoftKeyboardShow() {

                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        fix_panel.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}

/*
 * Drives a deal page for a logged-in user through the home activity. openDeal logs in as user 1
 * and opens a deal by id, and tapDealButton answers the question the fix/drop button asks. Each
 * test then checks three things together: the button's label, the dialog message, and the fake
 * server's state. On the server, fixed deals are sets keyed by user id, and feedback and reports
 * are lists of the JSON sent. A test can change the server between taps to make the next request
 * be refused or fail.
 */
package com.beldalia.fargment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldalia.AppTest;
import com.beldalia.R;
import com.beldalia.activity.HomeActivity;
import com.beldalia.database.Codes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

/** Fixing or dropping a deal, feedback and report, from a deal's page. */
public class DealActionsTest extends AppTest {

    /**
     * Builds HomeActivity with no intent extras, so the page under test comes from takeAction.
     * settle() follows each step before the next step relies on its result.
     */
    private HomeActivity openDeal(String dealId) throws Exception {
        loginAs("1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        home.takeAction(Codes.DEAL, dealId, "");
        settle();
        return home;
    }

    /** Taps the deal button and answers Yes to the question it asks. */
    private void tapDealButton(View page, String question) {
        // The question is asserted straight after the click with no settle(), so the confirm
        // dialog must open at once. settle() comes only after Yes, which is the tap that changes
        // the server's set.
        page.findViewById(R.id.frag_deal_fix_deal_button).performClick();
        assertEquals(question, dialogText(R.id.msg_diag_yn_message));
        latestDialog().findViewById(R.id.msg_diag_yn_left_btn).performClick();
        settle();
    }

    @Test
    public void fixedDealsAppearInMyOrders() throws Exception {
        HomeActivity home = openDeal("1");
        View dinner = dealPage(home, "20% off dinner");
        tapDealButton(dinner, "Fix the deal ?");
        assertEquals(home.getString(R.string.deal_fixed), dialogText(R.id.msg_diag_ok_message));
        assertEquals("Drop Deal", text(dinner, R.id.frag_deal_fix_deal_button));
        tapDealButton(dealPage(home, "Lunch for two"), "Fix the deal ?");
        // The user's set keeps the order of fixing: dinner (deal 1) first, then lunch (deal 2).
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(server.fixedDeals.get("1").toArray()));

        home.findViewById(R.id.drawer_mydeals).performClick();
        settle();
        // My Deals lists the two fixed deals in that same order.
        assertEquals(Arrays.asList("20% off dinner", "Lunch for two"),
                rows(home.findViewById(R.id.frag_list_list), R.id.deal_list_item_discount));
    }

    @Test
    public void fixThenDrop() throws Exception {
        HomeActivity home = openDeal("1");
        View dinner = dealPage(home, "20% off dinner");
        tapDealButton(dinner, "Fix the deal ?");
        tapDealButton(dinner, "Drop the deal ?");
        assertEquals(home.getString(R.string.deal_dropped), dialogText(R.id.msg_diag_ok_message));
        assertEquals("Make a Deal", text(dinner, R.id.frag_deal_fix_deal_button));
        // A drop empties user 1's set but keeps the entry, so get() returns an empty set rather
        // than null.
        assertTrue(server.fixedDeals.get("1").isEmpty());
        // the same button fixes again
        tapDealButton(dinner, "Fix the deal ?");
        assertEquals(Collections.singleton("1"), server.fixedDeals.get("1"));
    }

    @Test
    public void expiredRefusedOrUnansweredFixes() throws Exception {
        HomeActivity home = openDeal("3");
        // Opening deal 3 shows the breakfast deal as expired: its button is disabled and
        // relabelled instead of offering a fix.
        View expired = dealPage(home, "Breakfast deal").findViewById(R.id.frag_deal_fix_deal_button);
        assertFalse(expired.isEnabled());
        assertEquals("Deal Expired", ((TextView) expired).getText().toString());

        // fixed meanwhile elsewhere: the server's refusal is shown
        server.fixedDeals.put("1", new LinkedHashSet<>(Collections.singleton("3")));
        View muffin = dealPage(home, "Free muffin with coffee");
        // The server refuses because user 1 already holds deal 3. Its refusal text is shown as
        // given, and the button keeps Make a Deal.
        tapDealButton(muffin, "Fix the deal ?");
        assertEquals("You already have fixed this deal.", dialogText(R.id.msg_diag_ok_message));
        assertEquals("Make a Deal", text(muffin, R.id.frag_deal_fix_deal_button));

        // With the server stopped, the same tap ends in the no_network message.
        server.stop();
        tapDealButton(muffin, "Fix the deal ?");
        assertEquals(home.getString(R.string.no_network), dialogText(R.id.msg_diag_ok_message));
    }

    @Test
    public void feedbackAndReport() throws Exception {
        HomeActivity home = openDeal("1");
        View dinner = dealPage(home, "20% off dinner");

        // A submit with no star chosen is stopped on the device. The message appears without
        // settle(), and the later count of 1 shows nothing was sent.
        dinner.findViewById(R.id.frag_deal_feedback_button).performClick();
        latestDialog().findViewById(R.id.frag_deal_feedback_submit_button).performClick();
        assertEquals("Rating not given.", dialogText(R.id.msg_diag_ok_message));
        dinner.findViewById(R.id.frag_deal_feedback_button).performClick();
        Dialog feedback = latestDialog();
        // The fourth star sets the rating to 4, which the sent JSON carries.
        feedback.findViewById(R.id.frag_deal_star4).performClick();
        ((EditText) feedback.findViewById(R.id.frag_deal_feedback)).setText("Lovely food");
        feedback.findViewById(R.id.frag_deal_feedback_submit_button).performClick();
        settle();
        assertEquals(home.getString(R.string.feedback_submitted), dialogText(R.id.msg_diag_ok_message));
        assertEquals(1, server.feedback.size());
        JSONObject sent = server.feedback.get(0);
        // Joining the four fields into one string checks shop 1, deal 1, rating 4 and the text in
        // one assertion.
        assertEquals("1 1 4 Lovely food", sent.get("shop_id") + " " + sent.get("deal_id") + " " + sent.get("rating") + " " + sent.get("suggestion"));
        dinner.findViewById(R.id.frag_deal_feedback_button).performClick(); // a new dialog starts with no star
        latestDialog().findViewById(R.id.frag_deal_feedback_submit_button).performClick();
        assertEquals("Rating not given.", dialogText(R.id.msg_diag_ok_message));
        // settle() runs before the count so a late send would be counted; the count stays 1.
        settle();
        assertEquals(1, server.feedback.size());

        dinner.findViewById(R.id.frag_deal_report_button).performClick();
        Dialog report = latestDialog();
        report.findViewById(R.id.diag_report_submit).performClick();
        // The email is checked before the reason, so with both empty only the email message shows.
        assertEquals("Please enter your email.", dialogText(R.id.msg_diag_ok_message));
        ((EditText) report.findViewById(R.id.diag_report_email)).setText("asha@example.com");
        report.findViewById(R.id.diag_report_submit).performClick();
        assertEquals("Please enter a reason.", dialogText(R.id.msg_diag_ok_message));
        assertTrue(server.reports.isEmpty());
        ((EditText) report.findViewById(R.id.diag_report_text)).setText("Closed at dinner time");
        report.findViewById(R.id.diag_report_submit).performClick();
        settle();
        assertEquals(home.getString(R.string.shop_reported), dialogText(R.id.msg_diag_ok_message));
        JSONObject reported = server.reports.get(0);
        assertEquals("1 1 asha@example.com Closed at dinner time", reported.get("shop_id") + " " + reported.get("deal_id")
                + " " + reported.get("email_id") + " " + reported.get("report_text"));
    }
}

/*
 * Checks what ActionPerformer.dispatchAction does for each kind of ClickAction under Robolectric:
 * which screen it starts, which dialog it shows, or which toast it raises. Each test builds an
 * action with clickAction and dispatches it, either from a plain screen or through a push intent
 * given to the main screen. The test then takes the next started intent from the activity's shadow
 * and checks its component and extras. Tests whose actions need the user's server data first log
 * in a fresh phone number; the web, group and missing-data tests run without a login.
 */
package com.talnebex.manmamanam.content.android.module.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.module.chat.ConsultationChatActivity;
import com.talnebex.manmamanam.content.android.module.chat.ConsultationListDialog;
import com.talnebex.manmamanam.content.android.module.chat.InstructorProfileActivity;
import com.talnebex.manmamanam.content.android.module.chat.PublicGroupsChatActivity;
import com.talnebex.manmamanam.content.android.module.wallet.payment.CreditPaymentFragment;
import com.talnebex.manmamanam.content.android.widget.FragmentHolderActivity;
import com.talnebex.manmamanam.content.common.entity.PaymentMethodOptions;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActionPerformerTest extends ServerTest {

    @Test
    public void aPushedLoopbackActionOpensTheInstructorTheServerNames() {
        logIn(newPhoneNumber());
        // The push intent names the notification type "doAction" and carries the action itself, so
        // the main screen is expected to dispatch it on opening. The loopback data
        // "Instructor:500" is expected to reach the profile screen as the string extra "500".
        Intent push = new Intent(ApplicationContext.getInstance(), ContentActivity.class)
                .putExtra("NOTIFICATION_TYPE", "doAction")
                .putExtra("KEY_ACTION_TYPE", clickAction(ClickAction.TYPE_DO_LOOPBACK, "Instructor:500"));
        ContentActivity main = openMainScreen(push).get();
        Intent started = nextStarted(main);
        assertEquals(InstructorProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("500", started.getStringExtra("Instructor_Data"));
    }

    @Test
    public void aConsultationNotBoughtYetOpensItsInvoice() {
        logIn(newPhoneNumber());
        // For a new user who has bought nothing, loopback data naming consultation 302 is expected
        // to lead to the payment screen and not to a chat.
        Activity activity = dispatchFromPlainScreen(clickAction(ClickAction.TYPE_DO_LOOPBACK, "SingleChatConsultation:302"), new Bundle());
        Intent started = nextStarted(activity);
        assertEquals(FragmentHolderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CreditPaymentFragment.class.getName(), started.getStringExtra("FragmentName"));
        // The invoice arrives as a Serializable PaymentMethodOptions inside the holder's
        // FragmentBundle. The test checks the first item's title and the fixed price of 30000.
        PaymentMethodOptions options = (PaymentMethodOptions) started.getBundleExtra("FragmentBundle").getSerializable("paymentMethodOption");
        assertEquals("مشاوره متنی", options.invoice.Items.get(0).Title);
        assertEquals(30000, options.invoice.FixedPrice);
    }

    @Test
    public void aWebAddressOpensOnlyWhenSomeAppCanShowIt() {
        Activity activity = plainScreen();
        ClickAction web = clickAction(ClickAction.TYPE_OPEN_WEB, "https://example.org/news");
        ActionPerformer.dispatchAction(activity, web, new Bundle());
        // Idling the main looper lets anything the dispatch posted run, so the null check below
        // covers delayed starts too.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a ResolveInfo for exactly this ACTION_VIEW intent makes the package manager
        // report an app that can show it. With that in place, the second dispatch of the same
        // action must start a view intent for the same URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(web.Data));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        ActionPerformer.dispatchAction(activity, web, new Bundle());
        Intent started = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(web.Data, started.getDataString());
    }

    @Test
    public void anInstructorsCallAndChatConsultationsAreListed() {
        logIn(newPhoneNumber());
        Activity activity = plainScreen();
        Bundle bundle = new Bundle();
        bundle.putString("title", "مشاوره");
        for (int type : new int[]{ClickAction.TYPE_OPEN_INSTRUCTOR_CALL, ClickAction.TYPE_OPEN_INSTRUCTOR_CHAT}) {
            // Resetting ShadowDialog each round keeps the previous round's dismissed dialog from
            // satisfying the wait below.
            ShadowDialog.reset();
            ActionPerformer.dispatchAction(activity, clickAction(type, "500"), bundle);
            // The wait is for a ConsultationListDialog in particular, not just any dialog, since
            // the list is not shown at once.
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConsultationListDialog);
            Dialog list = ShadowDialog.getLatestDialog();
            assertTrue(list.isShowing());
            list.dismiss();
        }
    }

    @Test
    public void groupsAndPrivateClassesOpenTheirChats() {
        Activity activity = plainScreen();
        PublicGroup group = new PublicGroup();
        group.Id = 1;
        group.Name = "مادران باردار";
        ClickAction open = clickAction(ClickAction.TYPE_GROUP, "1");
        // The group travels in the action's Context field. The Data "1" alone only produces the
        // missing-data toast, as the last test shows.
        open.Context = group;
        ActionPerformer.dispatchAction(activity, open, null);
        Intent started = nextStarted(activity);
        assertEquals(PublicGroupsChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, ((PublicGroup) started.getSerializableExtra("PublicGroup_To_Chat")).Id);

        // The same action object with only its Type changed opens the private class chat. That
        // chat receives the group under "User_To_Chat" instead of "PublicGroup_To_Chat".
        open.Type = ClickAction.TYPE_OPEN_PRIVATE_CLASS;
        ActionPerformer.dispatchAction(activity, open, null);
        started = nextStarted(activity);
        assertEquals(ConsultationChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("مادران باردار", ((PublicGroup) started.getSerializableExtra("User_To_Chat")).Name);
    }

    @Test
    public void actionsMissingTheirDataOnlySaySo() {
        Activity activity = plainScreen();
        // The group action has Data but no Context, and the instructor action has null Data. Each
        // is expected only to show its own toast, and the final null check shows neither started a
        // screen.
        ActionPerformer.dispatchAction(activity, clickAction(ClickAction.TYPE_GROUP, "1"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("اطلاعات گروه دریافت نشد.", ShadowToast.getTextOfLatestToast());
        ActionPerformer.dispatchAction(activity, clickAction(ClickAction.TYPE_INSTRUCTOR, null), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("اطلاعات مشاور یافت نشد.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

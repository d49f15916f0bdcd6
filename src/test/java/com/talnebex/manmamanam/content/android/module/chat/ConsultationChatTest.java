/*
 * Drives the consultation chat screen against the chat server fixture from two sides: a member who
 * watches the expert type and then rates the ended consultation, and the expert who ends it from
 * the screen's more menu. Both tests pay the consultation's invoice from a fresh member's wallet
 * with buyConsultation, then open the screen through the same loopback key with openConsultation.
 * The peer id 302 ties the invoice, the screen and the socket subscriptions together. The other
 * side of each conversation is a raw ChatClient opened in try-with-resources, so its connection
 * closes when the test ends.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.SendRateDialog;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;
import com.talnebex.manmamanam.content.service.DynamoCaseService;
import com.talnebex.manmamanam.content.service.WalletService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A chat consultation: typing both ways, the expert ending it from the more menu, and the member's
 * rating.
 */
public class ConsultationChatTest extends ChatScreens {

    /** Buys the chat consultation for the logged-in user from the wallet, as its invoice asks. */
    static void buyConsultation(LoginResponse me) {
        // The 30000 credited here matches the 30000 fixed price that ConsultationTest reads from
        // this invoice, so the checkout below has exactly enough to succeed.
        addBalance(me.UserId, 30000);
        // The loopback action's Data is a decimal string that Long.parseLong turns into the id the
        // wallet checks out.
        ClickAction invoice = ApplicationContext.getInstance().getService(DynamoCaseService.class).getLoopbackAction("SingleChatConsultation:302");
        assertTrue(ApplicationContext.getInstance().getService(WalletService.class).checkoutInvoiceFromWallet(Long.parseLong(invoice.Data)).isSuccessful);
    }

    /**
     * Opens the consultation screen for whichever account logged in last, through the same
     * loopback key whose invoice buyConsultation paid.
     */
    static ConsultationChatActivity openConsultation() {
        return openByLoopback("SingleChatConsultation:302", ConsultationChatActivity.class);
    }

    @Test
    public void aMemberSeesTheExpertTypeAndRatesTheEndedConsultation() throws Exception {
        // The member logs in after the expert, so the screen opened below is the member's; the
        // second test reverses this order to get the expert's view.
        LoginResponse doctor = logIn(DOCTOR);
        LoginResponse me = logIn(newPhoneNumber());
        buyConsultation(me);
        try (ChatClient expert = connectChat(doctor)) {
            assertEquals("OK", subscribe(expert, 302));
            ConsultationChatActivity chat = openConsultation();
            // The more button is hidden on the member's screen; on the expert's screen it shows,
            // as the second test checks.
            assertEquals(View.GONE, chat.findViewById(R.id.btnMore).getVisibility());

            chat.chatTxt.setText("سلام دکتر");
            // Setting the input text alone makes the app send a typing status before anything is
            // sent; the expert's raw client receives it for peer 302 from the member.
            ResponseMessage.PeerStatus typing = expert.await("PeerStatus", ResponseMessage.PeerStatus.class);
            assertEquals(302, typing.peer.peer_id);
            assertEquals(me.UserId, typing.sender.id);
            // Consultation peers are addressed as kind 2 with id 302, the same kind GroupChatTest
            // uses for groups.
            type(expert, doctor, peer(2, 302));
            idleUntil(() -> chat.peerStatusTxt.getText().toString().contains("در حال تایپ"));
            // The expert's message ends the typing, and the expert leaving then shows offline.
            say(expert, doctor, peer(2, 302), "بفرمایید");
            RequestMessage.Unsubscribe leave = new RequestMessage.Unsubscribe();
            leave.peer = peer(2, 302);
            expert.send(leave);
            idleUntil(() -> chat.peerStatusTxt.getText().toString().equals("آفلاین"));
            // The expert subscribes again so that the stop request below is sent from inside the
            // consultation.
            assertEquals("OK", subscribe(expert, 302));

            RequestMessage.StopConsultation stop = new RequestMessage.StopConsultation();
            stop.peer = peer(2, 302);
            expert.send(stop);
            // Stopping the consultation both mutes the member's input and opens the rating dialog,
            // and the wait needs both to be true at once.
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SendRateDialog && chat.mutedBtn.getVisibility() == View.VISIBLE);
            SendRateDialog rateDialog = (SendRateDialog) ShadowDialog.getLatestDialog();
            // Sending with no rating chosen is refused with a toast and the dialog stays open, so
            // nothing reaches the server yet.
            rateDialog.findViewById(R.id.btnSendRate).performClick();
            assertEquals("لطفا امتیاز خود را انتخاب کنید.", ShadowToast.getTextOfLatestToast());
            assertTrue(rateDialog.isShowing());
            ((RatingBar) rateDialog.findViewById(R.id.rateBar)).setRating(4);
            ((EditText) rateDialog.findViewById(R.id.rateText)).setText("ممنون از راهنمایی");
            // With four stars and a text, the rate lands in peer 302's server history as a message
            // carrying the rater, the rate and the text.
            rateDialog.findViewById(R.id.btnSendRate).performClick();
            // Matching on the member's id keeps rates left in the same peer by earlier tests'
            // members from ending the wait.
            idleUntil(() -> chatServer().history(302).stream().anyMatch(m -> m.rate != null && m.rate.rater.id == me.UserId
                    && m.rate.rate == 4 && "ممنون از راهنمایی".equals(m.text)));
        }
    }

    @Test
    public void theExpertEndsTheConsultationFromTheMoreMenu() throws Exception {
        // The doctor logs in last, so the screen opened below is the expert's, and the member's
        // side is the raw client.
        LoginResponse member = logIn(newPhoneNumber());
        buyConsultation(member);
        LoginResponse doctor = logIn(DOCTOR);
        try (ChatClient client = connectChat(member)) {
            assertEquals("OK", subscribe(client, 302));
            ConsultationChatActivity chat = openConsultation();
            View more = chat.findViewById(R.id.btnMore);
            assertEquals(View.VISIBLE, more.getVisibility());
            // The more button opens a popup window whose list has the end-consultation item first.
            more.performClick();
            PopupWindow popup = shadowOf(ApplicationContext.getInstance()).getLatestPopupWindow();
            ListView items = find(popup.getContentView(), ListView.class);
            assertEquals("پایان مشاوره", items.getAdapter().getItem(0).toString());
            // Clicking item 0 asks for confirmation in a dialog, which is accepted with the yes
            // button.
            items.performItemClick(null, 0, 0);
            tapInDialog("بله");

            // The member's client first hears that the consultation stopped, then reads new
            // messages one by one.
            client.await("ConsultationStopped", ResponseMessage.ConsultationStopped.class);
            // Members of earlier sessions get their own rate requests too; wait for this member's.
            PacketMessage.Message rateRequest;
            // Messages without a rate, or with a rate for another member, are read and dropped by
            // the loop.
            do rateRequest = client.await("NewMessage", ResponseMessage.NewMessage.class).message;
            while (rateRequest.rate == null || rateRequest.rate.rater.id != member.UserId);
            // On the expert's own screen, ending the consultation mutes the input and hides the
            // more button.
            idleUntil(() -> chat.mutedBtn.getVisibility() == View.VISIBLE && more.getVisibility() == View.GONE);
        }
    }
}

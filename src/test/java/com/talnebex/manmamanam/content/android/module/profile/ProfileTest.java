/*
 * Robolectric tests of the profile screen against the test server that ServerTest provides. Each
 * test logs in with logInWithProfile, opens ProfileActivity with a User in its "USER" extra, and
 * uses idleUntil to wait for the server's data to bind before it taps anything. Edits happen in
 * editor fragments placed in R.id.profileContainer. When that container holds no fragment, the
 * editor has closed and the page is back. Each result is checked in three places: on the page, in
 * the server()'s records, and in UserService's local store.
 */
package com.talnebex.manmamanam.content.android.module.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.photo.ImageViewDialog;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.UserService;
import com.talnebex.manmamanam.content.testsupport.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

public class ProfileTest extends ServerTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist on return.
     * The server's data arrives later, so every caller waits with idleUntil before reading the
     * page.
     */
    private static ProfileActivity openProfile(User user) {
        Intent intent = new Intent(ApplicationContext.getInstance(), ProfileActivity.class).putExtra("USER", user);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /**
     * Returns null while no editor is open. Tests compare it with null to see that an editor has
     * closed, and with an editor class to see that one has opened.
     */
    private static Fragment editor(ProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.profileContainer);
    }

    @Test
    public void ownProfileShowsTheServersDataWithEditButtons() {
        String phone = newPhoneNumber();
        LoginResponse login = logInWithProfile(phone, "مینا", "کریمی");
        // The user comes from the session that logInWithProfile saved, so this is the logged-in
        // user's own profile.
        final ProfileActivity activity = openProfile(UserConfig.currentUserSession.getUser());
        // The server's form of the phone drops the first character and puts 98 in front, so
        // 09120000001 becomes 989120000001.
        final String serverPhone = "98" + phone.substring(1);
        // pnText shows that value only once the server's profile has been bound to the page.
        idleUntil(() -> serverPhone.equals(text(activity, R.id.pnText)));

        assertEquals("مینا کریمی", text(activity, R.id.name));
        assertEquals("no user name: the phone number stands in", serverPhone, text(activity, R.id.username));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.personalInfoEditBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contactInfoEditBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.childInfoLayout).getVisibility());
        // The server holds the user under the id that the login returned.
        assertEquals(login.UserId, server().user(login.UserId).UserId);
    }

    @Test
    public void anotherUsersProfileHidesContactChildrenAndEditing() {
        logInWithProfile(newPhoneNumber(), "رویا", "نادری");
        // User 500 is already held by the server and is not the logged-in user, so the page shows
        // it as someone else's profile.
        final ProfileActivity activity = openProfile(server().user(500));
        // The username field shows the server's value once the page has bound. The checks below
        // read fields that are filled at the same time.
        idleUntil(() -> "dr_ahmadi".equals(text(activity, R.id.username)));

        assertEquals("مریم احمدی", text(activity, R.id.name));
        assertEquals("تهران", text(activity, R.id.birthPlace));
        assertEquals("زن", text(activity, R.id.gender));
        assertEquals(View.GONE, activity.findViewById(R.id.personalInfoEditBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contactInfoLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.childInfoLayout).getVisibility());
        // Her picture is not one to open large.
        activity.findViewById(R.id.profile_image).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void personalEditReachesServerAndLocalStoreAndThePageReloads() {
        LoginResponse login = logInWithProfile(newPhoneNumber(), "لیلا", "صادقی");
        final ProfileActivity activity = openProfile(UserConfig.currentUserSession.getUser());
        // The edit button becomes visible only after the own profile has bound, so the click has
        // to wait for it.
        idleUntil(() -> activity.findViewById(R.id.personalInfoEditBtn).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.personalInfoEditBtn).performClick();
        // Waiting for the first name to be filled makes sure the form holds the loaded values
        // before the test overwrites them.
        idleUntil(() -> editor(activity) instanceof PersonalInfoEditFragment
                && "لیلا".equals(text(activity, R.id.txtFirstName)));
        // Fields are looked up in the editor fragment's own view.
        View form = editor(activity).getView();

        // Both names are required: nothing is sent while one is blank.
        ((EditText) form.findViewById(R.id.txtLastName)).setText(" ");
        form.findViewById(R.id.saveBtn).performClick();
        // The toast appears and the server's last name is unchanged, which shows that no request
        // was sent.
        assertEquals(activity.getString(R.string.msg_name_required), ShadowToast.getTextOfLatestToast());
        assertEquals("صادقی", server().user(login.UserId).LastName);

        ((EditText) form.findViewById(R.id.txtFirstName)).setText("نرگس");
        ((EditText) form.findViewById(R.id.txtLastName)).setText("صادقی");
        ((EditText) form.findViewById(R.id.txtBirthPlace)).setText("شیراز");
        form.findViewById(R.id.saveBtn).performClick();
        // A successful save closes the editor (editor becomes null) and reloads the page, which
        // then shows the new birth place.
        idleUntil(() -> editor(activity) == null && "شیراز".equals(text(activity, R.id.birthPlace)));

        assertEquals(activity.getString(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("نرگس صادقی", text(activity, R.id.name));
        assertEquals("نرگس", server().user(login.UserId).FirstName);
        UserService userService = ApplicationContext.getInstance().getService(UserService.class);
        // The same edit must also reach the local copy that UserService reads.
        assertEquals("نرگس", userService.loadBasicUserFromLocal(login.UserId).FirstName);

        // Leaving the page after an edit tells the caller to refresh.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EDITED", false));
    }

    @Test
    public void addedChildIsSavedOnTheServerAndListedOnThePage() {
        LoginResponse login = logInWithProfile(newPhoneNumber(), "سمیه", "موسوی");
        final ProfileActivity activity = openProfile(UserConfig.currentUserSession.getUser());
        // The children section is shown only on the user's own profile, so its visibility means
        // the page has bound.
        idleUntil(() -> activity.findViewById(R.id.childInfoLayout).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.childInfoEditBtn).performClick();
        idleUntil(() -> editor(activity) instanceof ChildInfoEditFragment);
        final View form = editor(activity).getView();
        // The editor shows rotateloading while it loads. The test types only after the loader is
        // GONE.
        idleUntil(() -> form.findViewById(R.id.rotateloading).getVisibility() == View.GONE);
        ((EditText) form.findViewById(R.id.txtChildName)).setText("آرش");
        form.findViewById(R.id.txtChildBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so 4 is the fifth month.
        picker.updateDate(2020, 4, 10);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's result reach the form before the child is
        // added.
        shadowOf(activity.getMainLooper()).idle();
        // The typed child is first added to the form's list and then saved. The one row expected
        // below is that child.
        form.findViewById(R.id.addChildBtn).performClick();
        form.findViewById(R.id.saveBtn).performClick();
        idleUntil(() -> editor(activity) == null
                && ((LinearLayout) activity.findViewById(R.id.childContainer)).getChildCount() == 1);

        View row = ((LinearLayout) activity.findViewById(R.id.childContainer)).getChildAt(0);
        assertEquals("آرش", ((TextView) row.findViewById(R.id.childName)).getText().toString());
        List<Child> onServer = server().children(login.UserId);
        assertEquals(1, onServer.size());
        assertEquals("آرش", onServer.get(0).Name);
        // A non-zero Id shows that the server assigned its own id to the saved child.
        assertNotEquals(0, onServer.get(0).Id);
    }

    @Test
    public void pickedPhotoIsUploadedAndBecomesTheProfilePicture() throws Exception {
        LoginResponse login = logInWithProfile(newPhoneNumber(), "هانیه", "رحیمی");
        final ProfileActivity activity = openProfile(UserConfig.currentUserSession.getUser());
        idleUntil(() -> activity.findViewById(R.id.personalInfoEditBtn).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.personalInfoEditBtn).performClick();
        idleUntil(() -> editor(activity) instanceof PersonalInfoEditFragment);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×30 RGB image is encoded to PNG bytes in memory, to serve as the picked file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these bytes whenever the app opens this Uri, so the
        // upload reads a real image.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));

        editor(activity).getView().findViewById(R.id.changePhotoBtn).performClick();
        // The photo button starts a GET_CONTENT activity for a result. The test takes that intent
        // and answers it with the picture Uri, just as a picker would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The wait ends when the server holds a ProfilePic and a dialog shown during the upload
        // has closed.
        idleUntil(() -> server().user(login.UserId).ProfilePic != null
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        long mediaId = server().user(login.UserId).ProfilePic.MediaId;
        UserService userService = ApplicationContext.getInstance().getService(UserService.class);
        // The local store must hold the same MediaId that the server assigned.
        assertEquals(mediaId, userService.loadBasicUserFromLocal(login.UserId).ProfilePic.MediaId);

        // Back on the page, the new (full-size) picture opens large.
        editor(activity).getView().findViewById(R.id.backBtn).performClick();
        // profile_image gets a click listener once a picture that can open large has been bound.
        // The test waits for that before tapping.
        idleUntil(() -> editor(activity) == null && activity.findViewById(R.id.profile_image).hasOnClickListeners());
        activity.findViewById(R.id.profile_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageViewDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Robolectric test of the personal info page inside ConversationActivity. It seeds a vCard for a
 * new account through a separate Smack client, logs the app in as that account, edits the name and
 * email through the rows' dialogs, saves, and then reads the saved vCard with a second account's
 * client. A third connection, logged in with the service account's fixed name and password,
 * collects the review notice the save sends. editRow is the shared step: click a row, type into
 * the dialog's EditText, confirm, and idle the looper so the dialog's handler runs.
 */
package com.fenrozo.fragments;

import static com.fenrozo.service.xmpp.ImTestSupport.jid;
import static com.fenrozo.service.xmpp.ImTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrozo.R;
import com.fenrozo.activity.ConversationActivity;
import com.fenrozo.service.xmpp.IM;
import com.fenrozo.service.xmpp.ImTestSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoFragmentTest {

	/**
	 * Returns the dialog so a caller can retype and confirm the same dialog after a rejected
	 * value.
	 */
	private static AlertDialog editRow(ConversationActivity activity, int rowId, String value) {
		activity.findViewById(rowId).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void editedInfoIsSavedToTheVCardThatAnotherClientReads() throws Exception {
		final String me = ImTestSupport.newAccount("alice");
		String other = ImTestSupport.newAccount("bob");
		XMPPConnection mine = ImTestSupport.client(me);
		VCard old = new VCard();
		old.setFirstName("Alice");
		old.setAddressFieldWork("STREET", "1"); // female
		old.save(mine);
		// The seeding client disconnects before the app logs in as the same account.
		mine.disconnect();
		try {
			ImTestSupport.loginApp(me);
			// The vCard arrives after login off the main thread; waitFor polls until the real name
			// from the seeded card shows.
			waitFor("my vCard", new Callable<Boolean>() {
				public Boolean call() {
					return "Alice".equals(IM.getuserMe().getInfoRealName());
				}
			});
			ConversationActivity.setFlagUserFirstLogin(true); // the login listener's first-login flag
			ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
			// The account number row shows the account name that newAccount returned.
			assertEquals(me, ((TextView) activity.findViewById(R.id.selfInfo_accountNumber)).getText().toString());
			assertEquals(activity.getString(R.string.Female),
					((TextView) activity.findViewById(R.id.selfInfo_sex)).getText().toString());

			editRow(activity, R.id.selfInfo_RrealName, "Alice Liddell");
			assertEquals("Alice Liddell", ((TextView) activity.findViewById(R.id.selfInfo_realName)).getText().toString());

			// A value that fails the email check opens a second dialog with EnterAgain and leaves
			// the email row empty.
			AlertDialog emailDialog = editRow(activity, R.id.selfInfo_REmail, "alice.example.com");
			AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(emailDialog, warning);
			assertEquals(activity.getString(R.string.EnterAgain), shadowOf(warning).getMessage().toString());
			assertEquals("", ((TextView) activity.findViewById(R.id.selfInfo_email)).getText().toString());
			((EditText) shadowOf(emailDialog).getView()).setText("alice@example.com");
			// The first dialog is still usable: it gets the corrected text and is confirmed again.
			emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.selfInfo_email)).getText().toString());

			// an unverified user's Commit also tells the customer service (Global.DMT_USER_JID)
			XMPPConnection service = new XMPPConnection(new ConnectionConfiguration(IM.getDNS(), 5222));
			service.connect();
			service.login("dimetek", "dimetek", "review" + me);
			// The inbox listens before save is clicked, so the notice cannot arrive before anyone
			// is listening.
			final LinkedBlockingQueue<Message> inbox = ImTestSupport.inbox(service);
			try {
				activity.findViewById(R.id.selfinfo_save_btn).performClick();
				assertEquals(activity.getString(R.string.self_info_saveSuccess), ShadowToast.getTextOfLatestToast());
				waitFor("the review notice", new Callable<Boolean>() {
					public Boolean call() {
						Message m = inbox.poll();
						// The body must match exactly: the fixed text with the account name in it.
						return m != null && ("用户" + me + "提交了审核信息！").equals(m.getBody());
					}
				});
			} finally {
				service.disconnect();
			}

			XMPPConnection reader = ImTestSupport.client(other);
			try {
				VCard card = new VCard();
				// Another account loading this account's vCard gets the edited name and email and
				// the work street field kept from the seeding, "1".
				card.load(reader, jid(me));
				assertEquals("Alice Liddell", card.getFirstName());
				assertEquals("alice@example.com", card.getEmailHome());
				assertEquals("1", card.getAddressFieldWork("STREET"));
			} finally {
				reader.disconnect();
			}
		} finally {
			// Logging out in finally leaves the app logged out for later tests, even after a
			// failure.
			ImTestSupport.logoutApp();
		}
	}
}

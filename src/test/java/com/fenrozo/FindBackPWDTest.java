/*
 * Drives the password-recovery screen against a live chat server and a mail receiver whose stored
 * mails are read back from disk. Each test makes accounts through ImTestSupport, stores an e-mail
 * address in the account's vCard, then clicks the screen's buttons and checks the dialogs, toasts
 * and mails that follow. MailsTo filters the finished mail files by their To header, so the tests
 * count mails per address and not in total. Waits go through ImTestSupport.waitFor because the
 * server's answers come in on other threads.
 */
package com.fenrozo;

import static com.fenrozo.activity.AccountTestSupport.NextToast;
import static com.fenrozo.activity.AccountTestSupport.Type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.fenrozo.service.xmpp.ImTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Find back the password (FindBackPWD, the server's chatlogs plugin, the mail host).
 * The mails are read from the SMTP receiver's folder (system property dmt.mail.dir).
 */
@RunWith(RobolectricTestRunner.class)
public class FindBackPWDTest {
	/**
	 * The system property overrides the default folder; the tests only read from it.
	 */
	private static final File MAIL_DIR = new File(System.getProperty("dmt.mail.dir", "/tmp/dmt-run/mail"));

	/** The mails the receiver has stored for address, oldest first. */
	private static List<MimeMessage> MailsTo(String address) throws Exception {
		// Filled recursively by ListFiles, so mails in subfolders under new/ are counted too.
		List<File> files = new ArrayList<File>();
		// a maildir writes each mail in tmp/ and then moves it to new/: read only the finished ones
		ListFiles(new File(MAIL_DIR, "new"), files);
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		for (File f : files) {
			InputStream in = new FileInputStream(f);
			try {
				// A session built from empty properties is enough here, because the mail is only
				// parsed and never sent.
				MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), in);
				// getHeader joins several To headers with commas, and gives null when there is
				// none, so such mails are skipped. contains is a substring match on the joined
				// text.
				String to = m.getHeader("To", ",");
				if (to != null && to.contains(address))
					mails.add(m);
			} finally {
				// Closed in finally, so a mail that fails to parse does not leave its file open.
				in.close();
			}
		}
		return mails;
	}

	private static void ListFiles(File dir, List<File> files) {
		// listFiles gives null for a missing or unreadable folder, so an absent new/ folder reads
		// as no mail at all.
		File[] list = dir.listFiles();
		if (list != null)
			for (File f : list)
				if (f.isDirectory())
					ListFiles(f, files);
				else
					files.add(f);
	}

	/**
	 * The message is read through the dialog's Robolectric shadow.
	 */
	private static String Message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void theCodeMailArrivesAndOnlyTheRightCodeBringsThePasswordMail() throws Exception {
		// The tests expect the mails at the home e-mail saved in the account's vCard. The client
		// disconnects once the card is saved, so from then on only the app talks to the server.
		String name = ImTestSupport.newAccount("fb");
		final String address = name + "@mail.example";
		XMPPConnection client = ImTestSupport.client(name);
		VCard card = new VCard();
		card.setEmailHome(address);
		card.save(client);
		client.disconnect();

		final FindBackPWD activity = Robolectric.buildActivity(FindBackPWD.class).setup().get();
		Type(activity, R.id.findback_user_edit, name);
		activity.findViewById(R.id.getValidate_btn).performClick();
		// Both conditions must hold at once: exactly one mail for the address and the success
		// dialog. Either one alone could be left over from an earlier state.
		ImTestSupport.waitFor("the code mail", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MailsTo(address).size() == 1 && ShadowAlertDialog.getLatestAlertDialog() != null
						&& activity.getString(R.string.sendValidSuccess).equals(Message(ShadowAlertDialog.getLatestAlertDialog()));
			}
		});
		MimeMessage codeMail = MailsTo(address).get(0);
		assertEquals(activity.getString(R.string.FenroZoValidateCode), codeMail.getSubject());
		// The body is the bare code; trim drops its line ends before the six-digit check.
		String code = codeMail.getContent().toString().trim();
		assertTrue(code.matches("[0-9]{6}"));

		// a wrong code warns and brings no mail
		Type(activity, R.id.findback_validate, code.equals("000000") ? "111111" : "000000");
		activity.findViewById(R.id.findBack_OK).performClick();
		assertEquals(activity.getString(R.string.validateCodeError), Message(ShadowAlertDialog.getLatestAlertDialog()));
		// Still one mail, so the wrong code triggered no sending.
		assertEquals(1, MailsTo(address).size());

		// the right code: the server mails the password
		Type(activity, R.id.findback_validate, code);
		// NextToast counts the toasts shown before the click and waits until a new one appears.
		String toast = NextToast(new Runnable() {
			public void run() {
				activity.findViewById(R.id.findBack_OK).performClick();
			}
		});
		assertEquals(activity.getString(R.string.SendPWDSuccess), toast);
		assertTrue(activity.isFinishing());
		List<MimeMessage> mails = MailsTo(address);
		assertEquals(2, mails.size());
		// The order of the two mails is not relied on. The one whose subject matches the code
		// mail's is removed, which leaves the password mail.
		mails.remove(mails.get(0).getSubject().equals(codeMail.getSubject()) ? 0 : 1);
		assertTrue(mails.get(0).getContent().toString().contains("Password: " + ImTestSupport.PASSWORD));
	}

	@Test
	public void aCodeBringsNoPasswordForANameTypedAfterIt() throws Exception {
		// Both accounts get their own address. The code is asked for the first name; then the
		// second name is typed with that code.
		String first = ImTestSupport.newAccount("fb"), second = ImTestSupport.newAccount("fb");
		for (String name : new String[] { first, second }) {
			XMPPConnection client = ImTestSupport.client(name);
			VCard card = new VCard();
			card.setEmailHome(name + "@mail.example");
			card.save(client);
			client.disconnect();
		}
		final FindBackPWD activity = Robolectric.buildActivity(FindBackPWD.class).setup().get();
		Type(activity, R.id.findback_user_edit, first);
		activity.findViewById(R.id.getValidate_btn).performClick();
		final String address = first + "@mail.example";
		ImTestSupport.waitFor("the code mail", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return MailsTo(address).size() == 1;
			}
		});
		Type(activity, R.id.findback_user_edit, second);
		Type(activity, R.id.findback_validate, MailsTo(address).get(0).getContent().toString().trim());
		activity.findViewById(R.id.findBack_OK).performClick();
		assertEquals(activity.getString(R.string.validateCodeError), Message(ShadowAlertDialog.getLatestAlertDialog()));
		// No password mail reaches the second account.
		assertEquals(0, MailsTo(second + "@mail.example").size());
	}

	@Test
	public void anEmptyNameAnUnknownNameAndAnEmptyCodeEachWarn() throws Exception {
		final FindBackPWD activity = Robolectric.buildActivity(FindBackPWD.class).setup().get();
		// Clicked with the name field still empty.
		activity.findViewById(R.id.getValidate_btn).performClick();
		assertEquals(activity.getString(R.string.inputUserName), Message(ShadowAlertDialog.getLatestAlertDialog()));

		// the server's plugin knows no e-mail for an unknown name
		Type(activity, R.id.findback_user_edit, "nobody" + Long.toString(System.nanoTime(), 36));
		String toast = NextToast(new Runnable() {
			public void run() {
				activity.findViewById(R.id.getValidate_btn).performClick();
				// Checked inside the action, right after the click, while the toast counted by
				// NextToast has not come yet.
				assertEquals(0, ShadowToast.shownToastCount());// the click does not wait for the server's answer
			}
		});
		assertEquals(activity.getString(R.string.ServiceBusy), toast);

		// The code field was never filled.
		activity.findViewById(R.id.findBack_OK).performClick();
		assertEquals(activity.getString(R.string.validateCodeIsNull), Message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(activity.isFinishing());
	}
}

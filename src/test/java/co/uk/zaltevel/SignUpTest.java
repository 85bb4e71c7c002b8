/*
 * Tests LFSSignUp as reached through App.signUp(). fill types a name and an email, sets the terms
 * box and presses submit, and each test checks the dialog or next screen that input leads to. A
 * successful subscription opens LFSMainActivity, and submitting the same address on a later start
 * shows the already-signed-up dialog first. ListMethods.unreachable is a static switch that makes
 * the subscription call fail. It is reset in finally so later tests subscribe normally.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.activity.LFSSignUp;
import co.uk.zaltevel.util.Localization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import rsg.mailchimp.api.lists.ListMethods;

/** The sign-up screen that the splash screen opens. */
@RunWith(StandInRunner.class)
public class SignUpTest {
	private static void fill(LFSSignUp signUp, String name, String email, boolean terms) {
		((EditText) signUp.findViewById(R.id.edt_name)).setText(name);
		((EditText) signUp.findViewById(R.id.edt_email)).setText(email);
		((CheckBox) signUp.findViewById(R.id.cb_terms)).setChecked(terms);
		// Validation runs on this click, so each fill is one full attempt.
		signUp.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void subscribesThenSaysAlreadySignedUp() {
		LFSSignUp signUp = App.signUp();
		fill(signUp, "Ann", "ann@mail.example", true);
		App.next(signUp, LFSMainActivity.class);

		// The same address again, on a new start with the sign-up screen shown once more.
		signUp.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
		LFSSignUp again = App.signUp();
		fill(again, "Ann", "ann@mail.example", true);
		App.waitFor(() -> App.dialogText().contains("Looks like you are already signed up!"));
		App.button(Dialog.BUTTON_POSITIVE).performClick();
		App.next(again, LFSMainActivity.class);
	}

	@Test
	public void aFailedSubscriptionSaysSoAndStays() {
		LFSSignUp signUp = App.signUp();
		ListMethods.unreachable = true;
		try {
			fill(signUp, "Ann", "ann.later@mail.example", true);
			App.waitFor(() -> App.dialogText().contains(Localization.textMap.get("ErrorKey")));
		} finally {
			ListMethods.unreachable = false;
		}
		// After the failure, no progress dialog may still be showing and no next screen may be
		// queued.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	@Test
	public void invalidEntriesShowTheirMessage() {
		LFSSignUp signUp = App.signUp();
		fill(signUp, "Ann", "ann@", true);
		// No wait is needed because each bad entry shows its message straight away. A single space
		// counts as no name, both fields empty give the combined message, and an unchecked terms
		// box is caught last.
		assertTrue(App.dialogText().contains(signUp.getString(R.string.invalid_email)));
		fill(signUp, " ", "ann@mail.example", true);
		assertTrue(App.dialogText().contains(signUp.getString(R.string.invalid_name)));
		fill(signUp, "", "", true);
		assertTrue(App.dialogText().contains(signUp.getString(R.string.invalid_name_email)));
		fill(signUp, "Ann", "ann@mail.example", false);
		assertTrue(App.dialogText().contains(signUp.getString(R.string.invalid_terms)));
	}

	@Test
	public void capitalisesTheNameOnDone() {
		EditText name = (EditText) App.signUp().findViewById(R.id.edt_name);
		name.setText("john smith");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done capitalises only the first letter, so "john smith" becomes "John smith".
		assertEquals("John smith", name.getText().toString());
	}

	@Test
	public void skippingOpensMainAndLaterStartsSkipTheScreen() {
		LFSSignUp signUp = App.signUp();
		signUp.findViewById(R.id.btn_cancel_signup).performClick();
		assertTrue(App.dialogText().contains(signUp.getString(R.string.unfinished_signup)));
		// Confirming the unfinished-sign-up dialog goes on to main. The next start then skips the
		// form and finishes the sign-up screen at once.
		App.button(Dialog.BUTTON_POSITIVE).performClick();
		App.next(signUp, LFSMainActivity.class);

		LFSSignUp next = App.signUp();
		App.next(next, LFSMainActivity.class);
		assertTrue(next.isFinishing());
	}

	@Test
	public void agreeTextOpensTheTerms() {
		LFSSignUp signUp = App.signUp();
		signUp.findViewById(R.id.tv_agree).performClick();
		assertTrue(App.dialogText().contains("We do not sell or share your details"));
		// btn_drop_down inside the terms dialog closes it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_drop_down).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

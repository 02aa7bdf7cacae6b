/*
 * Walks through the forgotten-password screen opened from the iNCTU sign-in: an empty account is
 * refused with a toast and no dialog. Then a typed account is sent, confirmed in the dialog, and
 * the screen closes, leaving exactly one message about a new password in the test service's log.
 */
package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ForgetPasswordTest extends AppTestBase {

	@Test
	public void confirmedAccountGetsANewPasswordMail() throws Exception {
		LoginiNCTUActivity login = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		login.findViewById(R.id.forgetpassword).performClick();
		final ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);

		forget.findViewById(R.id.send).performClick();
		assertEquals("您有資料尚未輸入", latestToast());
		// A blank account stops before any confirmation dialog is built.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) forget.findViewById(R.id.account)).setText("stu02");
		forget.findViewById(R.id.send).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The request is only sent once the dialog is confirmed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> forget.isFinishing());
		assertTrue(latestToast().length() > 0);
		// Exactly one log entry shows the confirmation sent a single request.
		assertEquals(1, service.log().size());
		assertTrue(service.log().get(0).contains("new password"));
	}
}

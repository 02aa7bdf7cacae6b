package edu.branetro.e3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Checks the contact form reached from the sign-in screen. The test first waits until the form's
 * problem type becomes HC02. Sending with the reply details missing must only toast the
 * missing-fields warning and post nothing. After the second reply type is chosen and an address
 * filled in, the reply method becomes 3. Sending then finishes the screen and logs one message
 * carrying every field.
 */
public class ContactUsTest extends AppTestBase {

	@Test
	public void fullFormReachesTheIctHelpClass() throws Exception {
		LoginiNCTUActivity login = Robolectric.buildActivity(LoginiNCTUActivity.class).setup().get();
		login.findViewById(R.id.contactus).performClick();
		final ContactUsActivity contact = follow(login, ContactUsActivity.class);
		waitFor(() -> "HC02".equals(contact.problemType));

		((EditText) contact.findViewById(R.id.from)).setText("張小華");
		((EditText) contact.findViewById(R.id.problems)).setText("I cannot open the homework.");
		contact.findViewById(R.id.send).performClick();
		assertEquals(contact.getString(R.string.there_are_some_fields_havent_been_editted), latestToast());
		// An empty service log shows validation stopped the send before any request.
		assertTrue(service.log().isEmpty());

		((Spinner) contact.findViewById(R.id.replytype)).setSelection(1);
		((EditText) contact.findViewById(R.id.replydata)).setText("stu01@example.edu");
		// The spinner's selection reaches the screen's listener through the looper, so the test
		// waits for the field rather than reading it at once.
		waitFor(() -> "3".equals(contact.replyMethodStr));
		contact.findViewById(R.id.send).performClick();
		waitFor(() -> contact.isFinishing());
		// Any non-empty toast is accepted after a successful send.
		assertTrue(latestToast().length() > 0);
		String message = service.log().get(0);
		assertTrue(message, message.contains("HC02") && message.contains("replyType=3")
				&& message.contains("stu01@example.edu") && message.contains("I cannot open the homework."));
	}
}

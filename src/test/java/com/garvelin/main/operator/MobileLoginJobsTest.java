package com.garvelin.main.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.garvelin.AppHarness;
import com.garvelin.R;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.login.LoginJobsTest;
import com.garvelin.net.ApplicationSessionStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On a phone in India, a mobile number and the code the server sends to it by SMS sign a new
 * user up (the code read from the SMS); a missing or wrong code is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHarness.LocalApplication.class)
public class MobileLoginJobsTest {

	private String number;

	@Before
	public void freshStartInIndia() {
		LoginJobsTest.freshStart();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimCountryIso("in");
		number = "98" + (System.nanoTime() % 100000000L);
	}

	@Test
	public void newNumberSignsUpWithTheCodeFromTheSms() {
		Activity welcome = submitNumber();

		// The SMS with the code arrives and fills it in, which sends it.
		receiveDataSms("Your code: " + AppHarness.backend().smsCode("91" + number));
		AppHarness.settle();

		// A number without an account goes on to choose a user name.
		AppHarness.show(welcome);
		String name = "tel" + Long.toString(System.nanoTime() % 100000000L, 36);
		LoginJobsTest.type(welcome, R.id.username, name);
		LoginJobsTest.type(welcome, R.id.fullname, "Tel User");
		welcome.findViewById(R.id.menu_next).performClick();
		AppHarness.settle();

		assertTrue(AppHarness.openNext() instanceof HomeActivity);
		assertEquals(name, ApplicationSessionStore.getCurrentUser().getUserName());
		assertEquals("91" + number, LoginJobsTest.profile(ApplicationSessionStore.getSessionToken()).get("msisdn").getAsString());
	}

	@Test
	public void missingOrWrongCodeIsRefused() {
		Activity welcome = submitNumber();

		welcome.findViewById(R.id.menu_send).performClick();
		LoginJobsTest.assertShown(welcome, R.string.invalid_code);

		String code = AppHarness.backend().smsCode("91" + number);
		LoginJobsTest.type(welcome, R.id.code_input, code.equals("0000") ? "1111" : "0000");
		welcome.findViewById(R.id.menu_send).performClick();
		AppHarness.settle();
		LoginJobsTest.assertShown(welcome, R.string.invalid_code);
		assertNull(ApplicationSessionStore.getCurrentUser());
	}

	/** Welcome in India shows the number field; the number typed there is sent for a code. */
	private Activity submitNumber() {
		Activity welcome = LoginJobsTest.welcome();
		EditText field = (EditText) ((LoginMobileNumberEntry) welcome.findViewById(R.id.mobile_number)).getMobileNumberView();
		assertTrue(field.isShown());
		field.setText(number);
		welcome.findViewById(R.id.menu_t).performClick();
		AppHarness.settle();
		assertTrue(welcome.findViewById(R.id.code_input).isShown());
		return welcome;
	}

	/** The operator delivers a data SMS (GSM SMS-DELIVER, 8-bit user data) with the given text. */
	private static void receiveDataSms(String text) {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(0x04); // sender: 4 digits, unknown numbering
		pdu.write(0x81);
		pdu.write(0x21);
		pdu.write(0x43);
		pdu.write(0x00); // protocol
		pdu.write(0x04); // 8-bit data
		for (int i = 0; i < 7; i++) {
			pdu.write(0x00); // time stamp
		}
		pdu.write(data.length);
		pdu.write(data, 0, data.length);
		// Android sends it with the data sms://localhost:<port>, which SMSReceiver's filter asks for;
		// Robolectric registers manifest receivers without their data filters, so it goes without.
		Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
	}
}

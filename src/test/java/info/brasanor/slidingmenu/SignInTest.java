package info.brasanor.slidingmenu;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import payit.et.wallet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

	@Test
	public void retailerSignsInToMainScreenWithPinsStored() throws Exception {
		signIn("retailer1", "pass123");
		Intent next = nextActivity(60);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = open(next);
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		assertEquals("retailer1", db.getUserInfo().get(2));
		assertEquals(10, db.getPinNumber("1", "5", "100").size() + db.getPinNumber("1", "10", "100").size()
				+ db.getPinNumber("2", "10", "100").size());
		String header = ((TextView) main.findViewById(R.id.firm_name)).getText().toString();
		assertTrue(header, header.contains("Sara"));
	}
}

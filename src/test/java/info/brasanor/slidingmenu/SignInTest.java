package info.brasanor.slidingmenu;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import payit.et.wallet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

	@Test
	public void refusedSignInsStayOnTheForm() {
		// a wrong password: the server's message is shown
		signIn("retailer1", "wrong");
		assertNull(nextActivity(5));
		assertEquals("Invalid username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(new DatabaseHandler(RuntimeEnvironment.getApplication()).getUserInfo().isEmpty());

		// an empty field is refused by the app itself, before any call: with no server it still says what is missing
		server.stop();
		ActivitySignin signin = signIn("", "pass123");
		assertNull(nextActivity(1));
		assertEquals(signin.getString(R.string.lbl_info_enter_username),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		signIn("retailer1", "");
		assertEquals(signin.getString(R.string.lbl_info_enter_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void syncRepliesThatCannotBeUsedKeepTheStoredData() throws Exception {
		MainActivity main = signInToMain("retailer1");
		DatabaseHandler db = db();
		int customers = db.getCustomerInfo().size();
		SyncronizeData sync = new SyncronizeData(main, "main");

		// the server does not know the user asked for: customers and operators stay
		sync.sycnUserOeratorDenomi(DatabaseHandler.USER_DETAIL_URL + "99");
		assertEquals(customers, db.getCustomerInfo().size());
		assertFalse(db.getOperator("2").isEmpty());

		// a reply that is not JSON: the over dues stay
		assertEquals(1, db.getOverDues("", "").size());
		sync.sycnUserDueCollection(DatabaseHandler.FORGOT_PASSWORD + "nobody", "savedata");
		assertEquals(1, db.getOverDues("", "").size());

		// the server refuses the used pins (it no longer knows the terminal's key): they stay to be sent again
		List<String> sold = db.getPinNumber("1", "5", "1").get(0);
		db.pinstatusUpdate(sold.get(0));
		db.UpdateUserPosKey("PKSTALE000", db.getUserInfo().get(1));
		sync.new updateLocalPinStock().execute(db.getUsedPinSerial());
		waitUntil(() -> !sync.db.progressbar.isShowing(), 10);
		idle();
		assertEquals(sold.get(1), db.getUsedPinSerial());
		assertFalse(server.store().usedPinSerials().contains(sold.get(1)));
	}

	@Test
	public void signInWaitsForTheServerOffTheMainThread() throws Exception {
		CountDownLatch held = new CountDownLatch(1), released = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (server.store()) { // a slow server: it answers nothing while this holds its store
				held.countDown();
				try {
					released.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}).start();
		held.await();
		signIn("retailer1", "pass123");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the 2 s before the sign-in starts
		boolean screenFree = new DatabaseHandler(RuntimeEnvironment.getApplication()).getUserInfo().isEmpty();
		released.countDown();
		assertTrue(screenFree);
		assertEquals(MainActivity.class.getName(), nextActivity(60).getComponent().getClassName());
	}
}

/*
 * Checks the app's start: the splash shows its logo and, once the main looper has advanced, has
 * started the sign-in activity. That activity is then built from the same intent and shows the
 * username, password and proceed views.
 */
package info.brasanor.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import payit.et.wallet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void splashHandsOnToSignInForm() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertTrue(splash.findViewById(R.id.title_logo).isShown());
		// Advances the main looper's clock by 2.3 s so that work posted with a delay up to then
		// runs, including the hand-off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivitySignin.class.getName(), next.getComponent().getClassName());

		Activity signin = Robolectric.buildActivity(ActivitySignin.class, next).setup().get();
		assertTrue(signin.findViewById(R.id.signin_username).isShown());
		assertTrue(signin.findViewById(R.id.password).isShown());
		assertTrue(signin.findViewById(R.id.btn_proceed).isShown());
	}
}

/*
 * Checks that a seed-key plug-in built on AbstractSeedKeyService answers calls made through the
 * AIDL proxy. The test builds the plug-in service under Robolectric and registers its binder with
 * the shadow application for the declared action. It then binds through a ServiceConnection that
 * wraps the binder in the proxy, and calls loadLevel and then getKey over it. The plug-in's key is
 * each seed byte XORed with the PIN byte at the same index, modulo the PIN length, and with the
 * level.
 */
package com.pelvono.plasma;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeedKeyServiceTest {
	/** The README's example plug-in: the key is the seed XORed with the PIN given to loadLevel, plus the level. */
	public static class XorSeedKeyService extends AbstractSeedKeyService {
		@Override
		public byte[] getKeyFromSeed(int level, byte[] seed, byte[] pin) {
			byte[] key = new byte[seed.length];
			// The PIN repeats when it is shorter than the seed: seed byte 2 takes pin[2 % 2 = 0],
			// so 0x33 becomes 0x33 ^ 0x10 ^ level. An empty PIN makes the modulo throw
			// ArithmeticException.
			for (int i = 0; i < seed.length; i++) key[i] = (byte) (seed[i] ^ pin[i % pin.length] ^ level);
			return key;
		}
	}

	@Test
	public void pluginAnswersThroughTheProxy() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The platform's part: the plug-in's service answers binds to the action the SDK declares.
		Intent intent = new Intent(AbstractSeedKeyService.ACTION_GET_SEED_FROM_KEY).setPackage(app.getPackageName());
		XorSeedKeyService plugin = Robolectric.buildService(XorSeedKeyService.class, intent).create().get();
		ComponentName name = new ComponentName(app, XorSeedKeyService.class);
		// Maps this intent to the plug-in's component and binder, so that the bindService call
		// below hands this binder to onServiceConnected.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, plugin.onBind(intent));

		AIDLSeedKeyService[] seedKey = new AIDLSeedKeyService[1];
		app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName component, IBinder binder) {
				seedKey[0] = new AIDLSeedKeyService$Stub$Proxy(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName component) {}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback is delivered through the main looper, so seedKey[0] stays null
		// until the looper is idled.
		shadowOf(app.getMainLooper()).idle();

		// The expected bytes below are XORed with 1, not 7, so the third argument is the value
		// that reaches getKeyFromSeed as its level.
		seedKey[0].loadLevel(7, "xor", 1, new byte[] {0x10, 0x20});
		assertArrayEquals(new byte[] {0x10 ^ 0x10 ^ 1, 0x02 ^ 0x20 ^ 1, 0x33 ^ 0x10 ^ 1}, seedKey[0].getKey(7, new byte[] {0x10, 0x02, 0x33}));
		// Only level 7 was loaded, so a getKey call for level 8 is expected to return null.
		assertArrayEquals(null, seedKey[0].getKey(8, new byte[] {1}));
	}
}

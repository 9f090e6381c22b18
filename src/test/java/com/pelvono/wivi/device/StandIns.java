package com.pelvono.wivi.device;

import android.app.Application;

import com.pelvono.libicsneo;
import com.pelvono.plasma.PlasmaManager;
import com.pelvono.plasma.PlasmaService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** The platform's and the logger's part in device tests: plasma service, card image, device state. */
public final class StandIns {
	static {
		// Each test JVM starts the device stand-in without the state file an earlier test class left.
		new File(System.getenv("ICSNEO_STATE")).delete();
	}

	private StandIns() {}

	/** Registers the project's PlasmaService as the "plasma" system service, as the platform does. */
	public static void registerPlasma() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowContextImpl context = Shadow.extract(app.getBaseContext());
		context.setSystemService("plasma", new PlasmaManager(new PlasmaService(app)));
	}

	/** Makes the card image ($MMIO_SD_IMAGE) a 1 MiB card holding data at the given byte offset, and reopens it. */
	public static void card(long offset, byte[] data) throws IOException {
		try (RandomAccessFile card = new RandomAccessFile(System.getenv("MMIO_SD_IMAGE"), "rw")) {
			card.setLength(0);
			card.setLength(1 << 20);
			card.seek(offset);
			card.write(data);
		}
		SdCardReader.getInstance().reopen();
	}

	/** Rewrites the device state file ($ICSNEO_STATE) so that each of these lines is applied. */
	public static void deviceState(String... lines) throws IOException {
		// The stand-in applies only lines it did not see at its last read: let it read an empty file first.
		try (FileWriter state = new FileWriter(System.getenv("ICSNEO_STATE"))) {
			state.write("#\n");
		}
		libicsneo.GetLastAPIError(0);
		try (FileWriter state = new FileWriter(System.getenv("ICSNEO_STATE"))) {
			for (String line : lines) state.write(line + "\n");
		}
	}
}

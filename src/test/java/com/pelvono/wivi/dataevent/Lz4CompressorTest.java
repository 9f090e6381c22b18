package com.pelvono.wivi.dataevent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.pelvono.wivi.device.SdCardInputStream;
import com.pelvono.wivi.device.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Lz4CompressorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void segmentDecompressesToCardRecords() throws Exception {
		// 3000 records of 32 bytes, more than one 64 KiB read of the compressor
		byte[] records = new byte[3000 * 32];
		for (int i = 0; i < records.length; i++) records[i] = (byte) (i % 32 == 0 ? 0xAA : i / 32 + i % 7);
		StandIns.registerPlasma();
		StandIns.card(65536, records);
		File output = new File(folder.getRoot(), "segment.lz4");

		Lz4Compressor compressor = new Lz4Compressor(new SdCardInputStream(65536), 3000, 0, -1, folder.getRoot());
		assertTrue(compressor.compress(output, 3000));

		Process lz4 = new ProcessBuilder("lz4", "-d", "-c", output.getPath()).start();
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		try (InputStream in = lz4.getInputStream()) {
			in.transferTo(decompressed);
		}
		assertTrue(lz4.waitFor() == 0);
		assertArrayEquals(records, decompressed.toByteArray());
	}
}

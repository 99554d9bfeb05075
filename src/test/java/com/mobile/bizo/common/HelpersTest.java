/*
 * Robolectric tests for BitmapHelper, HashHelper, FileLogObserver and LoggerSP, using images built
 * in memory. Native graphics mode is used where real decoding must happen. A counter on the input
 * streams checks that loading closes every stream it opens.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.FileObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/** A PNG, left half red, right half blue. */
	private static byte[] png(int width, int height) {
		// Filled blue, then the left width/2 columns are painted red; for an odd width the middle
		// column stays blue.
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		for (int x = 0; x < width / 2; x++) {
			for (int y = 0; y < height; y++) {
				image.setPixel(x, y, Color.RED);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Bitmap mutable(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** A 32-bit BMP, a format with no region decoder, left half red, right half blue. */
	private static byte[] bmp(int width, int height) {
		// 54 bytes is the 14-byte file header plus the 40-byte info header, followed by 4 bytes
		// per pixel.
		ByteBuffer b = ByteBuffer.allocate(54 + width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
		// Fields in order: file size, reserved, pixel offset 54, header size 40, width, and a
		// positive height, so rows run bottom-up. Then come 1 plane, 32 bits, no compression, the
		// image size, and zeros for the resolution and palette counts.
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54).putInt(40).putInt(width).putInt(height)
				.putShort((short) 1).putShort((short) 32).putInt(0).putInt(width * height * 4).putLong(0).putLong(0);
		for (int i = 0; i < width * height; i++) {
			// Little-endian ARGB ints land as blue, green, red, alpha bytes, the 32-bit BMP order;
			// for example RED, 0xFFFF0000, becomes 00 00 FF FF.
			b.putInt(i % width < width / 2 ? Color.RED : Color.BLUE);
		}
		return b.array();
	}

	/**
	 * Streams opened minus streams closed; 0 at the end of a test means no stream was left open.
	 */
	private int open;

	/** Loads from streams that count themselves open until closed. */
	private void load(byte[] data, Bitmap bitmap, Bitmap tempBm) throws IOException {
		// The supplier may be called more than once, and each call counts a new stream.
		BitmapHelper.loadBitmap(() -> {
			open++;
			return new ByteArrayInputStream(data) {
				@Override public void close() { open--; }
			};
		}, bitmap, tempBm);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loadBitmapDecodesWholeOrByRegionsIntoTheBitmap() throws Exception {
		Bitmap bitmap = mutable(50, 50);
		load(png(20, 10), bitmap, mutable(30, 30));
		// A 20×10 image fits within the 50×50 bitmap, so it is loaded at full size and the bitmap
		// takes on its dimensions.
		assertEquals(20, bitmap.getWidth());
		assertEquals(10, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(2, 5));
		assertEquals(Color.BLUE, bitmap.getPixel(17, 5));

		bitmap = mutable(50, 50);
		load(png(200, 100), bitmap, mutable(30, 30));
		// A 200×100 image comes out 70×35: 2450 pixels, within the bitmap's 2500, at the same 2:1
		// ratio, with the left half still red and the right half blue.
		assertEquals(70, bitmap.getWidth());
		assertEquals(35, bitmap.getHeight());
		assertEquals(Color.RED, bitmap.getPixel(5, 30));
		assertEquals(Color.BLUE, bitmap.getPixel(65, 30));

		bitmap = mutable(50, 50);
		// BMP has no region decoder, so this case runs the other decoding path.
		load(bmp(200, 100), bitmap, mutable(30, 30));
		assertEquals(Color.RED, bitmap.getPixel(5, 20));
		assertEquals(Color.BLUE, bitmap.getPixel(45, 20));
		assertEquals("every stream closed", 0, open);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loadBitmapRefusesImmutableBitmapsAndDataThatIsNoImage() throws Exception {
		try {
			// An immutable copy as the target is refused with IllegalArgumentException.
			load(png(4, 4), mutable(4, 4).copy(Bitmap.Config.ARGB_8888, false), mutable(4, 4));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Bytes that do not decode to an image give an IOException.
			load("no image".getBytes(), mutable(4, 4), mutable(4, 4));
			fail();
		} catch (IOException expected) {
		}
		assertEquals("every stream closed", 0, open);
	}

	@Test
	public void sampleSizesKeepPixelsUnderMaxOrOverMin() {
		// 5000×3000 is 15,000,000 pixels. For at most 3,000,000: sample size 2 leaves 3,750,000,
		// still too many, while 4 leaves 937,500. For at least 3,000,000: 2 leaves 3,750,000,
		// while 4 would fall below. A small image keeps sample size 1 either way.
		assertEquals(4, BitmapHelper.getMaxSizeSampleSize(5000, 3000, 3000000));
		assertEquals(2, BitmapHelper.getMinSizeSampleSize(5000, 3000, 3000000));
		assertEquals(1, BitmapHelper.getMaxSizeSampleSize(100, 100, 3000000));
		assertEquals(1, BitmapHelper.getMinSizeSampleSize(100, 100, 3000000));
	}

	@Test
	public void hashesKeepLeadingZeros() throws Exception {
		// Digests are lowercase hex. Inputs whose digest begins with zero bytes must still give
		// the full 32 digits, and the file overload hashes the file's content.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashHelper.calculateMD5("abc"));
		assertEquals("0000000018e6137ac2caab16074784a6", HashHelper.calculateMD5("jk8ssl"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashHelper.calculateSHA256("abc"));
		File file = File.createTempFile("hash", ".txt");
		Files.write(file.toPath(), "363".getBytes());
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", HashHelper.calculateMD5(file));
	}

	@Test
	public void fileLogObserverHandsEventsToEveryCallback() {
		String[] heard = new String[1];
		LoggerSP logger = new LoggerSP(RuntimeEnvironment.getApplication(), "fileLog");
		// The lambda records the event name it is given. The two extra callbacks log under the tag
		// Files and append lines prefixed with Net.
		FileLogObserver observer = new FileLogObserver("/data/watched", (event, name, path, filePath) -> heard[0] = name,
				new FileLogObserver.LogEventCallback("Files"), new FileLogObserver.LoggerSPEventCallback(logger, "Net"));
		observer.onEvent(FileObserver.CREATE, "a.txt");
		assertEquals("CREATE", heard[0]);
		// CREATE is 256 and MODIFY is 2. Their combined mask, 258, matches no single name, so it
		// is reported as UNKNOWN_258.
		observer.onEvent(FileObserver.CREATE | FileObserver.MODIFY, "a.txt");
		assertEquals("UNKNOWN_258", heard[0]);

		assertTrue(ShadowLog.getLogsForTag("Files").get(0).msg.equals("/data/watched : CREATE : a.txt"));
		// LoggerSP appended both events, each ending in a newline.
		assertEquals("Net /data/watched : CREATE : a.txt\nNet /data/watched : UNKNOWN_258 : a.txt\n",
				RuntimeEnvironment.getApplication().getSharedPreferences("fileLog", 0).getString(LoggerSP.LOG_KEY, null));
	}
}

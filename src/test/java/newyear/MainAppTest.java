/*
 * Starts MainApp in MicroEmulator's headless mode, waits for its first screen, and checks that
 * screen by painting the canvas into an off-screen image and reading pixels back. Each test must
 * call start first, because start sets the app field, and display() reaches the running MIDlet
 * through MIDletBridge. The animation test matches screen pixels against the coordinate-coded
 * sheet to follow the frame timing. The alert test runs itself again in a separate class loader so
 * that broken images take the place of the good ones.
 */
package newyear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs MainApp in MicroEmulator's headless emulator. The test images under src/test/resources come before the blank
 * placeholders: anyka.png is one red pixel, logo.png one blue pixel, and each pixel of picture.png holds its own
 * coordinates, as in {@link #sheet(int, int)}.
 */
public class MainAppTest {

	/**
	 * Milliseconds per animation tick, used for the timeouts and for rounding the cycle length to
	 * whole ticks.
	 */
	private static final int TICK = 800;

	private MainApp app;

	@After
	public void endMidlet() {
		// A context is present only while the MIDlet still runs, so a test that already exited or
		// never started is left alone.
		if (app != null && MIDletBridge.getMIDletContext(app) != null) {
			app.notifyDestroyed();
		}
	}

	@Test
	public void startShowsTheCreditsWithTheExitCommand() throws Exception {
		Displayable canvas = start();
		Image screen = paint(canvas);

		assertTrue(canvas instanceof MainApp.AniCanvas);
		assertEquals("退出", exitCommand().getLabel());
		assertEquals(0xFF0000, pixel(screen, 110, 36));
		assertEquals(0x0000FF, pixel(screen, 110, 106));
		// Text glyphs can't be matched exactly, so any non-white pixel in the label's band counts.
		assertTrue("the 技术提供： label is drawn", drawsIn(screen, 0, 10, 110, 26));
	}

	@Test
	public void animationCutsEachPartFromTheSheetAndLoops() throws Exception {
		Displayable canvas = start();
		// The animation is centred in a 240x200 area, with room left below it for one line of the
		// default font; on a 240x320 canvas with a 16-pixel font, baseY = (320 - 200 - 16) >> 1 =
		// 52.
		int baseX = (canvas.getWidth() - 240) >> 1;
		int baseY = (canvas.getHeight() - 200 - Font.getDefaultFont().getHeight()) >> 1;
		int[] frame0 = {0, 0, 66, 53, 240, 200};
		int[][] frame1 = {{0, 67, 0, 255, 102, 104}, {100, 66, 6, 28, 57, 105}, {153, 66, 527, 131, 87, 105},
				{95, 146, 87, 3, 8, 8}};

		// Frame 0 gets up to 2 s to appear. Frame 1 must then follow within one tick plus slack.
		long firstShown = waitForPart(canvas, baseX, baseY, frame0, 2000);
		waitForPart(canvas, baseX, baseY, frame1[0], TICK + 400);
		Image screen = paint(canvas);
		for (int[] part : frame1) {
			assertTrue(shows(screen, baseX, baseY, part));
		}
		long shownAgain = waitForPart(canvas, baseX, baseY, frame0, 13 * TICK);
		// Rounding absorbs polling delay: 9650 ms / 800 = 12.06, which rounds to 12.
		long ticks = Math.round((shownAgain - firstShown) / (double) TICK);
		assertEquals("ticks per cycle: 7 frames and 5 idle ticks", 12, ticks);
	}

	@Test
	public void exitCommandEndsTheMidlet() throws Exception {
		Displayable canvas = start();
		// Sends the command the way the soft key would deliver it.
		display().commandAction(exitCommand(), canvas);

		assertNull(MIDletBridge.getMIDletContext(app));
	}

	/**
	 * anyka.png and picture.png under src/test/broken can't be decoded, which the emulator reports with no message:
	 * those failures show no alert, and the first alert is the one for drawing from the sheet that never loaded. The
	 * emulator is loaded again in a class loader that finds those images first.
	 */
	@Test
	public void anImageThatCantBeDrawnShowsTheErrorAlert() throws Throwable {
		List<URL> path = new ArrayList<URL>();
		path.add(new File("src/test/broken").toURI().toURL());
		// The class path comes after the broken directory, so its images are found first.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			path.add(new File(entry).toURI().toURL());
		}
		// The platform loader as parent makes the emulator, MainApp and this class load afresh,
		// with their own static state.
		ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		try {
			loader.loadClass(getClass().getName()).getMethod("checkErrorAlert").invoke(null);
		} catch (InvocationTargetException e) {
			// Reports the reflected assertion failure as this test's own.
			throw e.getCause();
		}
	}

	public static void checkErrorAlert() throws Exception {
		MainAppTest test = new MainAppTest();
		Displayable canvas = test.start();
		Displayable shown = canvas;
		for (long end = System.currentTimeMillis() + 3000; shown == canvas && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shown = display().getCurrent();
		}
		// JUnit runs no @After for this instance, so the MIDlet is ended here, before any
		// assertion can fail.
		test.endMidlet();

		Alert alert = (Alert) shown;
		assertEquals("message", alert.getTitle());
		assertTrue(alert.getString(), alert.getString().startsWith("error while drawimge or drawstring. "));
		assertEquals(Alert.FOREVER, alert.getTimeout());
	}

	private Displayable start() throws InterruptedException {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "newyear.MainApp"});
		// Polls every 20 ms, about 5 s in all.
		for (int i = 0; i < 250; i++) {
			app = (MainApp) MIDletBridge.getCurrentMIDlet();
			if (app != null && display().getCurrent() != null) {
				return display().getCurrent();
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet put nothing on screen");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The command that the emulator offers on its soft key, as the emulator reads it from the current screen. */
	private static Command exitCommand() {
		Vector<?> commands = display().getCurrentUI().getCommandsUI();
		// Exactly one command is expected, so an added command fails here.
		assertEquals(1, commands.size());
		return ((CommandUI) commands.get(0)).getCommand();
	}

	private static Image paint(Displayable canvas) {
		// Calls paint directly on a new mutable image, which starts white, without waiting for the
		// emulator's repaint.
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		((MainApp.AniCanvas) canvas).paint(screen.getGraphics());
		return screen;
	}

	private static int pixel(Image screen, int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops alpha so that only plain RGB is compared.
		return rgb[0] & 0xFFFFFF;
	}

	private static boolean drawsIn(Image screen, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (pixel(screen, x, y) != 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	/** The colour of the test sheet at (x, y). */
	private static int sheet(int x, int y) {
		// For example, sheet(300, 10) = 0x2C << 16 | 0x0A << 8 | 1 << 4 | 0 = 0x2C0A10.
		return (x & 0xFF) << 16 | (y & 0xFF) << 8 | (x >> 8) << 4 | y >> 8;
	}

	/** Whether the middle of a part {offsetX, offsetY, srcX, srcY, width, height} shows its pixel of the sheet. */
	private static boolean shows(Image screen, int baseX, int baseY, int[] part) {
		// Samples the part's centre: for {95, 146, 87, 3, 8, 8}, the screen point (baseX + 99,
		// baseY + 150) must equal sheet(91, 7).
		int dx = part[4] / 2, dy = part[5] / 2;
		return pixel(screen, baseX + part[0] + dx, baseY + part[1] + dy) == sheet(part[2] + dx, part[3] + dy);
	}

	/** Paints the canvas until the part is shown; returns the time it was first seen. */
	private static long waitForPart(Displayable canvas, int baseX, int baseY, int[] part, long timeout)
			throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(10)) {
			if (shows(paint(canvas), baseX, baseY, part)) {
				// The time can lag the real change by one poll plus one paint.
				return System.currentTimeMillis();
			}
		}
		throw new AssertionError("part " + part[2] + "," + part[3] + " never shown");
	}
}

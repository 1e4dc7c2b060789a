/*
 * Tests a Countdown applet hosted in a Frame, with a stub that serves name/value parameters. They
 * check the text that paint() draws, the pixels that update() produces, the width requested
 * through appletResize, and how the update thread behaves across stop() and start(). show() first
 * tears down any earlier applet, so one test may call it several times. After each test, close()
 * fails it if any thread died of an exception.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives Countdown as its host does: a stub hands in the parameters, the applet is shown in a
// Frame, then init() and start(); stop() at the end. Needs a display (xvfb-run).
public class CountdownTest {

	/**
	 * Volatile because the default uncaught-exception handler writes it on other threads, while
	 * close() reads it on the test thread.
	 */
	private static volatile Throwable failure;
	private Frame frame;
	private Countdown applet;
	private Thread thread;
	private int askedWidth;
	private String shownText;
	private Font shownFont;

	@Before
	public void catchPaintErrors()
	{
		failure = null;
		// A ThreadDeath keeps the previously recorded value, so a thread ending that way never
		// counts as a paint error.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure = e instanceof ThreadDeath ? failure : e);
	}

	@After
	public void close()
	{
		if (applet != null) {
			applet.stop();
			frame.dispose();
		}
		assertNull("exception while painting", failure);
	}

	private void show(String... params) throws Exception
	{
		// Stops and disposes the previous applet when a test calls show() again, and checks for
		// errors up to that point.
		close();
		Map<String, String> map = new HashMap<>();
		// Parameters alternate name and value. A null value, as in the missing-TargetDate case,
		// makes getParameter return null just as an absent key would.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		applet = new Countdown();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return map.get(name); }
			public AppletContext getAppletContext() { return null; }
			// Only the width is kept, so the error test can check that the applet asked to grow
			// wide enough for its message.
			public void appletResize(int width, int height) { askedWidth = width; }
		});
		frame = new Frame();
		// A null layout leaves the applet at the fixed 300x60 bounds inside the larger frame.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, 300, 60);
		frame.setSize(500, 200);
		frame.setVisible(true);
		EventQueue.invokeAndWait(applet::init);
		// The update thread is captured right after start() so tests can join it later.
		EventQueue.invokeAndWait(() -> { applet.start(); thread = applet.m_Countdown; });
		// Gives the update thread time to tick at least once before anything is asserted.
		Thread.sleep(200);
	}

	// TargetDate as the host gets it, the given number of seconds from now, rounded up to the second
	private static String at(long seconds)
	{
		return new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000 + 999));
	}

	// The text that paint() draws, as the host's repaint would
	private String shown() throws Exception
	{
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		EventQueue.invokeAndWait(() -> applet.paint(new DebugGraphics(g) {
			public void drawString(String s, int x, int y) { shownText = s; shownFont = getFont(); }
		}));
		return shownText;
	}

	// What update() puts on screen
	private BufferedImage drawn() throws Exception
	{
		BufferedImage img = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> applet.update(img.getGraphics()));
		return img;
	}

	private static boolean hasColor(BufferedImage img, int fromY, int rgb)
	{
		for (int y = fromY; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
		return false;
	}

	@Test
	public void countsDownInTheDefaultFormat() throws Exception
	{
		show("TargetDate", at(90061));
		String text = shown();
		// 90061 seconds is 86400 + 3600 + 60 + 1, that is 1 day, 1 hour, 1 minute and 1 second.
		// The regex allows one tick to have passed.
		assertTrue(text, text.matches("1d 01:01:0[01]"));
	}

	@Test
	public void countsUpSinceTheTargetAndStaysAtZeroBeforeIt() throws Exception
	{
		// The target lies 1h 1m 1s in the past, so the elapsed time shows. The second show() puts
		// the target in the future, where the count stays at zero.
		show("TargetDate", at(-3661), "CountUp", "true");
		String text = shown();
		assertTrue(text, text.matches("0d 01:01:0[01]"));
		show("TargetDate", at(3600), "CountUp", "true");
		assertEquals("0d 00:00:00", shown());
	}

	@Test
	public void formatStringWithoutLeadingZeros() throws Exception
	{
		show("TargetDate", at(3723), "FormatString", "&h h &m m &s s", "LeadingZero", "false");
		String text = shown();
		// 3723 seconds is 1h 2m 3s, printed without padding. The seconds read 3, or 2 after one
		// tick.
		assertTrue(text, text.matches("1 h 2 m [23] s"));
	}

	@Test
	public void fontAndColorsByNameAndHex() throws Exception
	{
		show("TargetDate", at(100), "Font", "Monospaced", "FontStyle", "BoldItalic", "FontSize", "20",
			"Color", "red", "BgColor", "FFFF00");
		shown();
		assertEquals(new Font("Monospaced", Font.BOLD + Font.ITALIC, 20), shownFont);
		BufferedImage img = drawn();
		// The corner pixel holds the yellow background, and somewhere a red pixel comes from the
		// text.
		assertEquals(0xFFFF00, img.getRGB(0, 0) & 0xFFFFFF);
		assertTrue(hasColor(img, 0, 0xFF0000));
	}

	@Test
	public void errorTextFitsAndEndsTheUpdateThread() throws Exception
	{
		String[][] cases = { { "Mandatory parameter TargetDate missing!" },
			{ "Error parsing TargetDate parameter!", "TargetDate", "not a date" } };
		for (String[] c : cases) {
			// In the first case c has length 1, so TargetDate maps to null.
			show("FontSize", "20", "FontStyle", "Bold", "TargetDate", c.length > 1 ? c[2] : null);
			thread.join(2000);
			assertFalse(thread.isAlive());
			assertEquals(c[0], shown());
			// The requested width must cover the message plus at least 10 pixels.
			assertTrue(askedWidth >= 10 + applet.getFontMetrics(shownFont).stringWidth(c[0]));
		}
	}

	@Test
	public void stopHoldsTheCountAndStartSetsItGoingAgain() throws Exception
	{
		show("TargetDate", at(100));
		applet.stop();
		String held = shown();
		// 1.5 seconds is longer than one tick, so an unchanged text shows the count was held.
		Thread.sleep(1500);
		assertEquals(held, shown());
		applet.start();
		Thread.sleep(300);
		assertNotEquals(held, shown());
	}

	@Test
	public void redrawsAtTheNewSizeAfterAResize() throws Exception
	{
		show("TargetDate", at(100), "FontSize", "20", "Color", "red");
		// Drawn once at the old size first, so the next drawing must adapt to the new 400x120
		// bounds. A red pixel at y ≥ 60 lies outside the old height.
		drawn();
		applet.setSize(400, 120);
		assertTrue(hasColor(drawn(), 60, 0xFF0000));
	}

	@Test
	public void helpersLeaveOutOfRangeWidthsAndUnmatchedTextAlone()
	{
		Countdown c = new Countdown();
		// Widths 1 and 11 leave the number unpadded, while width 10 pads it to ten digits.
		// replaceString leaves text without the token unchanged.
		assertEquals("7", c.longToString(7, 1));
		assertEquals("7", c.longToString(7, 11));
		assertEquals("0000000007", c.longToString(7, 10));
		assertEquals("&h:&m", c.replaceString("&h:&m", "&d", "1"));
	}
}

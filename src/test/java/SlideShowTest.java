/*
 * Builds a small phone file system in a temporary home directory and boots the SlideShow MIDlet in
 * headless MicroEmulator. The ordered tests then drive it through button and soft-key presses and
 * check screens, list titles and pixels of the emulated display. The tests share the static midlet
 * and the emulator's screen state, so each test except h_exit ends back on the main list (pList)
 * for the next test to start from. The wait helpers poll up to 100 times at 100 ms, so a screen or
 * pixel gets at most about ten seconds to appear before the assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SESoftButton;

/**
 * Drives the MIDlet in headless MicroEmulator as a user would: keys on the phone's buttons, and the
 * pixels that the phone shows. The tests run in name order, as one session on the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlideShowTest {
	/**
	 * The colours are 24-bit RGB with no alpha, because pixel() masks alpha off before comparing;
	 * a value of 0 is black.
	 */
	private static final int WHITE = 0xffffff, GREEN = 0x00ff00, BLUE = 0x0000ff, GREY = 0x808080;
	private static SlideShow midlet;

	@BeforeClass
	public static void startPhone() throws Exception {
		// user.home must be set before Headless.main so that the emulator's file system lives
		// under this directory, where c and e appear as the roots "c/" and "e/".
		File home = Files.createTempDirectory("slideshow").toFile();
		System.setProperty("user.home", home.getPath());
		File fs = new File(home, ".microemulator/filesystem");
		File pics = new File(fs, "c/pics");
		// Creating sub also creates pics; e is left empty.
		new File(pics, "sub").mkdirs();
		new File(fs, "e").mkdirs();
		// a.png is larger than the 176x220 screen and b.png is smaller; c.txt is in the folder so
		// the browser has a non-image entry to list.
		image(new File(pics, "a.png"), 300, 350, GREEN);
		image(new File(pics, "b.png"), 40, 30, BLUE);
		FileWriter text = new FileWriter(new File(pics, "c.txt"));
		text.write("no image");
		text.close();
		// The system class loader lets the next line cast the running MIDlet to SlideShow and read
		// its fields mc, pList, display and bEnd directly.
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
				"SlideShow", "--propertiesjad", "src/main/jad/MANIFEST.MF"});
		midlet = (SlideShow) MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void a_start() throws Exception {
		waitFor(midlet.mc);
		long splash = System.currentTimeMillis();
		Thread.sleep(300);
		// During the splash, the canvas shows grey at the screen centre and black at the corner.
		assertEquals(GREY, pixel(88, 110));
		assertEquals(0, pixel(0, 0));
		waitFor(midlet.pList);
		// The splash must last more than 1.5 s before the main list replaces it.
		assertTrue(System.currentTimeMillis() - splash > 1500);
		assertEquals(Arrays.asList("Slide Show", "Instruction", "About"), strings(midlet.pList));
	}

	@Test
	public void b_instructionAndAbout() throws Exception {
		String instruction = text(choose("Instruction"));
		assertTrue(instruction.endsWith("Demo version will show string on the image."));
		command("Back");
		waitFor(midlet.pList);
		String about = text(choose("About"));
		assertTrue(about.contains("Version 1.0"));
		assertTrue(about.contains("Demo version"));
		command("Back");
		waitFor(midlet.pList);
	}

	@Test
	public void c_browse() throws Exception {
		Form interval = (Form) choose("Slide Show");
		// Item 0 holds the interval and item 2 holds the display option.
		assertEquals("0", ((TextField) interval.get(0)).getString());
		ChoiceGroup option = (ChoiceGroup) interval.get(2);
		assertEquals("Shrink to fit screen", option.getString(option.getSelectedIndex()));
		command("OK");
		// The phone lists entries in the order that its file system gives.
		java.util.List<String> roots = strings(waitForList("/"));
		// The sort makes the check independent of the order that the file system reports.
		roots.sort(null);
		assertEquals(Arrays.asList("c/", "e/"), roots);
		choose("c/");
		assertEquals(Arrays.asList("..", "pics/"), strings(waitForList("c/")));
		choose("pics/");
		java.util.List<String> names = strings(waitForList("c/pics/"));
		// ".." is expected first, ahead of the file-system order.
		assertEquals("..", names.remove(0));
		names.sort(null);
		assertEquals(Arrays.asList("a.png", "b.png", "c.txt", "sub/"), names);
		choose("..");
		waitForList("c/");
		choose("..");
		waitForList("/");
		command("Back");
		waitFor(midlet.pList);
	}

	@Test
	public void d_timedShow() throws Exception {
		// No show has been chosen yet, so the browser opens at "/" and startShow has to walk down
		// to c/pics/.
		java.util.List<Integer> colours = startShow("1", 1, "/");
		java.util.List<Integer> shown = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 10000;
		// Only changes at (80,100) are recorded, so the list holds each colour in the order it
		// appeared. Sampling stops as soon as the MIDlet sets bEnd, or after 10 s.
		while (!midlet.bEnd && System.currentTimeMillis() < end) {
			int now = pixel(80, 100);
			if (shown.isEmpty() || shown.get(shown.size() - 1) != now) shown.add(now);
			Thread.sleep(20);
		}
		Thread.sleep(300);
		// The canvas is expected to be white before the first image; after the end, the 300 ms
		// pause lets the screen go white again.
		colours.add(0, WHITE);
		assertEquals(colours, shown);
		assertEquals(WHITE, pixel(80, 100));
		press("1");
		waitFor(midlet.pList);
	}

	@Test
	public void e_keyDrivenShow() throws Exception {
		// Both "0" and an empty interval are expected to give a show that advances only on key 1.
		for (String interval : new String[] {"0", ""}) {
			for (int colour : startShow(interval, 1, "c/pics/")) {
				waitForPixel(colour);
				// Each image must stay up for 1.5 s with no key pressed.
				Thread.sleep(1500);
				assertEquals(colour, pixel(80, 100));
				press("1");
			}
			// After the last image, key 1 leaves a white screen, and a second press returns to the
			// list.
			waitForPixel(WHITE);
			press("1");
			waitFor(midlet.pList);
		}
	}

	@Test
	public void f_cancel() throws Exception {
		java.util.List<Integer> colours = startShow("2", 1, "c/pics/");
		waitForPixel(colours.get(0));
		press("SELECT");
		waitFor(midlet.pList);
		// The cancelled show must not end the next one, where keys other than cancel do nothing.
		startShow("2", 1, "c/pics/");
		waitForPixel(colours.get(0));
		// After 2.2 s the 2 s interval has passed, so the show moves on by itself while key 1 is
		// pressed.
		Thread.sleep(2200);
		press("1");
		Thread.sleep(300);
		assertEquals(midlet.mc, current());
		press("SELECT");
		waitFor(midlet.pList);
		// On the last image the show holds it, and a cancel must end that too.
		startShow("0", 1, "c/pics/");
		waitForPixel(colours.get(0));
		press("1");
		waitForPixel(colours.get(1));
		Thread.sleep(1500);
		press("SELECT");
		waitFor(midlet.pList);
	}

	@Test
	public void g_fitOrOriginalSize() throws Exception {
		// 300x350 overflows the 176x220 screen more in height, but more in proportion in width.
		showGreen(1);
		assertEquals(GREEN, pixel(0, 8));
		assertEquals(GREEN, pixel(175, 212));
		assertEquals(WHITE, pixel(0, 7));
		assertEquals(WHITE, pixel(175, 213));
		int demoText = 0;
		for (int y = 0; y < 220; y++)
			for (int x = 0; x < 176; x++)
				if (pixel(x, y) == 0xff0000) demoText++;
		assertTrue(demoText > 50);
		press("SELECT");
		waitFor(midlet.pList);
		// Option 0 is expected to let the green image cover the screen from corner to corner.
		showGreen(0);
		assertEquals(GREEN, pixel(0, 0));
		assertEquals(GREEN, pixel(175, 219));
		press("SELECT");
		waitFor(midlet.pList);
	}

	@Test
	public void h_exit() throws Exception {
		command("Exit");
		// The test polls for up to 5 s until MicroEmulator no longer reports this MIDlet as
		// current.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(100);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a show of the test folder; returns the colours of its images in the order it lists them. */
	private static java.util.List<Integer> startShow(String interval, int option, String folder) throws Exception {
		Form form = (Form) choose("Slide Show");
		((TextField) form.get(0)).setString(interval);
		((ChoiceGroup) form.get(2)).setSelectedIndex(option, true);
		command("OK");
		// The browser opens where the last show was chosen.
		if (waitForList(folder).getTitle().equals("/")) {
			choose("c/");
			waitForList("c/");
			choose("pics/");
			waitForList("c/pics/");
		}
		java.util.List<Integer> colours = new ArrayList<Integer>();
		for (String name : strings((List) current()))
			if (name.endsWith(".png")) colours.add(name.equals("a.png") ? GREEN : BLUE);
		// Choosing a.png starts the show; callers expect it to begin at colours.get(0), which may
		// be the blue image.
		choose("a.png");
		waitFor(midlet.mc);
		return colours;
	}

	/** Starts a key-driven show with the display option and keys on to the 300x350 green image. */
	private static void showGreen(int option) throws Exception {
		java.util.List<Integer> colours = startShow("0", option, "c/pics/");
		waitForPixel(colours.get(0));
		// When b.png is listed first, one press of key 1 moves the show on to the green image.
		if (colours.get(0) != GREEN) press("1");
		waitForPixel(GREEN);
	}

	private static void image(File file, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ImageIO.write(image, "png", file);
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	private static void waitForPixel(int rgb) throws InterruptedException {
		// (80,100) lies inside both images as they are centred. For example, the 40x30 blue image
		// on the 176x220 screen spans about x 68 to 107 and y 95 to 124.
		for (int i = 0; i < 100 && pixel(80, 100) != rgb; i++) Thread.sleep(100);
		assertEquals(rgb, pixel(80, 100));
	}

	private static Displayable current() {
		return midlet.display.getCurrent();
	}

	private static void waitFor(Displayable screen) throws InterruptedException {
		for (int i = 0; i < 100 && current() != screen; i++) Thread.sleep(100);
		assertEquals(screen, current());
	}

	private static List waitForList(String title) throws InterruptedException {
		// A title match alone is not enough, because a Form could carry the same title; the
		// current screen must also be a List.
		for (int i = 0; i < 100 && !(current() instanceof List && title.equals(current().getTitle())); i++) Thread.sleep(100);
		assertEquals(title, current().getTitle());
		return (List) current();
	}

	private static java.util.List<String> strings(List list) {
		java.util.List<String> strings = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) strings.add(list.getString(i));
		return strings;
	}

	private static String text(Displayable form) {
		// The text is assumed to be the form's first item, a StringItem.
		return ((StringItem) ((Form) form).get(0)).getText();
	}

	/** Highlights the entry of the current list and presses select; returns the screen that follows. */
	private static Displayable choose(String entry) throws Exception {
		List list = (List) current();
		// The entry is highlighted by its index in the list's current strings.
		list.setSelectedIndex(strings(list).indexOf(entry), true);
		press("SELECT");
		// The method returns whatever screen is current once the list is left, or the same list
		// after 10 s.
		for (int i = 0; i < 100 && current() == list; i++) Thread.sleep(100);
		return current();
	}

	/** Presses the soft key that shows the command. */
	private static void command(String label) {
		// The soft key is found by the label of the command that it currently shows, so a command
		// only works while its screen is displayed.
		for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
			J2SESoftButton button = (J2SESoftButton) e.nextElement();
			if (button.getCommand() != null && button.getCommand().getLabel().equals(label)) {
				press(button);
				return;
			}
		}
		throw new AssertionError("no soft key shows " + label);
	}

	/**
	 * Names match the emulated device's hardware buttons, such as "SELECT" or "1".
	 */
	private static void press(String name) {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getName().equals(name)) {
				press(button);
				return;
			}
		}
		throw new AssertionError("no button " + name);
	}

	/**
	 * A full press is delivered as a press followed by a release, with no character attached.
	 */
	private static void press(J2SEButton button) {
		Device device = DeviceFactory.getDevice();
		((J2SEInputMethod) device.getInputMethod()).buttonPressed(button, '\0');
		((J2SEInputMethod) device.getInputMethod()).buttonReleased(button, '\0');
	}
}

/*
 * Drives the SecretPass applet through JUnit, inside real AWT frames on the event thread. In
 * startServer each test gets a loopback HTTP server and a picture folder. It then builds applets
 * with start and acts on them with enter or mouse. Three records are checked: the requests the
 * server logged, the documents passed to showDocument, and what the applet shows. The last is read
 * by reflection from its label fields or by painting it into an image. The picturesReleased latch
 * lets a test hold picture downloads back to see the loading state, and stop releases it before
 * disposing the frames and stopping the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs SecretPass as its host does: the applet sits in a shown Frame before init, which is called
 * on the event thread with this test's AppletStub and AppletContext in the host's place. The JDK's
 * server on loopback answers with the code in pages for a path, 404 for others, and serves the files
 * in pictures once picturesReleased is counted down.
 */
public class SecretPassTest {
	
	private HttpServer server;
	/**
	 * Base address with the chosen port and no trailing slash, so paths starting with "/" can be
	 * appended directly.
	 */
	private String http;
	/**
	 * Status code per request path, used only when no picture file matches the path; unlisted
	 * paths get 404.
	 */
	private final Map<String,Integer> pages = new HashMap<String,Integer>();
	/**
	 * Synchronized because the handler adds entries on server threads while assertions read them
	 * on the test thread; each entry is "METHOD path".
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Picture requests block on this until it reaches zero, so a test can look at the applet while
	 * its pictures are still pending.
	 */
	private final CountDownLatch picturesReleased = new CountDownLatch(1);
	private File pictures;
	private final List<Frame> frames = new ArrayList<Frame>();
	// what the applet handed to showDocument, as "url target"
	private final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	
	
	@Before
	public void startServer() throws Exception {
		// A fresh folder per test keeps one test's pictures from being served in another.
		pictures = Files.createTempDirectory("secretpass").toFile();
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path);
			// The request path is resolved under the picture folder, so "/button.png" maps to
			// pictures/button.png; "/" maps to the folder itself, which is not a file.
			File picture = new File(pictures, path);
			if (picture.isFile()) {
				try {
					// An interrupt ends the wait early and the picture is served anyway.
					picturesReleased.await();
				} catch (InterruptedException e) {}
				exchange.sendResponseHeaders(200, picture.length());
				Files.copy(picture.toPath(), exchange.getResponseBody());
			} else {
				// Length -1 sends headers with no body, which suits the HEAD requests the applet
				// makes, e.g. HEAD /secret.html answered 200 when pages holds that path.
				exchange.sendResponseHeaders(pages.getOrDefault(path, 404), -1);
			}
			exchange.close();
		});
		server.start();
		// The real port is known only once the server is bound.
		http = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@After
	public void stop() {
		// Counting down first frees any handler still waiting, since stop(0) does not wait for
		// exchanges to finish.
		picturesReleased.countDown();
		for (Frame frame : frames) frame.dispose();
		server.stop(0);
	}
	
	
	/**
	 * Shows a 300 pixels wide applet in a Frame, then calls init with the parameters given as
	 * name, value pairs; the code base is the document base.
	 */
	private SecretPass start(String documentBase, int height, String... parameters) throws Exception {
		Map<String,String> values = new HashMap<String,String>();
		// Parameters must come in pairs, or the odd last name throws; a later pair with the same
		// name replaces an earlier one.
		for (int i = 0; i < parameters.length; i += 2) values.put(parameters[i], parameters[i + 1]);
		// getImage hands the URL to the toolkit, whose image loading reaches the server as GET
		// requests; any other context method answers null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class}, (proxy, method, arguments) -> {
			if (method.getName().equals("getImage")) return Toolkit.getDefaultToolkit().createImage((URL) arguments[0]);
			if (method.getName().equals("showDocument")) shown.add(arguments[0] + " " + arguments[1]);
			return null;
		});
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class}, (proxy, method, arguments) -> {
			switch (method.getName()) {
				case "getParameter": return values.get(arguments[0]);
				// The code base equals the document base, so relative parameter values resolve
				// against the page's folder.
				case "getDocumentBase": case "getCodeBase": return new URL(documentBase);
				case "getAppletContext": return context;
			}
			return null;
		});
		SecretPass applet = new SecretPass();
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame();
			frames.add(frame);
			// With no layout manager the applet keeps exactly 300 by height pixels; the frame is
			// larger to leave room for its borders.
			frame.setLayout(null);
			frame.add(applet);
			applet.setBounds(0, 0, 300, height);
			frame.setSize(340, height + 60);
			frame.setVisible(true);
			applet.setStub(stub);
			// invokeAndWait returns only after init has finished, so the components init adds
			// exist when start returns, though pictures may still be loading.
			applet.init();
		});
		return applet;
	}
	
	/** Starts a 300 by 90 applet on an HTTP page with the usual labels and the given parameters. */
	private SecretPass start(String... parameters) throws Exception {
		// The defaults come first so that any pair the test passes overrides them in the parameter
		// map.
		return start(http + "/page.html", 90, concat(new String[] {"BackgroundColor", "000080", "ForegroundColor", "FFFF00",
				"LoadingLabel", "Loading", "EnterPassLabel", "Enter", "CorrectPassLabel", "Correct",
				"WrongPassLabel", "Wrong", "NoMoreAttemptsLabel", "No more", "ButtonTag", "Go",
				"TargetFrame", "main", "Extension", ".html"}, parameters));
	}
	
	private static String[] concat(String[] first, String... more) {
		List<String> all = new ArrayList<String>(Arrays.asList(first));
		all.addAll(Arrays.asList(more));
		return all.toArray(new String[0]);
	}
	
	/** The label that paint draws now. */
	private static String label(SecretPass applet) throws Exception {
		// Reads the applet's private fields; renaming either one makes this throw
		// NoSuchFieldException.
		Field state = SecretPass.class.getDeclaredField("labelStringsState");
		Field strings = SecretPass.class.getDeclaredField("labelStrings");
		state.setAccessible(true);
		strings.setAccessible(true);
		return ((String[]) strings.get(applet))[state.getInt(applet)];
	}
	
	/** Paints the component as the host would and returns the picture. */
	private static BufferedImage paint(Component component) throws Exception {
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting runs on the event thread into an opaque RGB image of the component's size.
		EventQueue.invokeAndWait(() -> component.paint(image.getGraphics()));
		return image;
	}
	
	/** Types text into the password field, then acts on the component at index: 0 is Enter. */
	private static void enter(SecretPass applet, String text, int index) throws Exception {
		// The index follows the layout checked below: 0 is the text field, 1 the submit button, 2
		// the register button.
		Component source = applet.getComponent(index);
		EventQueue.invokeAndWait(() -> {
			((TextField) applet.getComponent(0)).setText(text);
			source.dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, text));
		});
	}
	
	private static void mouse(Component button, int... ids) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Every id is dispatched in order within one event-thread task, each at point (5, 5)
			// with button 1.
			for (int id : ids) button.dispatchEvent(new MouseEvent(button, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
	}
	
	private static boolean has(BufferedImage image, int rgb) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// The mask drops the alpha byte so only the colour is compared.
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
			}
		}
		return false;
	}
	
	/** Left, right, top and bottom of the pixels in the first rows that differ from the corner. */
	private static int[] ink(BufferedImage image, int rows) {
		// Starts inverted, so an image with no differing pixel keeps right at -1, left of the left
		// edge.
		int[] box = {image.getWidth(), -1, rows, -1};
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Compares full ARGB values against the corner, which the callers expect to be
				// background; limiting the rows keeps lower components out of the box.
				if (image.getRGB(x, y) != image.getRGB(0, 0)) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.max(box[1], x);
					box[2] = Math.min(box[2], y);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return box;
	}
	
	
	@Test
	public void startLaysOutFieldSubmitAndRegisterButtons() throws Exception {
		SecretPass applet = start();
		Button submit = (Button) applet.getComponent(1);
		Button register = (Button) applet.getComponent(2);
		assertEquals('*', ((TextField) applet.getComponent(0)).getEchoChar());
		assertEquals("Go", submit.getLabel());
		// No parameter sets this label, so it comes from the applet itself.
		assertEquals("RA", register.getLabel());
		// The register button is expected to start exactly where the submit button ends.
		assertEquals(submit.getX() + submit.getWidth(), register.getX());
		assertEquals("Enter", label(applet));
		assertTrue(has(paint(applet), 0xFFFF00));
	}
	
	@Test
	public void rightPasswordOverHttpShowsItsPage() throws Exception {
		pages.put("/secret.html", 200);
		SecretPass applet = start("ConvertPassToCase", "Lower");
		// Lower case turns "SeCrEt" into "secret", so the applet checks the document base folder
		// plus "secret" plus Extension.
		enter(applet, "SeCrEt", 0);
		// The request is already logged when enter returns, so the check is expected to finish
		// within the event handling.
		assertEquals(Arrays.asList("HEAD /secret.html"), requests);
		assertEquals(Arrays.asList(http + "/secret.html main"), shown);
		assertEquals("Correct", label(applet));
		assertEquals("", ((TextField) applet.getComponent(0)).getText());
	}
	
	@Test
	public void wrongPasswordsLeadToWrongPassUrlThenNoMoreAttempts() throws Exception {
		// Upper case maps "nothing" to /NOTHING.html (404) and "error" to /ERROR.html (500), so
		// both count as wrong.
		pages.put("/SECRET.html", 200);
		pages.put("/ERROR.html", 500);
		SecretPass applet = start("MaximumNumberOfAttempts", "2", "WrongPassURL", "locked.html", "ConvertPassToCase", "Upper");
		enter(applet, "nothing", 1);
		assertEquals("Wrong", label(applet));
		assertEquals("", ((TextField) applet.getComponent(0)).getText());
		assertTrue(shown.isEmpty());
		enter(applet, "error", 1);
		// The second failure reaches the limit of two, and the relative WrongPassURL is resolved
		// against the document base and shown in TargetFrame.
		assertEquals(Arrays.asList(http + "/locked.html main"), shown);
		enter(applet, "secret", 1);
		assertEquals("No more", label(applet));
		// "secret" would map to a 200 page, but once attempts run out no request is made at all.
		assertEquals(Arrays.asList("HEAD /NOTHING.html", "HEAD /ERROR.html"), requests);
		assertEquals(1, shown.size());
	}
	
	@Test
	public void attemptCountsAndWrongPassUrlForms() throws Exception {
		// an absolute address is taken as it is, and a count under one allows one attempt
		enter(start("MaximumNumberOfAttempts", "0", "WrongPassURL", http + "/elsewhere.html"), "no", 0);
		// None shows no page; an unparsable count keeps three attempts
		SecretPass none = start("MaximumNumberOfAttempts", "many", "WrongPassURL", "None");
		for (int i = 0; i < 4; i++) enter(none, "no", 0);
		assertEquals(Arrays.asList(http + "/elsewhere.html main"), shown);
		// One request from the first applet plus three from the second; its fourth attempt is
		// refused without a request.
		assertEquals(4, requests.size());
		assertEquals("No more", label(none));
	}
	
	@Test
	public void fileDocumentBaseNeedsFiveReadableBytes() throws Exception {
		File folder = Files.createTempDirectory("secretpass").toFile();
		Files.write(new File(folder, "five.txt").toPath(), "12345".getBytes());
		Files.write(new File(folder, "four.txt").toPath(), "1234".getBytes());
		// folder.toURI() ends with "/" because the folder exists, so "page.html" lands inside it;
		// five attempts keep the two failures from locking.
		SecretPass applet = start(folder.toURI() + "page.html", 90, "BackgroundColor", "000080", "ForegroundColor", "FFFF00", "Extension", ".txt", "MaximumNumberOfAttempts", "5");
		for (String wrong : new String[] {"four", "missing"}) {
			enter(applet, wrong, 0);
			assertTrue(shown.isEmpty());
		}
		enter(applet, "five", 0);
		// The trailing space shows an empty target, since no TargetFrame parameter is given here.
		assertEquals(Arrays.asList(new File(folder, "five.txt").toURI().toURL() + " "), shown);
	}
	
	@Test
	public void registerButtonOpensVendorPage() throws Exception {
		SecretPass applet = start();
		enter(applet, "secret", 2);
		assertEquals(Arrays.asList("http://www.samplevendor.example _blank"), shown);
		// The register button checks no password, so no request is made and the label is
		// unchanged.
		assertTrue(requests.isEmpty());
		assertEquals("Enter", label(applet));
	}
	
	@Test
	public void picturesMakeImageButtonsAndScaledBackground() throws Exception {
		int[] bands = {0x404040, 0x808080, 0xC0C0C0};
		// One band per button state: out, over, down.
		BufferedImage strip = new BufferedImage(1, 3, BufferedImage.TYPE_INT_RGB);
		strip.setRGB(0, 0, 1, 3, bands, 0, 1);
		ImageIO.write(strip, "png", new File(pictures, "button.png"));
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "background.png"));
		SecretPass applet = start("BackgroundPicture", "background.png", "ButtonPicture", "button.png",
				"ButtonTagColorOut", "FF0000", "ButtonTagColorOver", "00FF00", "ButtonTagColorDown", "0000FF",
				"ButtonTagFontStyle", "SansSerif", "ButtonTagFontSize", "14");
		assertEquals("Loading", label(applet));
		picturesReleased.countDown();
		// Polls for up to 100 times 50 ms, about five seconds, while the released pictures load.
		for (int i = 0; i < 100 && label(applet).equals("Loading"); i++) Thread.sleep(50);
		assertEquals("Enter", label(applet));
		// The far corner is black, the 1 by 1 background picture's colour, not the 000080
		// background colour.
		assertEquals(0, paint(applet).getRGB(299, 89) & 0xFFFFFF);
		SPButton submit = (SPButton) applet.getComponent(1);
		SPButton register = (SPButton) applet.getComponent(2);
		// The states build on each other on one button: nothing, then entered, then pressed, which
		// leaves it pressed for the release further down.
		int[][] states = {{}, {MouseEvent.MOUSE_ENTERED}, {MouseEvent.MOUSE_PRESSED}};
		int[] tags = {0xFF0000, 0x00FF00, 0x0000FF};
		for (int state = 0; state < 3; state++) {
			mouse(submit, states[state]);
			BufferedImage image = paint(submit);
			assertEquals(bands[state], image.getRGB(1, 1) & 0xFFFFFF);
			assertTrue("label colour of state " + state, has(image, tags[state]));
		}
		// a press that leaves the button before the release does nothing
		mouse(register, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_EXITED, MouseEvent.MOUSE_RELEASED);
		assertTrue(shown.isEmpty());
		mouse(register, MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED);
		assertEquals(Arrays.asList("http://www.samplevendor.example _blank"), shown);
		// the release after the press above checks the password
		mouse(submit, MouseEvent.MOUSE_RELEASED);
		assertEquals("Wrong", label(applet));
		// The field was never filled, so the empty password plus Extension gives "/.html"; picture
		// GETs come earlier in the list, so only the last entry is checked.
		assertEquals("HEAD /.html", requests.get(requests.size() - 1));
	}
	
	@Test
	public void destroyStopsLoadingThePictures() throws Exception {
		// An empty file counts as a picture, so its request waits on the latch until released.
		new File(pictures, "never.png").createNewFile();
		SecretPass applet = start("BackgroundPicture", "never.png");
		applet.destroy();
		picturesReleased.countDown();
		Thread.sleep(500);
		assertEquals("Loading", label(applet));
	}
	
	@Test
	public void labelColoursAlignmentAndSize() throws Exception {
		String[] look = {"BackgroundColor", "336699", "ForegroundColor", "FFCC00", "LabelFontStyle", "SansSerif", "EnterPassLabel", "HHHH"};
		BufferedImage image = paint(start(concat(look, "LabelFontAlignment", "Left")));
		assertEquals(0x336699, image.getRGB(0, 0) & 0xFFFFFF);
		assertTrue(has(image, 0xFFCC00));
		int[] left = ink(image, 36);
		int[] right = ink(paint(start(concat(look, "LabelFontAlignment", "Right"))), 36);
		int[] center = ink(paint(start(concat(look, "LabelFontAlignment", "Center"))), 36);
		// About ten pixels of margin on the left, and below the rightmost ink near 289 on the
		// right.
		assertTrue(left[0] >= 10 && left[0] < 13);
		assertTrue(right[1] <= 289 && right[1] > 286);
		// Centred text leaves margins on both sides within three pixels of each other.
		assertTrue(Math.abs(center[0] - (299 - center[1])) <= 3);
		// Auto derives the size from the height; a number of points sets it
		int autoHeight = center[3] - center[2];
		// A 150 pixel applet with Auto is expected to draw text more than twice as tall as the
		// default size at 90 pixels; 56 rows scale the scan with the height.
		int[] taller = ink(paint(start(http + "/page.html", 150, concat(look, "LabelFontSize", "Auto"))), 56);
		int[] fixed = ink(paint(start(concat(look, "LabelFontSize", "30"))), 36);
		assertTrue(taller[3] - taller[2] > 2 * autoHeight);
		assertTrue(fixed[3] - fixed[2] > 2 * autoHeight);
	}
	
	@Test
	public void parameterErrorsPaintTheMessageOnWhite() throws Exception {
		String page = http + "/page.html";
		// Each start lacks or breaks one thing: no ForegroundColor, a colour that is not hex, a
		// height of 60, an unknown address scheme, and a non-hex button tag colour.
		SecretPass[] broken = {
			start(page, 90, "BackgroundColor", "000080"),
			start(page, 90, "BackgroundColor", "navy", "ForegroundColor", "FFFF00"),
			start(page, 60, "BackgroundColor", "000080", "ForegroundColor", "FFFF00"),
			start("WrongPassURL", "nowhere:locked.html"),
			start("ButtonPicture", "button.png", "ButtonTagColorOut", "FF0000", "ButtonTagColorOver", "green")
		};
		for (SecretPass applet : broken) {
			assertEquals(0, applet.getComponentCount());
			BufferedImage image = paint(applet);
			assertEquals(0xFFFFFF, image.getRGB(0, 0) & 0xFFFFFF);
			// Black pixels on the white ground show the message text was drawn instead of the
			// usual components.
			assertTrue(has(image, 0x000000));
		}
	}
	
}

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * SecretPass asks for a password and shows the page named by the
 * password plus the extension, relative to the document base, if
 * that page exists. After too many wrong attempts it can show the
 * WrongPassURL page.
 */
public class SecretPass extends Applet implements ActionListener,Runnable {
	
	// is this applet registered?
	private boolean registered = false;
	
	// thread for loading the images
	private Thread loadingThread;
	
	// if errorString is not null an error occurred during init
	private String errorString = null;
	
	// the images
	private Image backgroundImage = null;
	private Image buttonImage = null;
	
	// the colors
	private Color[] colors = new Color[2];
	
	// the constants that indicate the font style, size and alignment
	private String labelFontStyle = "TimesRoman";
	private int labelFontSize = 0;
	private FontMetrics labelFontMetrics;
	private int labelFontAlignment = 1;
	
	// the rest
	private int attemptsTotal = 3;
	private String targetFrame,extension;
	private int convertPassToCase = 0;
	private URL wrongPassURL = null;
	private String[] labelStrings = new String[5];
	
	// for the back buffering
	private Dimension bufferSize = null;
	private Image bufferImage;
	private Graphics bufferGraphics;
	
	// the variables for the "state machine"
	private int attemptsIndex = 0;
	/**
	 * Index into labelStrings: 0 loading, 1 enter password, 2 correct, 3 wrong, 4 no more
	 * attempts.
	 */
	private int labelStringsState = 0;
	
	private TextField passwordTextField;
	private Component submitButton;
	private Component registeredButton = null;
	
	
	/**
	 * init basically loads and checks the applet parameters.
	 */
	public void init() {
		
		System.out.println("\nSecretPass Version 1.3.0");
		System.out.println("************************\n");
		
		// check if it's ours
		String tempRegistered = getDocumentBase().getHost();
		// A null host is treated as empty so equalsIgnoreCase is never called on null.
		if (tempRegistered == null) tempRegistered = "";
		// Only a page on this one fixed host counts as registered; otherwise an extra button is
		// added beside submit.
		registered = tempRegistered.equalsIgnoreCase("www.samplevendor.example");
		System.out.println(" Unregistered applet, written by Jordan from SampleVendor");
		System.out.println(" Get your applets from http://www.samplevendor.example");
		System.out.println(" Removal of add without registration is punishable in a court of law.\n");
		
		String tempString = null;
		
		// get the colors
		try {
			// Colors are hexadecimal RGB. A missing or bad value aborts init and paints the error
			// message instead.
			colors[0] = new Color(Integer.parseInt(getParameter("BackgroundColor"), 16));
			colors[1] = new Color(Integer.parseInt(getParameter("ForegroundColor"), 16));
		} catch (Exception e) {
			setErrorString("The BackgroundColor or ForegroundColor parameter is wrong", e);
			return;
		}
		
		// get the labels
		labelFontStyle = getParameter("LabelFontStyle");
		tempString = getParameter("LabelFontSize");
		// The overridden getParameter returns "" for absent parameters, so these comparisons never
		// see null. An unparsable size keeps 0, meaning auto.
		if (tempString.equals("") || tempString.equalsIgnoreCase("Auto")) {
			labelFontSize = 0;
		} else {
			try {
				labelFontSize = Integer.parseInt(tempString);
				if (labelFontSize <= 0) labelFontSize = 0; 
			} catch (Exception e) {}
		}
		labelStrings[0] = getParameter("LoadingLabel");
		labelStrings[1] = getParameter("EnterPassLabel");
		labelStrings[2] = getParameter("CorrectPassLabel");
		labelStrings[3] = getParameter("WrongPassLabel");
		labelStrings[4] = getParameter("NoMoreAttemptsLabel");
		setBackground(colors[0]);
		
		// get the rest of the parameters
		targetFrame = getParameter("TargetFrame");
		extension = getParameter("Extension");
		tempString = getParameter("MaximumNumberOfAttempts");
		try {
			attemptsTotal = Integer.parseInt(tempString);
			// A non-positive count becomes 1; an unparsable one keeps the default of 3.
			if (attemptsTotal <= 0) attemptsTotal = 1;
		} catch (Exception e) {}
		tempString = getParameter("WrongPassURL");
		if (!tempString.equals("") && !tempString.equalsIgnoreCase("None")) {
			try {
				if (tempString.length() > 7 &&
						tempString.substring(0, 7).equalsIgnoreCase("HTTP://")) {
					wrongPassURL = new URL(tempString);
				} else {
					wrongPassURL = new URL(getDocumentBase(), tempString);
				}
			} catch (MalformedURLException e) {
				setErrorString("The WrongPassURL parameter is not a valid URL", e);
				return;
			}
		}
		
		// more parameters
		tempString = getParameter("LabelFontAlignment");
		// Unrecognised values keep the default of centre (1).
		if (tempString.equalsIgnoreCase("Left")) {
			labelFontAlignment = 0;
		} else if (tempString.equalsIgnoreCase("Center")) {
			labelFontAlignment = 1;
		} else if (tempString.equalsIgnoreCase("Right")) {
			labelFontAlignment = 2;
		}
		tempString = getParameter("ConvertPassToCase");
		// Unrecognised values keep 0, no conversion.
		if (tempString.equalsIgnoreCase("None")) {
			convertPassToCase = 0;
		} else if (tempString.equalsIgnoreCase("Lower")) {
			convertPassToCase = 1;
		} else if (tempString.equalsIgnoreCase("Upper")) {
			convertPassToCase = 2;
		}
		
		// Layout setup
		setLayout(null);
		Dimension dim = getSize();
		// At 70 pixels high each row is (70-40)/3 = 10 pixels; lower heights shrink the rows
		// further, down to zero at 40.
		if (dim.width < 30 || dim.height < 70) {
			setErrorString("The WIDTH and HEIGHT should be at least 30 and 70.");
			return;
		}
		
		// create and configure the passwordTextField
		passwordTextField = new TextField("");
		// The height is split into thirds for the label, the text field and the button. With a 300
		// by 90 applet the field sits at y 36 with height 16, and the button row at y 63.
		passwordTextField.setBounds(10, (dim.height + 20) / 3, dim.width - 20, (dim.height - 40) / 3);
		passwordTextField.setBackground(Color.white);
		passwordTextField.setForeground(Color.black);
		passwordTextField.setEchoChar('*');
		passwordTextField.addActionListener(this);
		add(passwordTextField);
		
		// load the images if any
		String buttonTag;
		tempString = getParameter("BackgroundPicture");
		if (!tempString.equals("") && !tempString.equalsIgnoreCase("None")) {
			backgroundImage = getImage(getCodeBase(), tempString);
		}
		buttonTag = getParameter("ButtonTag");
		tempString = getParameter("ButtonPicture");
		if (!tempString.equals("") && !tempString.equalsIgnoreCase("None")) {
			buttonImage = getImage(getCodeBase(), tempString);
			String buttonTagFontStyle = getParameter("ButtonTagFontStyle");
			String buttonTagFontSize = getParameter("ButtonTagFontSize");
			Color[] buttonColors = new Color[4];
			buttonColors[0] = colors[0];
			try {
				buttonColors[1] = new Color(Integer.parseInt(getParameter("ButtonTagColorOut"), 16));
				buttonColors[2] = new Color(Integer.parseInt(getParameter("ButtonTagColorOver"), 16));
				buttonColors[3] = new Color(Integer.parseInt(getParameter("ButtonTagColorDown"), 16));
			} catch (Exception e) {
				setErrorString("A ButtonTagColor parameter is wrong", e);
				return;
			}
			// place SPButton as submitButton
			submitButton = new SPButton(this, buttonImage, buttonColors,
														 	buttonTagFontStyle, buttonTagFontSize,
														 	0, buttonTag);
			if (!registered) registeredButton = new SPButton(this, buttonImage, buttonColors,
														buttonTagFontStyle, buttonTagFontSize,
														-1, "RA");
		} else {
			// place normal button as submitButton
			Button tempButton = new Button(buttonTag);
			tempButton.addActionListener(this);
			submitButton = tempButton;
			if (!registered) {
				tempButton = new Button("RA");
				tempButton.addActionListener(this);
				registeredButton = tempButton;
			}
		}
		submitButton.setBounds(10, (dim.height + 5) * 2 / 3, dim.width - (registered ? 20 : dim.height / 2), (dim.height - 40) / 3);
		add(submitButton);
		if (!registered) {
			// The extra button takes the last height/2 pixels of the row: at 300 by 90 the submit
			// button spans x 10 to 265 and this one 265 to 290.
			registeredButton.setBounds(10 + dim.width - dim.height / 2, (dim.height + 5) * 2 / 3, dim.height / 2 - 20, (dim.height - 40) / 3);
			add(registeredButton);
		}
		
		if (backgroundImage == null && buttonImage == null) {
			labelStringsState = 1;
		} else {
			// start loadingThread
			loadingThread = new Thread(this);
			loadingThread.start();
		}
		
		// focus on textfield
		passwordTextField.requestFocus();
		
	}
	
	
	/**
	 * run method for the loading thread
	 */
	public void run() {
		MediaTracker mt = new MediaTracker(this);
		if (backgroundImage != null) mt.addImage(backgroundImage, 0);
		if (buttonImage != null) mt.addImage(buttonImage, 1);
		// checkAll(true) starts loading the images and waitForAll then blocks this thread. An
		// interrupt from destroy returns early and leaves the loading label in place.
		mt.checkAll(true);
		try {
			mt.waitForAll();
		} catch (InterruptedException e) {
			return;
		}
		if (buttonImage != null) {
			submitButton.repaint();
			if (!registered) registeredButton.repaint();
		}
		// The enter-password label appears only after the images have arrived, so the loading
		// label stays up until then.
		labelStringsState = 1;
		passwordTextField.requestFocus();
		repaint();
		loadingThread = null;
	}

	
	/**
	 * destroy stops the loading thread
	 */
	public void destroy() {
		if (loadingThread != null) loadingThread.interrupt();
	}
	
	
	/**
	 * actionPerformed is called by the SPButton
	 */
	public void actionPerformed(int actionIndex) {
		// SPButton passes -1 for the extra button and 0 for submit; every other case checks the
		// password.
		if (!registered && actionIndex == -1) {
			linkToRA();
		} else {
			checkSecretURL();
		}
	}
	
	
	/**
	 * actionPerformed is called when a button is pressed or when
	 * Enter is hit while focus is on the textfield
	 */
	public void actionPerformed(ActionEvent e) {
		// Enter in the text field arrives here with the field as source and runs the check.
		if (!registered && e.getSource() == registeredButton) {
			linkToRA();
		} else {
			checkSecretURL();
		}
	}
	
	
	/**
	 * Opens the vendor's site in a new window
	 */
	private void linkToRA() {
		try {
			getAppletContext().showDocument(new URL("http://www.samplevendor.example"), "_blank");
		} catch (MalformedURLException e) {}
	}
	
	
	/**
	 * Pastes passwordTextField.text + extension to the documentBase and
	 * uses a HEAD request, or reads the first bytes for non-HTTP URLs,
	 * to make sure the file really exists.
	 */
	private void checkSecretURL() {
		if (attemptsIndex < attemptsTotal) {
			String secretURLString = passwordTextField.getText();
			// Case conversion runs before the extension is appended, so the extension keeps its
			// own case.
			switch (convertPassToCase) {
				case 1: secretURLString = secretURLString.toLowerCase(); break;
				case 2: secretURLString = secretURLString.toUpperCase(); break;
			}
			secretURLString = secretURLString + extension;
			try {
				URL secretURL = new URL(getDocumentBase(), secretURLString);
				// HEAD asks only for the status line and headers, not the page body.
				HttpURLConnection hc = null;
				int code = HttpURLConnection.HTTP_OK;
				try {
					hc = (HttpURLConnection) secretURL.openConnection();
					hc.setRequestMethod("HEAD");
					code = hc.getResponseCode();
				} catch(ClassCastException cce) {
					// not an HTTP connection
					code = -1;
				}
				// Non-HTTP URLs have no status code, so the file counts as existing only if five
				// bytes can be read. A shorter file is treated as not found, and a failed open
				// throws into the wrong-attempt branch.
				if (code < 0) {
					code = HttpURLConnection.HTTP_OK;
					InputStream secretInput = secretURL.openStream();
					try {
						for (int i = 0; i<5; i++) {
							if (secretInput.read() < 0) {
								code = HttpURLConnection.HTTP_NOT_FOUND;
								break;
							}
						}
					} finally {
						secretInput.close();
					}
				}
				// Only 2xx responses pass. Redirects, error codes and the not-found code set above
				// all throw into the catch below, which counts one wrong attempt; any other
				// exception, such as a malformed URL, counts the same way.
				if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
					throw new Exception();
				}
				labelStringsState = 2;
				getAppletContext().showDocument(secretURL, targetFrame);
				passwordTextField.setText("");
			} catch (Exception e) {
				attemptsIndex ++;
				labelStringsState = 3;
				// The WrongPassURL page is shown only on the failure that uses up the last
				// attempt. Later submissions take the else branch and just show the
				// no-more-attempts label.
				if (attemptsIndex >= attemptsTotal && wrongPassURL != null) {
					getAppletContext().showDocument(wrongPassURL, targetFrame);
				}
				// reset textfield
				passwordTextField.setText("");
				passwordTextField.requestFocus();
			}
		} else {
			labelStringsState = 4;
		}
		repaint();
	}
	
	
	/**
	 * Updates the errorString and repaints the applet
	 */
	public void setErrorString(String error) {
		setErrorString(error, null);
	}
	public void setErrorString(String error, Exception e) {
		errorString = error;
		if (e != null) {
			System.out.println(error + "\n" + e);
		} else {
			System.out.println(error);
		}
		// removeAll drops the text field and buttons so only the message remains.
		removeAll();
		repaint();
	}
	
	
	/**
	 * Makes sure the parameter isn't null
	 */
	public String getParameter(String name) {
		String s = super.getParameter(name);
		if (s != null) return s;
		return "";
	}
	
	
	/**
	 * Creates the buffers for double buffering
	 */
	private void confirmBuffer() {
		Dimension dim = getSize();
		if (bufferSize == null || !bufferSize.equals(dim)) {
			// The buffer is never smaller than the 30 by 70 minimum that init requires.
			if (dim.width < 30) dim.width = 30;
			if (dim.height < 70) dim.height = 70;
			bufferImage = createImage(dim.width, dim.height);
			bufferGraphics = bufferImage.getGraphics();
			Font font = null;
			if (labelFontSize > 0) {
				font = new Font(labelFontStyle, Font.PLAIN, labelFontSize);
			} else {
				// Auto size is one row height minus 6, e.g. (90-40)/3-6 = 10 at height 90.
				font = new Font(labelFontStyle, Font.PLAIN, (dim.height-40)/3-6);
			}
			bufferGraphics.setFont(font);
			labelFontMetrics = bufferGraphics.getFontMetrics();
			bufferSize = new Dimension(dim);
		}
	}

	
	/**
	 * Update method uses paint method for double buffering
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	
	/**
	 * Paints the applet, including one of the labels and the images.
	 */
	public void paint(Graphics g) {
		if (errorString != null) {
			Dimension dim = getSize();
			// draw white background
			g.setColor(Color.white);
			g.fillRect(0, 0, dim.width, dim.height);
			// draw the error string
			g.setColor(Color.black);
			g.setFont(new Font("Arial", Font.PLAIN, 16));
			FontMetrics fontMetrics = g.getFontMetrics();
			g.drawString(errorString, (dim.width - fontMetrics.stringWidth(errorString)) / 2, (dim.height + 16) / 2 - fontMetrics.getDescent());
		} else {
			// make sure the image buffer exists
			confirmBuffer();
			// draw the background image, or fill with the background color
			if (backgroundImage != null) {
				int width = backgroundImage.getWidth(this);
				int height = backgroundImage.getHeight(this);
				if (width >= 0 && height >= 0) {
					// The whole picture is scaled to the buffer; until it has loaded, the
					// background color is used instead.
					bufferGraphics.drawImage(backgroundImage, 0, 0, bufferSize.width, bufferSize.height, 0, 0, width, height, this);
				} else {
					bufferGraphics.setColor(colors[0]);
					bufferGraphics.fillRect(0, 0, bufferSize.width, bufferSize.height);
				}
			} else {
				bufferGraphics.setColor(colors[0]);
				bufferGraphics.fillRect(0, 0, bufferSize.width, bufferSize.height);
			}
			// add the label
			bufferGraphics.setColor(colors[1]);
			int x = 10;
			switch (labelFontAlignment) {
				case 0:
					x = 10;
					break;
				case 1:
					x = (bufferSize.width - labelFontMetrics.stringWidth(labelStrings[labelStringsState])) / 2;
					break;
				case 2:
					x = bufferSize.width - 10 - labelFontMetrics.stringWidth(labelStrings[labelStringsState]);
					break;
			}
			// Auto size puts the baseline at (h-19)/3, just above the text field top at (h+20)/3.
			// A fixed size centres the text between the top edge and the field: at height 90 and
			// size 12 the baseline is (36+12)/2 = 24, minus the descent.
			int y = (labelFontSize == 0 ? (bufferSize.height - 19) / 3 : ((bufferSize.height + 20) / 3 + labelFontSize) / 2) - labelFontMetrics.getDescent();
			bufferGraphics.drawString(labelStrings[labelStringsState], x, y);
			// actual painting
			g.drawImage(bufferImage, 0, 0, this);
		}
	}

}

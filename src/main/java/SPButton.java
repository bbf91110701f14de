import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

// a button with three image states: over, out and down.
public class SPButton extends Canvas implements MouseListener {
	
	private SecretPass secretPass;
	
	// double buffering to avoid flicker
	private Image bufferImage;
	private Graphics bufferGraphics;
	private Dimension bufferSize = null;
	
	// image and colors for the three states
	private Image image;
	private Color[] colors;
	
	// font style and font size of the label
	private String fontStyle = "TimesRoman";
	private int fontSize = 0;
	private FontMetrics fontMetrics;
	
	// data needed to perform the appropriate action
	private int actionIndex;
	private String label;
	
	// mouseState indicates over (1), out (0) or down (2) state
	private int mouseState = 0;
	
	
	/**
	 * Constructor
	 */
	public SPButton(SecretPass secretPass, Image image, Color[] colors,
									String fontStyle, String fontSize,
									int actionIndex, String label) {
		this.secretPass = secretPass;
		this.image = image;
		this.colors = colors;
		setBackground(colors[0]);
		if (!fontStyle.equals("")) this.fontStyle = fontStyle;
		if (fontSize.equals("") || fontSize.equalsIgnoreCase("Auto")) {
			this.fontSize = 0;
		} else {
			try {
				this.fontSize = Integer.parseInt(fontSize);
				if (this.fontSize <= 0) this.fontSize = 0;
			} catch (Exception e) {}
		}
		this.actionIndex = actionIndex;
		this.label = label;
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}
	
	
	/**
	 * Set a new label
	 */
	public void setLabel(String label) {
		this.label = label;
		repaint();
	}
	
	
	/**
	 * Creates the buffers
	 */
	private void confirmBuffer() {
		Dimension dim = getSize();
		if (bufferSize == null || !bufferSize.equals(dim)) {
			if (dim.width < 10) dim.width = 10;
			if (dim.height < 10) dim.height = 10;
			bufferImage = createImage(dim.width, dim.height);
			bufferGraphics = bufferImage.getGraphics();
			Font font = null;
			if (fontSize > 0) {
				font = new Font(fontStyle, Font.PLAIN, fontSize);
			} else {
				font = new Font(fontStyle, Font.PLAIN, dim.height-6);
			}
			bufferGraphics.setFont(font);
			fontMetrics = bufferGraphics.getFontMetrics();
			bufferSize = new Dimension(dim);
		}
	}

	
	/**
	 * Update method uses paint method to avoid flicker
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
	
	/**
	 * Paint the button on the graphics context
	 */
	public void paint(Graphics g) {
		// make sure the image buffer exists
		confirmBuffer();
		// paint the image part depending on the state of the mouse
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		if (width >= 0 && height >= 0) {
			// The image is a vertical strip of three equal frames, out, over and down from the
			// top, and mouseState picks the band. With a 90-pixel-high image the down state copies
			// rows 60 to 90. A negative size means the image has not loaded yet; passing this as
			// observer repaints once it has.
			bufferGraphics.drawImage(image, 0, 0, bufferSize.width, bufferSize.height, 0, mouseState * height / 3, width, (mouseState + 1) * height / 3, this);
		}
		// add the label
		bufferGraphics.setColor(colors[mouseState + 1]);
		// colors[0] is the background, so the label uses index 1, 2 or 3 for out, over and down.
		// An auto font leaves 3 pixels under the descent, while a fixed size is centred: with
		// height 30 and size 20 the baseline rises by 5 pixels.
		bufferGraphics.drawString(label, (bufferSize.width - fontMetrics.stringWidth(label)) / 2, bufferSize.height - fontMetrics.getDescent() - (fontSize == 0 ? 3 : (bufferSize.height - fontSize) / 2));
		// actual painting
		g.drawImage(bufferImage, 0, 0, this);
	}

	
	/**
	 * Event methods
	 */
	public void mouseEntered(MouseEvent e) {
		if (mouseState != 1) {
			mouseState = 1;
			repaint();
		}
	}
	
	public void mouseExited(MouseEvent e) {
		if (mouseState != 0) {
			mouseState = 0;
			repaint();
		}
	}
	
	public void mousePressed(MouseEvent e) {
		if (mouseState != 2) {
			mouseState = 2;
			repaint();
		}
	}
	
	public void mouseReleased(MouseEvent e) {
		// The action fires only when the press began here and the pointer never left, since
		// leaving resets the state to 0.
		if (mouseState == 2) {
			secretPass.actionPerformed(actionIndex);
			mouseState = 1;
			repaint();
		}
	}
	
	public void mouseClicked(MouseEvent e) {}
	
}

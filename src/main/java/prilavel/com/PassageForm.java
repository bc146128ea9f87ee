/*
 * Runs a full-screen form where the user fills two multi-tap text fields and sends them, with a
 * passage handed over by open, to a share address. The first paint lays out the fields and renders
 * the background into an offscreen image while the shared loading indicator shows. The send keys
 * call send, which blocks input, shows the wait popup and starts DataLoadThread. That thread uses
 * postMultipartOn for the HTTP upload and reaches this form's private state through the static
 * accessors at the end. The uploading, waitShown and dataPending flags tell paint and the key
 * handlers which stage of an upload is under way.
 */
package prilavel.com;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two-field form that posts a picked passage to the share address. DataLoadThread runs the upload
 * while a popup shows the wait message and then the result over the form (screen id 10).
 */
final class PassageForm extends Canvas {

	private MBook book;
	private MultiTapTextField fields;
	private Canvas returnCanvas;
	/**
	 * Passage bytes from open; postMultipartOn turns them into text with utils.toText before
	 * sending them as the third part.
	 */
	private byte[] savedData;
	/**
	 * Holds the HTTP response code written by postMultipartOn and read back through getPayload.
	 */
	private byte[] payload;
	private Image backImage;
	/**
	 * Stays true until the first paint has finished its layout, so that work happens once the
	 * canvas is actually shown.
	 */
	private boolean firstPaint;
	/**
	 * Set while the fields and background are being rebuilt; paint then shows only the loading
	 * indicator and keyPressed ignores input.
	 */
	private boolean loadingFlag;

	// uploading lasts from the send key until PageTask closes the result popup; waitShown
	// while the wait popup shows, dataPending while the result popup shows.
	private boolean uploading;
	private boolean waitShown;
	private boolean dataPending;
	private PopupView popup;

	public PassageForm(MBook book) {

		this.firstPaint = true;
		this.loadingFlag = false;
		this.uploading = false;
		this.waitShown = false;
		this.dataPending = false;
		this.setFullScreenMode(true);
		this.book = book;
		this.fields = new MultiTapTextField(this.book);
		this.fields.resetFields(0);
		this.fields.setCanvas(this);
	}

	public final void open(byte[] passage, Canvas returnCanvas) {

		this.savedData = passage;
		this.returnCanvas = returnCanvas;
	}

	public final void paint(Graphics graphics) {

		// While the first-time setup is still running, any paint that arrives draws the loading
		// indicator instead of the unfinished form.
		if (this.firstPaint) {
			if (!this.loadingFlag) {
				this.loadingFlag = true;
				// The count of 2 matches the two tick calls that follow.
				this.book.loading.reset(this, 2);
				this.book.loading.tick();
				this.layoutFields();
				this.buildBackImage();
				this.book.loading.tick();
				this.fields.startCursorBlink();
				this.loadingFlag = false;
				this.firstPaint = false;
				// repaint plus serviceRepaints draws the finished form at once instead of leaving
				// the loading screen up until the next event.
				this.repaint();
				this.serviceRepaints();
				return;
			}
			else {
				this.book.loading.paint(graphics);
			}
			return;
		}
		else if (this.loadingFlag) {
			this.book.loading.paint(graphics);
			return;
		}

		// PageTask has closed the result popup: the form is usable again and the cursor, stopped
		// on send, blinks again.
		if (this.popup != null && !this.uploading) {
			this.popup = null;
			this.fields.startCursorBlink();
		}
		// backImage already holds the background, title and soft keys, so each paint only has to
		// add the fields and any popup on top.
		graphics.drawImage(this.backImage, 0, 0, 0);
		this.fields.paint(graphics);
		if (this.popup != null) {
			this.popup.paint(graphics);
		}
	}

	private void layoutFields() {

		// Fields leave a 10-pixel margin on each side. The pair of 21-pixel fields with a 20-pixel
		// gap is centred vertically: a 320-pixel screen gives top = (320 - 42 - 20) / 2 = 129, so
		// the second field starts at 129 + 41 = 170.
		int width = AppConfig.screenWidth - 20;
		int top = (AppConfig.screenHeight - 21 * 2 - 20) / 2;
		this.fields.setFieldRect(1, 10, top, width, 21, 100, 0);
		this.fields.setFieldRect(2, 10, top + 21 + 20, width, 21, 100, 0);
	}

	private void buildBackImage() {
		this.backImage = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
		Graphics graphics = this.backImage.getGraphics();
		this.book.mainMenu.drawBackground(graphics, false);
		this.book.mainMenu.drawTitle(graphics, 6);
		this.book.mainMenu.drawSoftKeys(graphics, (byte)12, (byte)0, (byte)3);
	}

	protected final void sizeChanged(int width, int height) {
		// Reacts only when this form is on screen and the new size is the stored size with width
		// and height swapped, which is an orientation flip.
		if (this.book.getCurrentDisplay() == this && width == AppConfig.screenHeight && height == AppConfig.screenWidth) {
			// Before the first paint nothing is rebuilt, because the first paint does its own
			// layout.
			if (!this.firstPaint) {
				this.loadingFlag = true;
				this.book.mainMenu.resize(width, height, this);
				this.book.loading.tick();
				this.layoutFields();
				this.buildBackImage();
				this.book.loading.tick();
				this.loadingFlag = false;
				this.repaint();
			}
			return;
		}
	}

	private void send() {

		// uploading is set before the popup is created so that keyPressed ignores every key,
		// including back, from this point on.
		this.uploading = true;
		this.fields.stopCursorBlink();
		this.waitShown = true;
		this.popup = new PopupView(this.book);
		this.popup.start(this, (byte)10, new byte[]{}, (byte)2, (byte)0, 0);
		// Forces the wait popup onto the screen before the thread starts, because the network call
		// blocks until a reply comes.
		this.serviceRepaints();
		new DataLoadThread(this).start();
	}

	protected final void keyPressed(int keyCode) {

		// No key works while the form is rebuilding, while an upload runs, or while its result is
		// showing.
		if (this.loadingFlag || this.uploading || this.dataPending) {
			return;
		}
		switch (keyCode) {
			case -22: 
			// Leaving stops the cursor blink before the previous screen returns.
			case -7: {
				this.fields.stopCursorBlink();
				this.book.setCurrent(this.returnCanvas);
				return;
			}
			case -21: 
			case -6: 
			case -5: {
				this.send();
				return;
			}
			default: {
				// Any other key goes to the text fields as typing.
				this.fields.handleKey(keyCode);
				this.repaint();
				break; 
			}
		}
	}

	protected final void keyRepeated(int keyCode) {

		switch (keyCode) {
			// Only key -8 auto-repeats; each repeat is handled like a fresh press.
			case -8: {
				this.keyPressed(keyCode);
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		this.book.pointerManager.pointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		this.book.pointerManager.pointerReleased(x, y);
		// Soft-key gestures are turned into key codes, so touch input passes the same busy checks
		// in keyPressed.
		switch (this.book.pointerManager.getGesture()) {
			case GestureDetector.SOFT_LEFT: {
				this.keyPressed(-6);
				break;
			}
			case GestureDetector.SOFT_CENTER: {
				this.keyPressed(-5);
				break;
			}
			case GestureDetector.SOFT_RIGHT: {
				this.keyPressed(-7);
			}
		}
	}

	/**
	 * Posts the two field texts and the passage as one multipart/form-data request to
	 * AppConfig.shareUrl and blocks until the answer. The payload becomes the response code in
	 * digit glyphs, 0 when no answer came. Returns the popup that is shown meanwhile.
	 */
	static PopupView postMultipartOn(PassageForm canvas, String field0, String field1, byte[] data) {

		HttpConnection connection = null;
		OutputStream os = null;
		int responseCode = 0;
		try {
			// The boundary includes the current time, so it changes from one request to the next.
			String boundary = "----mbook" + System.currentTimeMillis();
			// The body is built fully in memory first, so Content-Length can be set before the
			// connection is opened.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			writePart(body, boundary, "field0", field0);
			writePart(body, boundary, "field1", field1);
			writePart(body, boundary, "passage", canvas.book.utils.toText(data, true));
			// The boundary followed by "--" closes the multipart body.
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			byte[] bytes = body.toByteArray();
			connection = (HttpConnection)Connector.open(AppConfig.shareUrl);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			os = connection.openOutputStream();
			os.write(bytes);
			os.close();
			// Clearing os after a normal close stops the finally block from closing it a second
			// time.
			os = null;
			// getResponseCode blocks until the server answers.
			responseCode = connection.getResponseCode();
		}
		catch (IOException e) {
			// On any IOException, responseCode stays 0.
			e.printStackTrace();
		}
		finally {
			try {
				if (os != null) {
					os.close();
				}
				if (connection != null) {
					connection.close();
				}
			}
			catch (IOException e) {
			}
		}
		// Set even when the request failed, so a failure reaches the result popup as 0.
		canvas.payload = AppUtils.numberToBytes(responseCode);
		return canvas.popup;
	}

	private static void writePart(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException {
		// Each part is the boundary line, a form-data header naming the field, a UTF-8 text type,
		// a blank line, then the value and a closing CRLF.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
		body.write(value.getBytes("UTF-8"));
		body.write("\r\n".getBytes("UTF-8"));
	}

	static MultiTapTextField getInputFields(PassageForm canvas) {
		return canvas.fields;
	}

	static byte[] getSavedData(PassageForm canvas) {
		return canvas.savedData;
	}

	static PopupView setPopup(PassageForm canvas, PopupView popup) {
		canvas.popup = popup;
		return popup;
	}

	static PopupView getPopup(PassageForm canvas) {
		return canvas.popup;
	}

	static boolean isWaitShown(PassageForm canvas) {
		return canvas.waitShown;
	}

	static boolean setWaitShown(PassageForm canvas, boolean waitShown) {
		canvas.waitShown = waitShown;
		return waitShown;
	}

	static boolean setDataPending(PassageForm canvas, boolean dataPending) {
		canvas.dataPending = dataPending;
		return dataPending;
	}

	static boolean setUploading(PassageForm canvas, boolean uploading) {
		canvas.uploading = uploading;
		return uploading;
	}

	static MBook getApp(PassageForm canvas) {
		return canvas.book;
	}

	/**
	 * Hands back the form itself, typed as Object.
	 */
	static Object getPendingCanvas(PassageForm canvas) {
		return canvas;
	}

	static byte[] getPayload(PassageForm canvas) {
		return canvas.payload;
	}
}

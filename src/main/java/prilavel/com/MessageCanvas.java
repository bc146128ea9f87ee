/*
 * Lets the user enter a mobile number in a multi-tap field, checks it, shows the page count in a
 * confirmation dialog and starts a ChunkSender thread to send the message. Setup runs lazily
 * inside the first paint call, behind the shared loading screen. After that, paint draws a cached
 * background image and overlays the field, keypad and dialog on top of it. Key presses pass
 * through a small dialog state machine held in dialogType. Reply mode skips showing the field and
 * opens a prompt dialog straight away. Static accessors let other classes in the package read and
 * change this state.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageCanvas extends Canvas {

	private MBook book;
	private MultiTapTextField pageMenu;
	private Canvas returnCanvas;
	private String message;
	/**
	 * Number of message chunks, computed when the number is confirmed; it is stored in a byte, so
	 * counts above 127 would wrap on the cast.
	 */
	private byte pageCount;
	private Image backImage;
	private short left;
	private short top;
	/**
	 * True until the first paint has built the field, the layout and the background image.
	 */
	private boolean firstPaint;
	/**
	 * While set, paint shows only the loading screen and keyPressed ignores all input.
	 */
	private boolean loadingFlag;
	private boolean dialogShown;
	/**
	 * 0 means no dialog. 1 is the send confirmation, 2 follows a failed number check, 3 is shown
	 * while sending, and 4 is the reply-mode prompt.
	 */
	private byte dialogType;

	private PopupView dialog;
	private SmsSender sendTask;

	private boolean keypadShown;
	private short buttonX;
	private short buttonY;
	private ChunkSender sendThread;
	/**
	 * The cached background is drawn only when this is set, so a full redraw has to be requested
	 * after any layout or overlay change.
	 */
	private boolean needsRedraw;

	private boolean replyMode;

	private GlyphTextRenderer titleFont;

	public MessageCanvas(MBook book) {

		this.message = "";
		this.pageCount = 0;
		this.backImage = null;
		this.left = 0;
		this.top = 0;
		this.buttonX = this.buttonY = 0;
		this.firstPaint = true;
		this.loadingFlag = false;
		this.dialogShown = false;
		this.keypadShown = false;
		this.needsRedraw = false;

		this.dialogType = 0;
		this.replyMode = false;
		this.setFullScreenMode(true);
		this.book = book;
		this.titleFont = this.book.titrFont;
	}

	/**
	 * Closes the current dialog, asks for a full redraw and restarts the cursor blink, so pageMenu
	 * must already exist.
	 */
	public final void resetState() {

		this.dialogShown = false;
		this.dialog = null;

		this.dialogType = 0;
		this.needsRedraw = true;
		this.pageMenu.startCursorBlink();
	}

	public final void onRemoteKey(byte[] keyData) {

		byte keyCode = keyData[0];
		if (keyData[0] != -8) {
			// digits arrive as 0-9 and are mapped to their character key codes
			this.keyPressed(keyCode + 48);
			return;
		}
		this.keyPressed(keyCode);
	}

	public final void open(String message, Canvas returnCanvas, boolean replyMode) {

		this.replyMode = replyMode;
		this.returnCanvas = returnCanvas;
		this.message = message;
		if (replyMode) {
			// The prompt is opened before the first paint, so it appears as soon as setup
			// finishes.
			this.openDialog((byte)4, new byte[]{});
		}
	}

	public final void paint(Graphics graphics) {

		if (this.firstPaint) {
			if (!this.loadingFlag) {
				this.loadingFlag = true;
				// The nested paint calls (repaint, serviceRepaints, loading ticks) find
				// loadingFlag set and draw only the loading screen.
				this.book.loading.reset(this, 2);
				this.book.loading.tick();
				this.pageMenu = new MultiTapTextField(this.book);
				this.pageMenu.setCanvas(this);
				this.pageMenu.resetFields(1);
				// layoutButton must run before buildBackImage, because the prompt text is placed
				// using top.
				this.layoutButton();
				this.book.loading.tick();
				this.buildBackImage();
				this.book.loading.tick();
				this.pageMenu.startCursorBlink();
				this.loadingFlag = false;
				this.firstPaint = false;
				this.needsRedraw = true;
				// Forces a normal frame straight away, now that firstPaint is false.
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
		else {
			if (this.needsRedraw) {
				graphics.drawImage(this.backImage, 0, 0, 0);
				this.needsRedraw = false;
			}

			if (!this.replyMode) {
				this.pageMenu.paint(graphics);
			}
			if (AppConfig.touchScreen) {
				graphics.drawImage(AppConfig.keypadIcon, this.buttonX, this.buttonY, 0);
				if (this.keypadShown) {
					this.book.virtualKeypad.paint(graphics);
				}
			}
			if (this.dialogShown) {
				this.dialog.paint(graphics);
				return;
			}
		}
	}

	private void layoutButton() {

		// Width of twelve '8' characters plus 10 pixels of padding, plus room for the keypad icon
		// on touch screens. For example, a 96-pixel measure gives 106, and on a 240-pixel-wide
		// screen left = (240 - 106) / 2 = 67.
		int width = BitmapTextRenderer.measureText("888888888888") + 10;
		if (AppConfig.touchScreen) {
			width += AppConfig.keypadIcon.getWidth();
		}

		this.left = (short)((AppConfig.screenWidth - width) / 2);
		this.top = (short)((AppConfig.screenHeight - 21) / 2);
		this.pageMenu.setFieldRect(1, this.left, this.top, width, 21, 11, 1);
		if (AppConfig.touchScreen) {
			// Places the keypad icon 5 pixels inside the field's right edge and 5 pixels below its
			// top.
			this.buttonX = (short)(this.left + width - AppConfig.keypadIcon.getWidth() - 5);
			this.buttonY = (short)(this.top + 5);
		}
	}

	protected final void sizeChanged(int width, int height) {
		// Reacts only when this canvas is showing and the new size is the stored size with width
		// and height swapped. Before the first paint nothing is laid out yet, so it does nothing.
		if (this.book.getCurrentDisplay() == this && width == AppConfig.screenHeight && height == AppConfig.screenWidth) {
			if (!this.firstPaint) {
				this.loadingFlag = true;
				this.book.mainMenu.resize(width, height, this);
				this.book.loading.tick();
				this.layoutButton();
				this.buildBackImage();
				this.book.loading.tick();
				this.loadingFlag = false;
				this.repaint();
			}
			return;
		}
	}

	/**
	 * Draws the background, title and soft keys once into an off-screen image. In non-reply mode
	 * it also draws centred prompt text just above the field.
	 */
	private void buildBackImage() {
		this.backImage = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
		Graphics graphics = this.backImage.getGraphics();
		this.book.mainMenu.drawBackground(graphics, false);
		this.book.mainMenu.drawTitle(graphics, 8);
		this.book.mainMenu.drawSoftKeys(graphics, (byte)10, (byte)0, (byte)3);
		if (!this.replyMode) {
			byte[] promptBytes = {};
			short size = this.book.utils.textWidth(promptBytes, 0, promptBytes.length);
			this.titleFont.setGraphics(graphics);
			this.titleFont.setLineWidth(size);
			this.titleFont.setSegmentCount(1);
			this.titleFont.setTextBuffer(promptBytes, 0, promptBytes.length);
			this.titleFont.setOrigin((AppConfig.screenWidth - size) / 2, this.top - this.titleFont.textHeight);
			this.titleFont.drawText();
		}
		this.needsRedraw = true;
	}

	private void openDialog(byte type, byte[] content) {
		this.dialog = new PopupView(this.book);
		this.dialogShown = true;
		this.dialogType = type;
		if (!this.replyMode) {
			// Stops the blink while the dialog covers the field; resetState starts it again.
			this.pageMenu.stopCursorBlink();
		}

		switch (type) {
			case 1: {
				this.dialog.start(this, (byte)9, content, (byte)2, (byte)3, 0);
				break;
			}
			case 2: {
				this.dialog.start(this, (byte)9, content, (byte)1, (byte)1, 0);
				break;
			}
			case 3: {
				this.dialog.start(this, (byte)9, content, (byte)2, (byte)2, 0);
				break;
			}
			case 4: {
				this.dialog.start(this, (byte)9, content, (byte)2, (byte)3, 0);
				break;
			}
		}
	}

	protected final void keyPressed(int keyCode) {

		int selectedIndex;
		String number;
		if (!this.loadingFlag) {
			// With no dialog open, back keys leave the screen, confirm keys check the number, and
			// every other key edits the field.
			if (this.dialogType == 0) {
				switch (keyCode) {
					case -22: 
					case -7: {
						if (this.replyMode) {
							this.book.saveAndExit();
						}
						else {
							this.pageMenu.stopCursorBlink();
							this.book.setCurrent(this.returnCanvas);
							return;
						}
						break; 
					}
					case -21: 
					case -6: 
					case -5: {
						selectedIndex = this.pageMenu.getFocusIndex();
						number = this.pageMenu.getFieldText(selectedIndex);
						// a mobile number has at least 11 digits and starts with "09"
						if ((number.length() < 11 ? false : (number.charAt(0) == 48) && (number.charAt(1) == 57) ? true : false)) {
							if (this.replyMode) {
								// In reply mode the entered number is prepended to the message
								// text, separated by "@".
								this.message = new StringBuffer().append(this.pageMenu.getFieldText(this.pageMenu.getFocusIndex())).append("@").append(this.message).toString();
							}

							int length = this.message.length();
							int chunkSize = this.replyMode ? 160 : 70;
							// Ceiling division. For example, 150 characters at 70 per chunk give 2
							// + 1 = 3 pages, and at 160 per chunk give 0 + 1 = 1 page. An empty
							// message gives 0 pages.
							this.pageCount = (byte)(length / chunkSize + ((length % chunkSize) == 0 ? 0 : 1));
							byte[] prefix = {};
							byte[] suffix = {};
							byte[] header = AppUtils.numberToBytes(this.pageCount);
							byte[] content = new byte[prefix.length + suffix.length + header.length];
							System.arraycopy(prefix, 0, content, 0, prefix.length);
							System.arraycopy(header, 0, content, prefix.length, header.length);
							System.arraycopy(suffix, 0, content, prefix.length + header.length, suffix.length);
							this.openDialog((byte)1, content);
						}
						else {
							this.openDialog((byte)2, new byte[]{});
						}
						break; 
					}
					default: {
						this.pageMenu.handleKey(keyCode);
						this.repaint();
						break; 
					}
				}
			}
			else {
				switch (this.dialogType) {
					case 1: {
						switch (keyCode) {
							case -21: 
							case -6: 
							case -5: {
								// resetState runs before the progress dialog opens and is
								// repainted synchronously, so the progress dialog is visible
								// before the sending thread starts.
								this.resetState();
								this.openDialog((byte)3, new byte[]{});
								this.repaint();
								this.serviceRepaints();
								this.sendThread = new ChunkSender(this);
								this.sendThread.start();
								break; 
							}
							case -22: 
							case -7: {
								this.dialog.stop();
								this.resetState();
								break; 
							}
						}
						break; 
					}
					case 2: {
						switch (keyCode) {
							case -21: 
							case -6: 
							case -5: {
								this.dialog.stop();
								this.resetState();
							}
						}
						break; 
					}
					case 3: {
						switch (keyCode) {
							case -22: 
							case -7: {
								// Cancelling a send signals the thread and drops the reference. In
								// reply mode the prompt is then shown again.
								if (this.replyMode) {
									this.sendThread.signal();
									this.sendThread = null;
									this.dialog.stop();
									this.resetState();
									this.openDialog((byte)4, new byte[]{});
								}
								else {
									this.sendThread.signal();
									this.sendThread = null;
									this.dialog.stop();
									this.resetState();
								}
								break; 
							}
						}
						break; 
					}
					case 4: {
						switch (keyCode) {
							case -21: 
							case -6: {
								this.resetState();
								this.openDialog((byte)3, new byte[]{});
								this.repaint();
								this.serviceRepaints();
								this.sendThread = new ChunkSender(this);
								this.sendThread.start();
								break; 
							}
							case -22: 
							case -7: {
								this.book.saveAndExit();
							}
						}
						break; 
					}
				}
			}
			return;
		}
	}

	protected final void keyReleased(int keyCode) {
		return;
	}

	protected final void keyRepeated(int keyCode) {

		// Only this key code auto-repeats. It passes through keyPressed's default branch to the
		// field, so holding it repeats the edit.
		switch (keyCode) {
			case -8: {
				this.keyPressed(keyCode);
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
		return;
	}

	protected final void pointerPressed(int x, int y) {
		this.book.pointerManager.pointerPressed(x, y);
		if (this.keypadShown) {
			this.book.virtualKeypad.pointerPressed(x, y);
		}

		// Hit test on the icon with strict bounds. Toggling the keypad asks for a full redraw so
		// that a hidden keypad is painted over.
		if (x > this.buttonX && y > this.buttonY && x < this.buttonX + AppConfig.keypadIcon.getWidth() && y < this.buttonY + AppConfig.keypadIcon.getHeight()) {
			this.keypadShown = !this.keypadShown;
			this.needsRedraw = true;
			this.repaint();
		}
	}

	protected final void pointerReleased(int x, int y) {
		this.book.pointerManager.pointerReleased(x, y);
		// Taps that the gesture detector recognises on the soft-key areas are turned into the same
		// key codes the hardware confirm and back keys use.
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
		if (this.keypadShown) {
			this.book.virtualKeypad.pointerReleased(x, y);
		}
	}

	/**
	 * Package-level accessors, so that other classes can read and change this canvas's private
	 * state, including the send thread and the dialog flag.
	 */
	static boolean isReplyMode(MessageCanvas canvas) {
		return canvas.replyMode;
	}

	static String getMessage(MessageCanvas canvas) {
		return canvas.message;
	}

	static boolean isDialogShown(MessageCanvas canvas) {
		return canvas.dialogShown;
	}

	static SmsSender setSendTask(MessageCanvas canvas, SmsSender sendTask) {
		canvas.sendTask = sendTask;
		return sendTask;
	}

	static SmsSender getSendTask(MessageCanvas canvas) {
		return canvas.sendTask;
	}

	static PopupView getDialog(MessageCanvas canvas) {
		return canvas.dialog;
	}

	static MBook getBook(MessageCanvas canvas) {
		return canvas.book;
	}

	static MultiTapTextField getPageMenu(MessageCanvas canvas) {
		return canvas.pageMenu;
	}

	static ChunkSender getSendThread(MessageCanvas canvas) {
		return canvas.sendThread;
	}

	static boolean hideDialog(MessageCanvas canvas, boolean shown) {
		canvas.dialogShown = false;
		return false;
	}

	/**
	 * Clears the thread reference and always returns null.
	 */
	static ChunkSender clearSendThread(MessageCanvas canvas, ChunkSender sendThread) {
		canvas.sendThread = null;
		return null;
	}
}

package prilavel.com;

import java.util.TimerTask;

/**
 * Delayed close of a PopupView: tells the host the popup closed and repaints it, by the host type
 * the popup was started with.
 */
final class PopupTask extends TimerTask {
	private final PopupView view;

	public final void run() {
		Object host = PopupView.getHost(view);
		switch (PopupView.getHostType(view)) {
		case 3:
			((TextInputCanvas) host).dismissAlert();
			((TextInputCanvas) host).repaint();
			break;
		case 8:
			((ReaderCanvas) host).resetDialog();
			((ReaderCanvas) host).repaint();
			break;
		case 9:
			((MessageCanvas) host).resetState();
			((MessageCanvas) host).repaint();
			break;
		case 10:
			// Both flags are cleared before the repaint.
			MainCanvas.setDataPending((MainCanvas) host, false);
			MainCanvas.setUploading((MainCanvas) host, false);
			((MainCanvas) host).repaint();
			break;
		case 11:
			((BlinkingView) host).clearPopup();
			((BlinkingView) host).repaint();
			break;
		}
	}

	public PopupTask(PopupView view) {
		this.view = view;
	}
}

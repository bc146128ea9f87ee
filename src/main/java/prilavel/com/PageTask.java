package prilavel.com;

import java.util.TimerTask;

/**
 * Delayed close of the form's result popup: clears the form's flags and repaints it.
 */
final class PageTask extends TimerTask {
	private final PopupView view;

	public final void run() {
		PassageForm host = (PassageForm) PopupView.getHost(view);
		// Both flags are cleared before the repaint.
		PassageForm.setDataPending(host, false);
		PassageForm.setUploading(host, false);
		host.repaint();
	}

	public PageTask(PopupView view) {
		this.view = view;
	}
}

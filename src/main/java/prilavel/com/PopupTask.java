package prilavel.com;

import java.util.TimerTask;

final class PageTask extends TimerTask {

	public final void run() {
		// Both flags are cleared before the repaint.
		MainCanvas.setDataPending(null, false);
        MainCanvas.setUploading(null, false);
        ((MainCanvas) null).repaint();
	}
}

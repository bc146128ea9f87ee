/*
 * As a thread body, posts the two input field texts and the saved data as a multipart request and
 * shows the result as the popup, then clears any wait screen and starts a fresh popup over the
 * pending canvas.
 */
package prilavel.com;

final class DataLoadThread extends Thread {

    private final PassageForm canvas;

    public DataLoadThread(PassageForm canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        PassageForm.setPopup(this.canvas, PassageForm
                .postMultipartOn(
                        canvas,
                        PassageForm.getInputFields(canvas).getFieldText(0),
                        PassageForm.getInputFields(canvas).getFieldText(1),
                        PassageForm.getSavedData(canvas)));
        // Calling serviceRepaints right after repaint forces the cleared wait screen to be drawn
        // before the next popup is started.
        if (PassageForm.isWaitShown(canvas)) {
            PassageForm.setWaitShown(canvas, false);
            PassageForm.setPopup(canvas, null);
            canvas.repaint();
            canvas.serviceRepaints();
        }
        PassageForm.setDataPending(canvas, true);
        PassageForm.setPopup(canvas, new PopupView(PassageForm
                .getApp(canvas)));
        PassageForm.getPopup(canvas).start(
                PassageForm.getPendingCanvas(canvas),
                (byte) 10,
                PassageForm.getPayload(canvas),
                (byte) 2,
                (byte) 0,
                4000);
    }
}

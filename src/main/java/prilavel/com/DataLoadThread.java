package prilavel.com;

final class DataLoadThread extends Thread {

    private final MainCanvas canvas;

    public DataLoadThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The request result is stored before the pending-login check, so a pending login discards it
     * and clears the task.
     */
    public final void run() {
        MainCanvas.setRequestTask(this.canvas, MainCanvas
                .postMultipartOn(
                        canvas,
                        MainCanvas.getInputFields(canvas).getFieldText(0),
                        MainCanvas.getInputFields(canvas).getFieldText(1),
                        MainCanvas.getSavedData(canvas)));
        if (MainCanvas.isLoginPending(canvas)) {
            MainCanvas.clearLoginPending(canvas, false);
            MainCanvas.setRequestTask(canvas, null);
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // The popup is started only after the data-pending flag is set, whatever happened to the
        // request.
        MainCanvas.setDataPending(canvas, true);
        MainCanvas.setRequestTask(canvas, new PopupView(MainCanvas
                .getApp(canvas)));
        MainCanvas.getRequestTask(canvas).start(
                MainCanvas.getPendingCanvas(canvas),
                (byte) 10,
                MainCanvas.getPayload(canvas),
                (byte) 2,
                (byte) 0,
                4000);
    }
}

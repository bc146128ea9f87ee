package prilavel.com;

/**
 * Animates the covering of the current start-up page away, one cell per tick, and then marks the
 * page ready so that a key press can advance.
 */
final class TransitionThread extends Thread {

    private final StartupCanvas canvas;

    TransitionThread(StartupCanvas canvas) {
        this.canvas = canvas;
        // Cleared on the caller's thread, so a key pressed before run() cannot skip the page.
        StartupCanvas.setPageReady(canvas, false);
    }

    public final void run() {
        StartupCanvas c = canvas;
        int mode = StartupCanvas.getTransition(c);
        try {
            if (mode == StartupCanvas.MODE_FAN) {
                runFan(c);
            } else {
                // Every other mode shrinks one strip: its width in modes 0, 1, 4, 8 and 9, its
                // height in the rest. A strip that is already gone ends the loop at once.
                boolean byWidth = mode == StartupCanvas.MODE_SHRINK_H
                        || mode == StartupCanvas.MODE_SPLIT_H
                        || mode == StartupCanvas.MODE_SLICE_COLS
                        || mode == StartupCanvas.MODE_WIPE_RIGHT
                        || mode == StartupCanvas.MODE_WIPE_LEFT;
                int left = byWidth ? StartupCanvas.getStripWidth(c)
                        : StartupCanvas.getStripHeight(c);
                // Stops once the remainder is zero or less, so a size the cell does not divide
                // still ends.
                while (left > 0) {
                    // Sleeps before the first step, so the full covering stays visible for one
                    // tick.
                    sleep(StartupCanvas.getSpeed(c));
                    left = step(c, mode, StartupCanvas.getCellSize(c));
                    c.repaint();
                    // Waits for the paint, so each frame is shown before the next sleep.
                    c.serviceRepaints();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Also reached after an interrupt, so the page never stays closed to a key press.
        StartupCanvas.setPageReady(c, true);
    }

    /**
     * Moves the covering of mode one cell on and returns what is left of the strip.
     */
    private static int step(StartupCanvas c, int mode, int cellSize) {
        switch (mode) {
        case 0: // shrinks from both sides to the centre
            StartupCanvas.addOffsetX(c, cellSize);
            // The offset moves one cell and the width loses two, so both edges close in: 100 wide
            // with cells of 10 becomes 80, starting 10 further right.
            return StartupCanvas.setStripWidth(c, StartupCanvas.getStripWidth(c) - 2 * cellSize);
        case 1: // split: the left strip shrinks leftward, the right one keeps its right edge
        case 8: // wipe right
            StartupCanvas.addOffsetX(c, cellSize);
            return StartupCanvas.setStripWidth(c, StartupCanvas.getStripWidth(c) - cellSize);
        case 4: // slice columns: every slice narrows
        case 9: // wipe left
            return StartupCanvas.setStripWidth(c, StartupCanvas.getStripWidth(c) - cellSize);
        case 2: // shrinks from top and bottom to the middle
            StartupCanvas.addOffsetY(c, cellSize);
            return StartupCanvas.setStripHeight(c, StartupCanvas.getStripHeight(c) - 2 * cellSize);
        case 3: // split: the top strip shrinks upward, the bottom one keeps its bottom edge
        case 6: // wipe down
            StartupCanvas.addOffsetY(c, cellSize);
            return StartupCanvas.setStripHeight(c, StartupCanvas.getStripHeight(c) - cellSize);
        default: // 5 slice rows, 7 wipe up
            return StartupCanvas.setStripHeight(c, StartupCanvas.getStripHeight(c) - cellSize);
        }
    }

    /**
     * Moves the eight fan points along their half-edges so that all of them reach the end on the
     * same tick; one more tick takes them past it, where paint covers nothing.
     */
    private static void runFan(StartupCanvas c) throws InterruptedException {
        // At least one tick, so the divisions below never divide by zero when both counts are 0.
        int ticks = Math.max(1, Math.max(StartupCanvas.getCols(c), StartupCanvas.getRows(c)));
        // Rounds up so that ticks steps cover the half-page: a width of 240 over 7 ticks gives a
        // step of 18, and 7 × 18 = 126 reaches past 120, where plain division would stop at 7 × 17
        // = 119.
        int stepX = (StartupCanvas.getPageWidth(c) / 2 + ticks - 1) / ticks;
        int stepY = (StartupCanvas.getPageHeight(c) / 2 + ticks - 1) / ticks;
        // Runs ticks + 1 times; the extra pass moves the points past the end.
        for (int i = 0; i <= ticks; i++) {
            sleep(StartupCanvas.getSpeed(c));
            StartupCanvas.addEdgeTopLeft(c, stepX);
            StartupCanvas.addEdgeTopRight(c, stepX);
            StartupCanvas.subEdgeBottomRight(c, stepX);
            StartupCanvas.subEdgeBottomLeft(c, stepX);
            StartupCanvas.subEdgeLeftMid(c, stepY);
            StartupCanvas.subEdgeLeftTop(c, stepY);
            StartupCanvas.addEdgeRightTop(c, stepY);
            StartupCanvas.addEdgeRightBottom(c, stepY);
            c.repaint();
            c.serviceRepaints();
        }
    }
}

/*
 * Timer tick for the loading spinner: sets the angle back to 360 once it is zero or less,
 * otherwise steps it by 6, then repaints.
 */
package prilavel.com;

import java.util.TimerTask;

final class SpinnerTask extends TimerTask {

	public final void run() {
		if(LoadingSpinner.getAngle(_spinner) <= 0)
    		LoadingSpinner.resetAngle(_spinner, (short) 360);
    	else
    		LoadingSpinner.stepAngle(_spinner, 6);
    	LoadingSpinner.getCanvas(_spinner).repaint();
	}
	
	public SpinnerTask(LoadingSpinner spinner) {
		_spinner = spinner;
	}
	
	private final LoadingSpinner _spinner;
}

/*
 * Exports the passage selected in BlinkingView, which starts this on its own thread for action 3
 * after storing the selected text with the signature appended. It reads that text and the page
 * number back through BlinkingView's static accessors, hands both to a FileExporter, and clears
 * the stored text. The exporter's result code then picks one of three byte-encoded messages, which
 * is shown as a popup over the view.
 */
package prilavel.com;

final class ExportTask implements Runnable {
    
    ExportTask(BlinkingView view) {
        _view = view;
    }

    public final void run() {
        FileExporter exporter = new FileExporter();
        
    	String selectedText = BlinkingView.getSelectedText(this._view);
        
    	int pageNumber = BlinkingView.getPageNumber(this._view);
	    
    	exporter.setContent(selectedText, pageNumber);
        // The stored text is cleared whatever the result code, so a later export never reuses it.
        byte save = exporter.export();
        BlinkingView.clearSelectedText(this._view, null);
        // Rows are picked by result code: row 0 for -1, row 1 for 1, row 2 for 2.
        byte[][] messages = new byte[][] {
        	new byte[] {
	    		(byte)59, (byte)9, (byte)33, (byte)13, (byte)28, (byte)223, (byte)15, (byte)1, (byte)61, (byte)30, (byte)223, (byte)2, (byte)13, 
	    		(byte)223, (byte)12, (byte)26, (byte)30, (byte)223, (byte)54, (byte)1, (byte)18, (byte)17, (byte)113, (byte)223, (byte)21, (byte)33, 
	    		(byte)66, (byte)13, (byte)223, (byte)24, (byte)22, (byte)31, (byte)223, (byte)2, (byte)1, (byte)68, (byte)11, (byte)223, (byte)205
        	},
        	new byte[] {
        		(byte)59, (byte)9, (byte)33, (byte)13, (byte)28, (byte)223, (byte)15, (byte)1, (byte)61, (byte)30, (byte)223, (byte)2, (byte)13, 
        		(byte)223, (byte)12, (byte)26, (byte)30, (byte)223, (byte)54, (byte)1, (byte)18, (byte)17, (byte)113, (byte)223, (byte)5, (byte)110, 
        		(byte)95, (byte)112, (byte)223, (byte)29, (byte)22, (byte)13, (byte)0, (byte)28, (byte)223, (byte)2, (byte)1, (byte)223, (byte)21, 
    			(byte)27, (byte)18, (byte)99, (byte)33, (byte)41, (byte)223, (byte)2, (byte)113, (byte)223, (byte)0, (byte)5, (byte)22, (byte)1, 
    			(byte)20, (byte)223, (byte)12, (byte)15, (byte)33, (byte)11, (byte)223, (byte)205
    		},
    		new byte[] {
        		(byte)59, (byte)9, (byte)33, (byte)13, (byte)28, (byte)223, (byte)15, (byte)1, (byte)61, (byte)30, (byte)223, (byte)2, (byte)13, 
				(byte)223, (byte)12, (byte)26, (byte)30, (byte)223, (byte)102, (byte)1, (byte)12, (byte)4, (byte)223, (byte)54, (byte)1, (byte)18, 
				(byte)17, (byte)113, (byte)223, (byte)2, (byte)1, (byte)223, (byte)21, (byte)27, (byte)18, (byte)99, (byte)33, (byte)41, (byte)223, 
				(byte)2, (byte)113, (byte)223, (byte)0, (byte)5, (byte)22, (byte)1, (byte)20, (byte)223, (byte)12, (byte)15, (byte)33, (byte)11, 
				(byte)223, (byte)205
        	}
        };
    	   
        switch (save) {
        case -1:
            BlinkingView.showPopup(this._view, (byte)1, messages[0]);
            break;
		case 1:
            BlinkingView.showPopup(this._view, (byte)1, messages[1]);
            break;
		case 2:
            BlinkingView.showPopup(this._view, (byte)1, messages[2]);
            break;
		// Any other code, such as 0, shows no popup, and the view keeps displaying the text.
		default:
            break;
        }
    }

    /**
     * The view whose selection is exported and which shows the result popup; set once in the
     * constructor.
     */
    private final BlinkingView _view;
}

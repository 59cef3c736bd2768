/*
 * Marks window-closing events that the program raises itself.
 */
package sytezo;

import java.awt.Window;
import java.awt.event.WindowEvent;

class PosWindowEvent extends WindowEvent {
	public PosWindowEvent(Window window, int id) {
		super(window, id);
	}
}

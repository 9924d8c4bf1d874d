/*
 * MicroEmulator's J2SE device, shadowed for one fault of MicroEmulator 2.0.4: when a
 * displayable is made current, its Display queues hideNotify of the one shown before
 * and calls showNotify of the next at once, so the old one hears it is hidden after the
 * new one is shown. Made current again, the canvas of the MIDlet ended up paused while
 * on screen. The event dispatcher of this device delivers hideNotify at once, before
 * showNotify, as MIDP orders them; the rest of the device is as MicroEmulator's.
 */
package org.microemu.device.j2se;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.ui.CommandImplUI;
import org.microemu.device.j2se.ui.J2SEAlertUI;
import org.microemu.device.j2se.ui.J2SECanvasUI;
import org.microemu.device.j2se.ui.J2SEFormUI;
import org.microemu.device.j2se.ui.J2SEListUI;
import org.microemu.device.j2se.ui.J2SETextBoxUI;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

public class J2SEDevice extends DeviceImpl {

	private final UIFactory ui = new UIFactory() {

		public EventDispatcher createEventDispatcher(Display display) {
			EventDispatcher dispatcher = new EventDispatcher() {
				public void put(Event event) {
					if (event instanceof HideNotifyEvent) {
						event.run();
					} else {
						super.put(event);
					}
				}
			};
			Thread thread = new Thread(dispatcher, "event-thread");
			thread.setDaemon(true);
			thread.start();
			return dispatcher;
		}

		public AlertUI createAlertUI(Alert alert) {
			return new J2SEAlertUI(alert);
		}

		public CanvasUI createCanvasUI(Canvas canvas) {
			return new J2SECanvasUI(canvas);
		}

		public CommandUI createCommandUI(Command command) {
			return new CommandImplUI(command);
		}

		public FormUI createFormUI(Form form) {
			return new J2SEFormUI(form);
		}

		public ListUI createListUI(List list) {
			return new J2SEListUI(list);
		}

		public TextBoxUI createTextBoxUI(TextBox textBox) {
			return new J2SETextBoxUI(textBox);
		}
	};

	public UIFactory getUIFactory() {
		return ui;
	}
}

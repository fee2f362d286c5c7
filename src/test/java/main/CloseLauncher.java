package main;

import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/** Child process for the window-closing job: starts the program, then closes its window on a line from stdin. */
public class CloseLauncher {
	public static void main(String[] args) throws Exception {
		Main.main(args);
		System.out.println("ready");
		System.in.read();
		SwingUtilities.invokeAndWait(() -> Main.frameMain.dispatchEvent(new WindowEvent(Main.frameMain, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(30000);
		System.exit(3);
	}
}

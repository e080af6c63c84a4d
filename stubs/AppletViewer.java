// Stand-in for a browser's applet host; it is not a browser. It creates a Monitor, hands it a
// stub whose code base and document base are the given URL, shows it in a window and calls
// init() and start(); closing the window calls stop() and destroy() and exits.
// Run after the build: java -cp target/classes stubs/AppletViewer.java [code base URL]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletViewer implements AppletStub
{
	private final URL base;

	AppletViewer(URL base)
	{
		this.base = base;
	}

	/**
	 * Always true, even before start() and after stop(), unlike a browser host.
	 */
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	// Monitor reads no parameters and needs no applet context
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) {}

	public static void main(String[] args) throws Exception
	{
		Monitor monitor = new Monitor();
		monitor.setStub(new AppletViewer(new URL(args.length > 0 ? args[0] : "http://localhost/")));
		Frame frame = new Frame("Monitor");
		frame.add(monitor);
		frame.setSize(900, 600);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				monitor.stop();
				monitor.destroy();
				System.exit(0);
			}
		});
		monitor.init();
		monitor.start();
		frame.setVisible(true);
	}
}

/*
 * Drives a Monitor applet through its AWT components in a real window, with the test acting as
 * both applet host and log service. Each test starts after init() has written its opening prompt.
 * Helpers find components by recursive search, fire item events by hand, post the Select action on
 * the system event queue, and accept the connection Monitor then makes on port 3333. Text checks
 * go through waitFor, which polls, because output arrives after the triggering call returns. After
 * each test, destroy() runs, the window is disposed and any listening socket is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each test plays the applet host (a window and a stub whose code base is http://localhost/)
// and, where it needs one, the log service on port 3333.
public class MonitorTest
{
	private final Monitor monitor = new Monitor();
	private final Frame frame = new Frame();
	private ServerSocket server;

	@Before
	public void open() throws Exception
	{
		URL base = new URL("http://localhost/");
		// Every stub method answers with the same URL, and Monitor connects to that URL's host, as
		// the later "Connecting to host localhost" line shows.
		monitor.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> base));
		frame.add(monitor);
		frame.pack();
		frame.setVisible(true);
		monitor.init();
		// Components are only inspected and Select only pressed once this prompt is visible.
		waitFor("then click select button.");
	}

	@After
	public void close() throws Exception
	{
		monitor.destroy();
		frame.dispose();
		if (server != null) server.close();
	}

	/**
	 * Searches depth first in container order, so indexes such as get(0) or get(11) depend on how
	 * Monitor lays out its components.
	 */
	private <T extends Component> List<T> all(Container parent, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	private String text()
	{
		return all(monitor, TextArea.class).get(0).getText();
	}

	private void waitFor(String expected) throws InterruptedException
	{
		// Polls up to 100 times, 50 ms apart, for about five seconds, then asserts with the
		// current text as the failure message.
		for (int i = 0; i < 100 && !text().contains(expected); i++) Thread.sleep(50);
		assertTrue(text(), text().contains(expected));
	}

	private void check(String label, boolean state)
	{
		for (Checkbox box : all(monitor, Checkbox.class)) {
			if (box.getLabel().equals(label)) {
				box.setState(state);
				// Calling setState from code notifies no item listeners, so the event is
				// dispatched by hand to reach Monitor's handler.
				box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, label,
						state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
		}
	}

	private void choose(String severity)
	{
		Choice choice = all(monitor, Choice.class).get(0);
		choice.select(severity);
		choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, severity, ItemEvent.SELECTED));
	}

	// Select is pressed on the event queue, as a click is
	private void press()
	{
		Button button = all(monitor, Button.class).get(0);
		// Posting instead of dispatching keeps the test thread free to reach accept() while the
		// event thread handles the click.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "Select"));
	}

	// presses Select and, as the log service, takes the connection it makes
	private Socket select() throws Exception
	{
		// One listening socket per test, reused by every later select(). Reuse-address lets the
		// next test rebind port 3333 right after this one closes it. The timeout makes accept fail
		// after five seconds instead of hanging.
		if (server == null) {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(3333));
			server.setSoTimeout(5000);
		}
		press();
		Socket client = server.accept();
		waitFor("Connection established!");
		return client;
	}

	private static void send(Socket client, String... lines) throws Exception
	{
		PrintWriter out = new PrintWriter(client.getOutputStream(), true);
		// Each line gets the same syslog-style timestamp and host prefix ahead of the module and
		// bracketed severity.
		for (String line : lines) out.println("May 29 13:28:12 nas1 " + line);
	}

	@Test
	public void opensWithWarningAndEveryModuleChecked()
	{
		assertEquals("warning", all(monitor, Choice.class).get(0).getSelectedItem());
		List<Checkbox> boxes = all(monitor, Checkbox.class);
		assertEquals(12, boxes.size());
		assertEquals("miscellaneous", boxes.get(11).getLabel());
		for (Checkbox box : boxes) assertTrue(box.getLabel(), box.getState());
		assertTrue(text().startsWith("Log Messages:"));
	}

	@Test
	public void selectConnectsAndShowsLinesAtWarningOrMore() throws Exception
	{
		send(select(), "raid [warning] disk degraded", "nfsd [emergency] power lost",
				"raid [debug] hidden", "raid [bogus] hidden", "raid hidden", "raid [] hidden",
				"raid [e] one letter", "] raid [error] bracket before", "hamgr [error] last");
		waitFor("last");
		assertTrue(text(), text().startsWith("Connecting to host localhost ... \nConnection established!\n"));
		assertTrue(text().contains("raid [warning] disk degraded\n"));
		assertTrue(text().contains("nfsd [emergency] power lost\n"));
		assertTrue(text().contains("] raid [error] bracket before\n"));
		assertTrue(text().contains("raid [e] one letter\n"));
		assertFalse(text().contains("hidden"));
	}

	@Test
	public void selectReconnectsWithTheChosenSeverity() throws Exception
	{
		Socket first = select();
		send(first, "raid [warning] first");
		waitFor("first");
		choose("error");
		Socket second = select();
		// End of stream on the first socket shows Monitor closed it before reconnecting.
		assertEquals(-1, first.getInputStream().read());
		send(second, "raid [warning] hidden", "raid [error] last");
		waitFor("last");
		assertFalse(text().contains("hidden"));
		// Replacing a connection through Select is not reported as a dropped one.
		assertFalse(text().contains("Connection closed!"));
	}

	// the service ends the stream, later resets it after a line; Select connects again each time
	@Test
	public void selectReconnectsAfterTheConnectionEnds() throws Exception
	{
		select().close();
		waitFor("Connection closed!");
		Socket client = select();
		send(client, "raid [error] first");
		waitFor("first");
		// A zero linger makes close() send a reset instead of an orderly end of stream.
		client.setSoLinger(true, 0);
		client.close();
		waitFor("Connection closed!");
		select();
	}

	@Test
	public void moduleBoxesHideAndBringBackLines() throws Exception
	{
		check("raid", false);
		Socket client = select();
		// nfsd has no box of its own here, so its line falls under miscellaneous.
		send(client, "raid [error] hidden", "nfsd [error] misc shown");
		waitFor("misc shown");
		check("miscellaneous", false);
		send(client, "nfsd [error] hidden", "vfs [error] vfs shown");
		waitFor("vfs shown");
		assertFalse(text().contains("hidden"));
		check("raid", true);
		check("miscellaneous", true);
		send(client, "raid [error] raid back", "nfsd [error] misc back");
		waitFor("misc back");
		assertTrue(text().contains("raid back"));
	}

	@Test
	public void selectWithNothingListeningSaysConnectionClosed() throws Exception
	{
		// Nothing is bound to the port, so the connection attempt fails and is reported as closed.
		press();
		waitFor("Connection closed!");
	}

	@Test
	public void firstLetterDecidesTheSeverity()
	{
		assertEquals(Monitor.WARNING, Monitor.getSeverity("W"));
		assertEquals(Monitor.ERROR, Monitor.getSeverity("Err"));
		assertEquals(Monitor.EMERG, Monitor.getSeverity("emerg"));
		assertEquals(Monitor.NOT_SUPPORTED, Monitor.getSeverity("bogus"));
	}

	@Test
	public void destroyClosesTheConnection() throws Exception
	{
		Socket client = select();
		monitor.destroy();
		// The timeout turns a socket that stays open into a failing read instead of a hang.
		client.setSoTimeout(5000);
		assertEquals(-1, client.getInputStream().read());
	}
}

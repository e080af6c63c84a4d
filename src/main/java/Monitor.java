import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

// The Monitor class is used to track huge amount of messages on 
// the loggin panel board.  It allows user to set a filter by 
// severity level or module name.
public class Monitor extends Applet implements Runnable, ItemListener, ActionListener
{
	// constants for severity level
	public static final int NOT_SUPPORTED = 8;
	public static final int DEBUG = 7;			// debug, ...
	public static final int INFORMATION = 6;	// informational
	public static final int NOTICE = 5;			// notice, informational
	public static final int WARNING = 4;		// warnings, improper configuration, ...
	public static final int ERROR = 3;			// errors, events errors
	public static final int CRITICAL = 2;		// hard device errors
	public static final int ALERT = 1;
	public static final int EMERG = 0;			// panic conditions
	
	// get severity level by given string
	public static int getSeverity(String s)
	{
		int result = NOT_SUPPORTED;
		// Only the first letter decides the level, so "warn", "W" and "warning" all give WARNING.
		// An empty string is not supported.
		switch(s.length() > 0 ? s.charAt(0) : ' ')
		{
			case 'D':
			case 'd':
				result = DEBUG;
				break;
			case 'I':
			case 'i':
				result = INFORMATION;
				break;
			case 'N':
			case 'n':
				result = NOTICE;
				break;
			case 'W':
			case 'w':
				result = WARNING;
				break;
			case 'E':
			case 'e':
				// "error" and "emergency" share a first letter, so the second letter tells them
				// apart: 'r' means ERROR and anything else, or none, means EMERG.
				switch(s.length() > 1 ? s.charAt(1) : ' ')
				{
				case 'R':
				case 'r':
					result = ERROR;
					break;
				default:
					result = EMERG;
					break;
				}
				break;
			case 'C':
			case 'c':
				result = CRITICAL;
				break;
			case 'A':
			case 'a':
				result = ALERT;
				break;
		}
		return result;
	}

	private TextArea field = null;
	private Socket sock = null;
	private BufferedReader reader = null;
	/**
	 * This must match the initial choice.select("warning"), or the filter would differ from what
	 * is shown.
	 */
	private int severity = WARNING;
	private final String[] NON_MISCS = { "raid", "antivirus", "audit",
			"alarm", "vfs", "hamgr", "fcddriver", "jobcontrol",
			"spinaccess", "syslog","kernellog" };

	private String[] modules = { "raid", "antivirus", "audit","alarm", "vfs",
			"hamgr", "fcddriver", "jobcontrol", "spinaccess", "syslog","kernellog", };

	private final String MISC = "miscellaneous";
	private boolean isMiscSelected = true;
	private Thread myThread = null;
	private boolean refresh = true;

	public void itemStateChanged(ItemEvent e)
	{
		String str=(String)e.getItem();
		int state=e.getStateChange();

		if (state==ItemEvent.DESELECTED) {
			if (str.equals(MISC)) {
				isMiscSelected = false;
				return;
			}
			for (int i = 0; i < modules.length; i++) {
				if (modules[i] != null && modules[i].equals(str)) {
					modules[i] = null;
				}
			}
		} else if (state==ItemEvent.SELECTED) {
			if (str.equals(MISC)) {
				isMiscSelected = true;
				return;
			}
			// The new name goes into the last free slot, which a deselect earlier emptied. A name
			// already present is left as it is.
			int j = -1;
			for (int i = 0; i < modules.length; i++) {
				if (modules[i] != null && modules[i].equals(str)) {
					return;
				}
				if (modules[i] == null) {
					j = i;
				}
			}
			modules[j] = str;
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		// Setting refresh and closing the socket ends the read loop in listenOn, which returns
		// true so run reconnects with the new filter. A thread that has ended, because its
		// connection closed or could not be made, is started again. The interrupt cuts short the
		// initial sleep; it is sent only before a connection, as an interrupt left pending would
		// make a later append to the text area fail.
		refresh = true;
		try {
			closeSocket();
			if (!myThread.isAlive()) {
				sock = null;
				myThread = new Thread(this);
				myThread.start();
			}
			if (sock == null) myThread.interrupt();
		} catch (Exception ex) {}
	}
	
	// this class listens for changes of severity choice
	class ChoiceItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e) 
		{
			String str = (String)e.getItem();
			severity = getSeverity(str);
		}
	}
	
	// this subfunction closes network connection
	private void closeSocket()
	{
		try {
			if (reader != null) reader.close();
			if (sock != null) sock.close();
		} catch(Exception e) {}
	}
	
	// entry point of the applet
	public void init() 
	{
		// set up the panels
		setLayout( new BorderLayout() );
		Panel m = new Panel();
		add( "Center", m );
		Panel s = new Panel();
		s.setLayout( new FlowLayout() );
		add( "South", s );
		
		// set up choice for severity
		Choice choice = new Choice();
		choice.addItem("debug");
		choice.addItem("informational");
		choice.addItem("notice");
		choice.addItem("warning");
		choice.addItem("error");
		choice.addItem("critical");
		choice.addItem("alert");
		choice.addItem("emergency");
		// This keeps the shown choice in step with the default severity field.
		choice.select("warning");
		choice.addItemListener(new ChoiceItemListener());
		
		s.add(new Label("Severity:"));
		s.add(choice);
		
		// add module selection panel
		Panel mPane = new Panel();
		// With a nonzero row count, GridLayout ignores the column count. The 11 modules plus
		// "miscellaneous" make 12 boxes in 11/3 = 3 rows, so there are 4 per row.
		mPane.setLayout(new GridLayout(modules.length / 3, 3));
		for (int i = 0; i < modules.length; i++) {
			String str = modules[i];
			Checkbox box = new Checkbox(str, true);
			box.addItemListener(this);
			mPane.add(box);
		}
		// add misc selection
		Checkbox misc = new Checkbox(MISC, true);
		misc.addItemListener(this);
		mPane.add(misc);
		
		// add mPane to parent panel
		s.add(new Label("  Modules:"));
		s.add(mPane);
		
		// add select button
		Button btn = new Button("Select");
		btn.addActionListener(this);
		s.add(btn);
		
		// set up text field
		m.setLayout( new BorderLayout() );
		field = new TextArea(30,40);
		field.setEditable( false );
		field.append("Log Messages:\n\n");
		m.add( "Center", field );
		
		// start new thread run by this class
		myThread = new Thread(this);
		myThread.start();
	}
	
	// entry point of the thread
	public void run()
	{
		field.append("Please select module(s) and severity and then click select button.");
		try {
			// wait for 10 mins, this is set such that to allow the user time
			//	to make selections
			Thread.sleep(600000);
		} catch (Exception e) {}
		// This stops once a connection can't be made, or ends without Select; Select then starts
		// it again. Each new connection clears the text area.
		while(refresh && listenOn())
		{ }
	}
	
	// stop the thread and close the connection when the applet is destroyed
	public void destroy()
	{
		refresh = false;
		if (sock == null) myThread.interrupt();
		closeSocket();
	}
	
	// close the connection on garbage collection
	protected void finalize()
	{
		closeSocket();
	}

	// listen on socket, receive data,
	// if notices on socket close, return,
	// if got message, output it to text area
	private boolean listenOn()
	{
		// set up socket connection to the host the applet came from
		try	{
			field.setText("");
			String name = getCodeBase().getHost();
			field.append("Connecting to host "+name+" ... \n");
			// Applets may only open sockets back to the host they were loaded from, so the code
			// base host is used.
			sock = new Socket(name, 3333);
		} catch(Exception e) {
			field.append("Connection closed!\n");
			return false;
		}
		// set up inputsteam and bufferedreader to read the messages from the socket  
		try {
			field.append("Connection established!\n");
			// set up buffered reader
			BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				
			// reader one line at a time and output the text to the field 
			String str = reader.readLine();
			// From here the read loop stops only when Select sets refresh again, a read fails or
			// the service ends the stream.
			refresh = false;
			while (!refresh && str != null)
			{
				if (isInterested(str))
					field.append(str+"\n");
				str = reader.readLine();
			}
			if (str == null) field.append("Connection closed!\n");
		} catch(Exception e) {
			field.append("Connection closed!\n");
		}
		//  close all streams
		closeSocket();		
		return true;
	}
	
	// a message line is like:
	//	May 29 13:28:12 <host>  spinaccess ... [warning] ...
	//  so we need comes out the module name and severity, the position
	//		of which should not be changed
	private boolean isInterested(String message)
	{
		//find severity
		int open = message.indexOf('[');
		int close = message.indexOf(']', open);
		if (open == -1 || close == -1) return false;
		String sev = message.substring(open+1, close);
		int level = getSeverity(sev);
		// Lower numbers are more severe, so a line is kept only when its level is at or above the
		// chosen one. An unrecognised tag maps to 8 and is always dropped, because the highest
		// threshold is 7 (debug).
		if (level > severity) return false;
		
		//find module name
		int moduleEnd = open;
		while (moduleEnd > 0 && message.charAt(moduleEnd-1) == ' ') moduleEnd--;	
		if (moduleEnd == 0) return false;
		int moduleStart = moduleEnd-1;
		while (moduleStart > 0 && message.charAt(moduleStart-1) != ' ') moduleStart--;
		// A module word at the very start of the line, with nothing before it, is rejected.
		if (moduleStart == 0) return false;

		String str = message.substring(moduleStart, moduleEnd);
		if (str == null) return false;
		for (int i = 0; i < modules.length; i++) {
			if (modules[i] != null && modules[i].equals(str)) {
				return true;
			}
		}
		
		// "miscellaneous" covers every module not in NON_MISCS, so a listed module that is
		// unchecked is never let in through this path.
		if (isMiscSelected) {
			for (int i = 0; i < NON_MISCS.length; i++) {
				if (NON_MISCS[i].equals(str)) return false;
			}
			return true;
		} else {
			return false;
		}
	}
}

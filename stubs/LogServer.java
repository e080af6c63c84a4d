// Stand-in for the appliance's log service that Monitor reads on port 3333; it is not that
// service. For each connection, in a thread of its own, it sends every line of the given file,
// then the lines appended to the file later, until the client goes away.
// Run: java stubs/LogServer.java <log file>
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class LogServer
{
	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(3333);
		while (true) {
			Socket sock = server.accept();
			new Thread(() -> send(sock, args[0])).start();
		}
	}

	// send the file's lines to one client and follow the file until the client closes
	private static void send(Socket sock, String file)
	{
		try (sock; BufferedReader in = new BufferedReader(new FileReader(file))) {
			PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			sock.setSoTimeout(500);
			while (!out.checkError()) {
				String line = in.readLine();
				if (line != null) {
					out.println(line);
					continue;
				}
				// nothing new in the file: wait half a second for more, or for the client to go
				try {
					if (sock.getInputStream().read() < 0) return;
				} catch (SocketTimeoutException e) {}
			}
		} catch (IOException e) {}
	}
}

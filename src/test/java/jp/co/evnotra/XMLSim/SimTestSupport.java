package jp.co.evnotra.XMLSim;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.evnotra.XMLSim.util.Config;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

/**
 * Runs XMLSimUi.main on a thread of its own, as the program starts, and reaches its window on the
 * UI thread. One per test JVM: GTK allows one Display per process.
 */
class SimTestSupport {
	static final long WAIT = 15000;
	static Display display;

	static void start() throws Exception {
		Thread main = new Thread(() -> XMLSimUi.main(new String[0]));
		main.setDaemon(true);
		main.start();
		waitFor("the window with every term", () -> {
			display = Display.findDisplay(main);
			if (display == null) {
				return false;
			}
			return ui(() -> {
				Tree tree = find(Tree.class);
				return tree != null && tree.getItemCount() == 3
						&& tree.getItem(2).getItemCount() == Config.termList[2].size();
			});
		});
	}

	/**
	 * Starts the program in the test's own working directory with this Config.xml, beside a copy
	 * of the project's flow/ and templates/.
	 */
	static void startWith(String config) throws Exception {
		Path base = Paths.get(System.getProperty("basedir"));
		for (String dir : new String[] {"flow", "templates"}) {
			Files.createDirectories(Paths.get(dir));
			try (DirectoryStream<Path> files = Files.newDirectoryStream(base.resolve(dir))) {
				for (Path f : files) {
					Files.copy(f, Paths.get(dir).resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.writeString(Paths.get("Config.xml"), config);
		start();
	}

	/** Runs the call on the UI thread; fails, instead of hanging, if that thread has died. */
	static <T> T ui(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		display.asyncExec(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get(WAIT, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	static void waitFor(String what, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!Boolean.TRUE.equals(check.call())) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	static <T> T find(Class<T> type) {
		return find(type, display.getShells()[0]);
	}

	private static <T> T find(Class<T> type, Control control) {
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(type, child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The state column of a term's row in the tree. */
	static String state(int group, int index) throws Exception {
		return ui(() -> find(Tree.class).getItem(group).getItem(index).getText(1));
	}

	static void waitState(int group, int index, String text) throws Exception {
		waitFor("state " + text, () -> state(group, index).equals(text));
	}

	/** Selects a term in the tree and fires the selection of the toolbar item with that text. */
	static void press(String tool, int group, int index) throws Exception {
		ui(() -> {
			Tree tree = find(Tree.class);
			tree.setSelection(tree.getItem(group).getItem(index));
			for (ToolItem item : find(ToolBar.class).getItems()) {
				if (item.getText().equals(tool)) {
					item.notifyListeners(SWT.Selection, new Event());
					return null;
				}
			}
			throw new AssertionError("no tool item " + tool);
		});
	}

	/** Waits for a log row of the term whose 概要 column holds the text. */
	static void waitLog(String term, String title) throws Exception {
		waitFor("log row " + term + " " + title, () -> ui(() -> {
			for (TableItem row : find(Table.class).getItems()) {
				if (row.getText(1).equals(term) && row.getText(3).contains(title)) {
					return true;
				}
			}
			return false;
		}));
	}

	/** Connects to a server term once its row shows no connection, and waits for it to accept. */
	static Socket connect(int port, int index) throws Exception {
		waitState(0, index, "切断");
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		s.setSoTimeout((int) WAIT);
		waitFor("accept", () -> state(0, index).startsWith("接続"));
		return s;
	}

	static void writeFramed(Socket s, String body) throws Exception {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/** Reads a client term's unframed reply up to its closing tag. */
	static String readReply(Socket s) throws Exception {
		StringBuilder text = new StringBuilder();
		InputStream in = s.getInputStream();
		byte[] b = new byte[256];
		while (text.indexOf("</reply>") < 0) {
			int n = in.read(b);
			assertTrue("connection closed before the reply", n > 0);
			text.append(new String(b, 0, n, StandardCharsets.UTF_8));
		}
		return text.toString();
	}

	/** Sends a datagram from the address and sendport of a UDP term, and returns the reply. */
	static byte[] askUdp(String from, int sendport, int port, String request) throws Exception {
		try (DatagramSocket peer = new DatagramSocket(sendport, InetAddress.getByName(from))) {
			peer.setSoTimeout((int) WAIT);
			byte[] req = request.getBytes(StandardCharsets.UTF_8);
			peer.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), port));
			DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
			peer.receive(reply);
			return Arrays.copyOf(reply.getData(), reply.getLength());
		}
	}

	static String readFramed(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}

package jp.co.evnotra.XMLSim;

import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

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
import org.eclipse.swt.widgets.TreeItem;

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

	static <T> T ui(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		display.syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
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

	static String readFramed(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}

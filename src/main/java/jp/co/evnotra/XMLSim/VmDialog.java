/*
 * Shows an SWT window that lists file names and lets the user pick one. open builds the widgets
 * and then runs its own event loop until the window is disposed. It returns after OK with a
 * selection, after Cancel, or when the window is closed. The chosen name is left in strSelected,
 * which stays null unless OK confirmed a selection. setVmList affects the list only if it is
 * called before open.
 */
package jp.co.evnotra.XMLSim;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class VmDialog {

	private Shell pShell = null;
	private int style;
	Shell sShell = null;
	List listVm = null;
	private Button buttonOK = null;
	private Button buttonCancel = null;
	private Label label = null;
	private String[] vmList = null;
	/**
	 * Only the OK handler sets this, and callers read it after open returns.
	 */
	public String strSelected = null;

	public VmDialog(Shell parent, int style, String[] vmList) {
		pShell = parent;
		this.style = style;
		this.vmList = vmList;
	}

	public void open() {
		
		sShell = new Shell(pShell,style);
		
		sShell.setText("VMﾌｧｲﾙ選択");
		sShell.setSize(new Point(521, 516));
		
		listVm = new List(sShell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		listVm.setBounds(new Rectangle(12, 31, 493, 413));

		for (int i=0; i<vmList.length; i++) {
			listVm.add(vmList[i]);
		}
		
		buttonOK = new Button(sShell, SWT.NONE);
		buttonOK.setBounds(new Rectangle(66, 452, 95, 25));
		buttonOK.setText("OK");
		buttonOK.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				// Pressing OK with no selection shows a warning and keeps the window open, so
				// strSelected is set only from a real entry.
				if (listVm.getSelection().length <=0) {
					MessageBox messageBox = new MessageBox(sShell, SWT.OK | SWT.ICON_WARNING);
					messageBox.setMessage("VMﾌｧｲﾙを選択してください");
					messageBox.open();
					return;
				}
				strSelected = listVm.getSelection()[0];
				sShell.dispose();
				System.out.println("widgetSelected()");
			}
		});
		
		buttonCancel = new Button(sShell, SWT.NONE);
		buttonCancel.setBounds(new Rectangle(325, 455, 104, 22));
		buttonCancel.setText("ｷｬﾝｾﾙ");
		buttonCancel.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				sShell.dispose();
				System.out.println("widgetSelected()");
			}
		});
		
		label = new Label(sShell, SWT.NONE);
		label.setBounds(new Rectangle(15, 11, 491, 14));
		label.setText("VMﾌｧｲﾙを選択し、OKをクリックしてください。");
		sShell.open();
		Display display = pShell.getDisplay();
		// Blocks the caller by pumping the parent display's events until a handler, or closing the
		// window, disposes the shell.
		while (!sShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public void setVmList(Object[] vmList) {
		// Copies the elements into a String array, and a non-String element makes Arrays.copyOf
		// throw ArrayStoreException.
		this.vmList = Arrays.copyOf(vmList, vmList.length, String[].class);
	}
}

/*
 * Runs an SWT desktop window that simulates XML message exchange with the server, client and UDP
 * terminals defined in Config.xml, and shows their state and traffic. main loads the configuration
 * and templates, builds the window and then calls initTree, which creates one UiSocket per
 * configured terminal plus one shared listener or UDP receiver per distinct port. The sockets
 * report back through the SocketEvent callbacks. Received bodies go to processMessage, which walks
 * a workflow chain and has sendMessage render a reply template and send it. Every event is
 * recorded as a Log row in the table. The tree row order, termList and Config.termList are all
 * indexed by the same terminal type and uid, so the three must stay aligned.
 */
package jp.co.evnotra.XMLSim;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.evnotra.XMLSim.flow.ResponseCreateException;
import jp.co.evnotra.XMLSim.flow.TemplateFactory;
import jp.co.evnotra.XMLSim.flow.WorkFlowFactory;
import jp.co.evnotra.XMLSim.flow.WorkTemplate;
import jp.co.evnotra.XMLSim.flow.WorkflowException;
import jp.co.evnotra.XMLSim.socket.SocketEvent;
import jp.co.evnotra.XMLSim.socket.UiSocket;
import jp.co.evnotra.XMLSim.util.Config;
import jp.co.evnotra.XMLSim.util.ConfigException;
import jp.co.evnotra.XMLSim.util.TermInfo;
import jp.co.evnotra.XMLSim.util.XMLDocument;
import jp.co.evnotra.XMLSim.util.XMLDocumentException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class XMLSimUi implements SocketEvent {
	/**
	 * One log entry. Its position in logList equals its row index in the table, and the table's
	 * selection listener relies on that match.
	 */
	private class Log {
		public static final int LOG_NORMAL = 0;
		public static final int LOG_WARNING = 1;
		public static final int LOG_FATAL = 2;

		public int level;
		/**
		 * The timestamp is taken when the entry is constructed, not when it is added or displayed.
		 */
		public String strStamp = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM).format(new Date());
		public String strTerm;
		public String strCategory;
		public String strTitle;
		public String strBody;

		public Log(int level,String strTerm,String strCategory,String strTitle,String strBody)
		{
			this.level = level;
			this.strTerm = strTerm;
			this.strCategory = strCategory;
			this.strTitle = strTitle;
			this.strBody = strBody;
		}
	}
	/**
	 * Holds one list per terminal type, indexed by TermInfo.TermServer, TermClient and TermUdp.
	 * Entry i of each list is the UiSocket for entry i of Config.termList of that type, so type
	 * and uid address both arrays.
	 */
	private ArrayList	termList[] = {new ArrayList(0),new ArrayList(0),new ArrayList(0)};	// 端末リスト
	/**
	 * Holds one listening UiSocket per distinct server port; it is created with the uid of the
	 * first server term using that port.
	 */
	private ArrayList	serverListener = new ArrayList(0);									//サーバ待受用
	/**
	 * Holds one receiving UiSocket per distinct UDP port; it is created with the uid of the first
	 * UDP term using that port.
	 */
	private ArrayList	udpReceiver = new ArrayList(0);										//UDP待受用
	/**
	 * Kept in step with the table rows by AddLog and the clear button, which always change both
	 * together.
	 */
	private ArrayList	logList = new ArrayList(0);											//ログ一覧

    Shell 		sShell = null;  /*  @jve:decl-index=0:visual-constraint="10,10" */
    private ToolBar toolBar = null;
    SashForm 	sashForm = null;
    private Text textLog = null;
    private Tree tree = null;
    /**
     * orgBounds and orgSize record the initial layout, and the resize listener adds the shell's
     * size change to them.
     */
    Rectangle 	orgBounds;
    Point		orgSize;
    private Table table = null;
	WorkFlowFactory flowFactory = null;
	private TemplateFactory templateFactory = null;
	
	/**
	 * Builds the toolbar with the exit, break, connect, disconnect, send-file and clear buttons.
	 * Most buttons act on the terminal currently selected in the tree through the same helpers
	 * that the tree's popup menu uses.
	 */
	private void createToolBar()
	{
        toolBar = new ToolBar(sShell, SWT.NONE);
        toolBar.setBounds(new Rectangle(0,0,850,27));
        ToolItem toolExit = new ToolItem(toolBar, SWT.PUSH);
        toolExit.setText("\u7D42\u4E86");		//終了
        new ToolItem(toolBar, SWT.SEPARATOR);
        toolExit.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                System.out.println("widgetSelected()"); //$NON-NLS-1$
                MessageBox messageBox = new MessageBox(sShell, SWT.ICON_QUESTION
                        | SWT.YES | SWT.NO);
                //	"XMLｼﾐｭﾚｰﾀを終了してよろしいですか?"
                messageBox.setMessage("XML\uFF7C\uFF90\uFF6D\uFF9A\uFF70\uFF80\u3092\u7D42\u4E86\u3057\u3066\u3088\u308D\u3057\u3044\u3067\u3059\u304B?"); 
//              終了
                messageBox.setText("\u7D42\u4E86");	
                int response = messageBox.open();							//	メッセージを出す
                // The process exits only on YES; any other answer leaves the window running.
                if (response == SWT.YES)
                {
                	System.exit(0);
                }
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });		

        ToolItem toolBreak = new ToolItem(toolBar, SWT.PUSH);
//      ﾌﾞﾚｰｸ
        toolBreak.setText("\uFF8C\uFF9E\uFF9A\uFF70\uFF78");	
        // Toggles or sets the break state on the selected terminal's socket and redraws its row.
        // While in break, sendMessage skips automatic replies.
        toolBreak.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
    			UiSocket usock = getSelectedTerm();									//	選択されている送信先取得
    			if(usock==null) {													//	選択されていない場合
    				return;															//	終了
    			}
    			usock.setBreak();													//	ﾌﾞﾚｰｸ
    			refreshTree(usock.getType(),usock.getuId());						//	画面更新
                System.out.println("widgetSelected()"); //$NON-NLS-1$
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });	
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem toolConnect = new ToolItem(toolBar, SWT.PUSH);
//      接続
        toolConnect.setText("\u63A5\u7D9A");
        toolConnect.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
            	connectSock();							//socket接続
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });	
        ToolItem toolCut = new ToolItem(toolBar, SWT.PUSH);
//      切断
        toolCut.setText("\u5207\u65AD");
        toolCut.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
            	cutSock();								//socket切断
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });	
        ToolItem toolSendFile = new ToolItem(toolBar, SWT.PUSH);
//      ﾌｧｲﾙ送信
        toolSendFile.setText("\uFF8C\uFF67\uFF72\uFF99\u9001\u4FE1");
        toolSendFile.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
            	sendFile();								// 	電文送信
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });	
        new ToolItem(toolBar, SWT.SEPARATOR);
        ToolItem toolClear = new ToolItem(toolBar, SWT.PUSH);
//      ｸﾘｱ
        toolClear.setText("\uFF78\uFF98\uFF71");
        // Clears logList and the table together so that the row indices keep matching the log
        // indices.
        toolClear.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                logList.clear();											//	ログリストクリア
                table.removeAll();												//	送受信ﾘｽﾄ全項目削除
                table.deselectAll();											//	選択解除
            	textLog.setText("");											//	メッセージログクリア
                System.out.println("widgetSelected()"); //$NON-NLS-1$
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });	
	}

	/**
	 * The SashForm's children are stacked vertically in creation order: tree, then table, then log
	 * text. The three weights must therefore list one entry per child, giving three equal panes.
	 */
	private void createSashForm() {
        sashForm = new SashForm(sShell,SWT.NONE);
        sashForm.setOrientation(SWT.VERTICAL);
        createTree();											//	ツリー作成
        sashForm.setBounds(new Rectangle(0,27,850,545));
        // Saved only after setBounds, so the resize listener starts from the 850x545 area placed
        // below the 27-pixel toolbar.
        orgBounds = sashForm.getBounds();						//	元のサイズを保存
        System.out.println("orgBounds("+orgBounds.x+","+orgBounds.y+","+orgBounds.width+","+orgBounds.height+")");
        createTable();											//	リスト作成
        textLog = new Text(sashForm, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.READ_ONLY);
        sashForm.setWeights(new int[] {1, 1, 1});
	}
	/*
	 * ツリーの作成
	 */
	private void createTree () {
        // There are five columns: name, status, IP, port and send port. refreshTree fills them as
        // a five-element string array in this same order.
        tree = new Tree(sashForm,SWT.BORDER);
        tree.setHeaderVisible(true);
        TreeColumn column1 = new TreeColumn(tree, SWT.LEFT); 
//      名前 
        column1.setText("\u540D\u524D");
        column1.setWidth(200);
        TreeColumn column2 = new TreeColumn(tree, SWT.CENTER); 
//      状態 
        column2.setText("\u72B6\u614B");
        column2.setWidth(100);
        TreeColumn column3 = new TreeColumn(tree, SWT.RIGHT); 
//      IPｱﾄﾞﾚｽ
        column3.setText("IP\uFF71\uFF84\uFF9E\uFF9A\uFF7D");
        column3.setWidth(200);
        TreeColumn column4 = new TreeColumn(tree, SWT.RIGHT); 
//      ﾎﾟｰﾄ
        column4.setText("\uFF8E\uFF9F\uFF70\uFF84");
        column4.setWidth(100);
        TreeColumn column5 = new TreeColumn(tree, SWT.RIGHT); 
//      送信ﾎﾟｰﾄ
        column5.setText("\u9001\u4FE1\uFF8E\uFF9F\uFF70\uFF84");
        column5.setWidth(100);
	}
	/*
	 * ツリークリア
	 */
	private void clearTree() {
		// UiSocket.setStop is called before every per-socket cut or close, in the shutdown path
		// that main runs after the window is disposed.
		UiSocket.setStop();
		for(int j=0; j<termList[TermInfo.TermServer].size(); j++) {					// サーバ接続を切断
			((UiSocket)(termList[TermInfo.TermServer].get(j))).cut();
		}
		for(int j=0; j<termList[TermInfo.TermClient].size(); j++) {					// クライアント接続を切断
			((UiSocket)(termList[TermInfo.TermClient].get(j))).cut();
		}
		for(int j=0; j<serverListener.size(); j++) {				// サーバ待受可能を切断
			((UiSocket)(serverListener.get(j))).close();
		}
		for(int j=0; j<udpReceiver.size(); j++) {					// UDP待受可能を切断
			((UiSocket)(udpReceiver.get(j))).close();
		}
	}
	/*
	 * ツリー初期化
	 */
	private void initTree() {
		UiSocket socket;
		TermInfo termInfo;
		// The root items are added in the order server, client, UDP, because tree.getItem(type)
		// and tree.indexOf(parent) use the root index as the terminal type.
		TreeItem item = new TreeItem(tree, SWT.NULL);
		item.setText("Sever");													//サーバ設定
		// Each child tree item must exist before refreshTree runs, because refreshTree looks it up
		// by tree.getItem(type).getItem(i).
		for(int i=0; i<Config.termList[TermInfo.TermServer].size(); i++)
		{
			new TreeItem(item, SWT.NULL);
			termInfo = (TermInfo)Config.termList[TermInfo.TermServer].get(i);
			socket = new UiSocket(TermInfo.TermServer,i,this,sShell.getDisplay());				//サーバ毎に要素作成
			termList[TermInfo.TermServer].add(socket);
			refreshTree(TermInfo.TermServer,i);													//	ツリー更新
			
			// This is a linear search for an existing listener on the same port. For example, two
			// server terms both on port 5000 share one listener, which carries uid 0 of the first
			// of them.
			boolean b = false;
			for(int j=0; j<serverListener.size(); j++) {
				if(termInfo.port == ((UiSocket)(serverListener.get(j))).getPort()) {
					b = true;
					break;
				}
			}
			if(!b) {
				UiSocket listenersocket =new UiSocket(TermInfo.TermListener,i,this,sShell.getDisplay());	//ポート毎に要素作成
				serverListener.add(listenersocket);
				listenersocket.listen(termInfo.port);								//ポートを待受可能にする
			}
		}
		item = new TreeItem(tree, SWT.NULL);
		item.setText("Client");													//クライアント設定
		for(int i=0; i<Config.termList[TermInfo.TermClient].size(); i++)
		{
			new TreeItem(item, SWT.NULL);
			
			termInfo = (TermInfo)Config.termList[TermInfo.TermClient].get(i);
			socket = new UiSocket(TermInfo.TermClient,i,this,sShell.getDisplay());				//クライアント毎に要素作成
			termList[TermInfo.TermClient].add(socket);
			refreshTree(TermInfo.TermClient,i);													//	ツリー更新
			// Client terms start connecting immediately. The outcome arrives later through
			// processConnect.
			socket.connect(termInfo.strIp,termInfo.port);			
		}
		item = new TreeItem(tree, SWT.NULL);
		item.setText("Udp");													// UDP設定
		for(int i=0; i<Config.termList[TermInfo.TermUdp].size(); i++)
		{
			new TreeItem(item, SWT.NULL);
			
			termInfo = (TermInfo)Config.termList[TermInfo.TermUdp].get(i);
			socket = new UiSocket(TermInfo.TermUdp,i,this,sShell.getDisplay());				//	UDP毎に要素作成
			termList[TermInfo.TermUdp].add(socket);
			refreshTree(TermInfo.TermUdp,i);													//	ツリー更新
			
			// The same port deduplication applies as for servers, so several UDP terms on one port
			// share a single receiver.
			boolean b = false;
			for(int j=0; j<udpReceiver.size(); j++) {
				if(termInfo.port == ((UiSocket)(udpReceiver.get(j))).getPort()) {
					b = true;
					break;
				}
			}
			if(!b) {
				UiSocket receiversocket =new UiSocket(TermInfo.TermUdpReceiver,i,this,sShell.getDisplay());		//ポート毎に要素作成
				udpReceiver.add(receiversocket);
				receiversocket.receivePacket(termInfo.port);				//ポートを待受可能にする
			}
		}

        // Only prints the selection for tracing. Child items print as "index+item" and root items
        // as "index:item"; a root-only selection returns early because getSelectedTerm yields
        // null.
        tree.addListener (SWT.Selection, new Listener () {
        	public void handleEvent (Event e) {
    			UiSocket usock = getSelectedTerm();									//	選択されている送信先取得
    			if(usock==null) {													//	選択されていない場合
    				return;															//	終了
    			}
    			String string = "";
    			TreeItem [] selection = tree.getSelection ();
    			for (int i=0; i<selection.length; i++) {
    				TreeItem p = selection[i].getParentItem ();
    				if(p != null) {
    		    		string += p.indexOf (selection [i]) + "+" + selection [i] + " ";
    				}
    				else
    				{
    		    		string += tree.indexOf (selection [i]) + ":" + selection [i] + " ";
    				}
    			}
    			System.out.println("Selection={" + string + "}");
        	}
        });
        // Builds a fresh popup menu on each right-click, with the same actions as the toolbar, and
        // runs a nested event loop until the menu is hidden. The menu is then disposed, so no menu
        // persists between clicks.
        tree.addListener (SWT.MenuDetect, new Listener () {
        	public void handleEvent (Event event) {
        		Display display = Display.getDefault();
        		Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
	        	MenuItem itemBreak = new MenuItem(menu,SWT.PUSH);
//	        	ﾌﾞﾚｰｸ
	        	itemBreak.setText("\uFF8C\uFF9E\uFF9A\uFF70\uFF78");
	        	itemBreak.addListener(SWT.Selection,new Listener(){
	        		public void handleEvent(Event e){
	        			setBreak();
	        		}
	        	});
	        	new MenuItem(menu, SWT.SEPARATOR);
	        	MenuItem itemConnect = new MenuItem(menu,SWT.PUSH);
//	        	接続
	        	itemConnect.setText("\u63A5\u7D9A");							
	        	itemConnect.addListener(SWT.Selection,new Listener(){
	        		public void handleEvent(Event e){
	        			connectSock();
	        		}
	        	});
	        	MenuItem itemCut = new MenuItem(menu,SWT.PUSH);
//	        	切断
	        	itemCut.setText("\u5207\u65AD");
	        	itemCut.addListener(SWT.Selection,new Listener(){
	        		public void handleEvent(Event e){
	        			cutSock();
	        		}
	        	});
	        	new MenuItem(menu, SWT.SEPARATOR);
	        	MenuItem itemSendFile = new MenuItem(menu,SWT.PUSH);
//	        	ﾌｧｲﾙ送信
	        	itemSendFile.setText("\uFF8C\uFF67\uFF72\uFF99\u9001\u4FE1");
	        	itemSendFile.addListener(SWT.Selection,new Listener(){
	        		public void handleEvent(Event e){
	        			sendFile();
	        		}
	        	});
	        	
	        	menu.setLocation (event.x, event.y);
	        	menu.setVisible (true);
	        	while (!menu.isDisposed () && menu.isVisible ()) {
	        		if (!display.readAndDispatch ()) display.sleep ();
	        	}
	        	menu.dispose ();
        	}
        });
   	}
	
	/*
	 * ツリー選択アイテムに対するソケット構造体取得
	 * 
	 * @return UiSocket　		選択していない場合null
	 */
	private UiSocket getSelectedTerm() {
		// Only the first selected item is used. A root item has no parent and so yields null, as
		// does an empty selection.
		UiSocket usock = null;
		TreeItem [] selection = tree.getSelection ();
		if(selection.length>0) {
			TreeItem p = selection[0].getParentItem ();
			if(p != null) {
	    		// The parent's root index is the terminal type, and the child's index under it is
	    		// the uid into termList.
	    		usock = (UiSocket)termList[tree.indexOf(p)].get(p.indexOf (selection [0]));
			}
		}
		return usock;
	}
	
	private void createTable()
	{
        table = new Table(sashForm, SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableColumn tableColumn = new TableColumn(table, SWT.NONE);
//      時間
        tableColumn.setWidth(130);
        tableColumn.setResizable(false);
        tableColumn.setText("\u6642\u9593");	
        TableColumn tableColumn1 = new TableColumn(table, SWT.NONE);
//      端末
        tableColumn1.setWidth(100);
        tableColumn1.setText("\u7AEF\u672B");
        TableColumn tableColumn2 = new TableColumn(table, SWT.NONE);
//      分類
        tableColumn2.setWidth(100);
        tableColumn2.setText("\u5206\u985E");
        TableColumn tableColumn3 = new TableColumn(table, SWT.NONE);
//      概要
        tableColumn3.setWidth(400);
        tableColumn3.setText("\u6982\u8981");
        // Shows the full log for the clicked row. This works because row idx and logList index idx
        // refer to the same entry.
        table.addListener (SWT.Selection, new Listener () {
            public void handleEvent (Event e) {
            	String string = "";
            	int idx = table.getSelectionIndex ();
            	if(idx >= 0) {
            		Log log = (Log)logList.get(idx);						//	ログを表示
            		textLog.setText(log.strStamp + "\t" + log.strTerm + "\t" + log.strCategory + "\t" + log.strTitle + "\r\n" + log.strBody);
            	}
            	System.out.println("Selection={" + string + "}");
        	}
        });			
	}

	/**
	 * Startup order matters: the configuration and templates are loaded first, then the shell is
	 * built and opened, then initTree runs, since it needs the tree widgets and the shell's
	 * Display. clearTree runs only after the event loop ends on disposal.
	 */
	public static void main(String[] args) {
        Display display = Display.getDefault();
        XMLSimUi thisClass = new XMLSimUi();
        thisClass.flowFactory = new WorkFlowFactory();						//ワークフローファクトリ
        thisClass.templateFactory = new TemplateFactory();
        String strError = null;
        try
        {
        	// A ConfigException from either call, or a ResponseCreateException from template
        	// initialisation, sets strError and aborts startup with a message box.
        	Config.init("./Config.xml");										//設定読み込み
        	thisClass.templateFactory.init();
        }
        catch(ConfigException e) {
        	strError = "\u8A2D\u5B9A\uFF8C\uFF67\uFF72\uFF99(./Config.xml)\u7570\u5E38";	//設定ﾌｧｲﾙ異常
        	e.printStackTrace();
        }
        catch(ResponseCreateException  e) {
        	strError = "Velocity\u521D\u671F\u5316\u5931\u6557";
        	e.printStackTrace();
        }
        // On a startup error the message box is shown on a bare Shell and the process exits,
        // whichever button is pressed.
        if(strError!=null) {
        	Shell shell = new Shell();
        	MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.YES | SWT.ABORT);
        	messageBox.setMessage("XML\uFF7C\uFF90\uFF6D\uFF9A\uFF70\uFF80\u8D77\u52D5\u5931\u6557(" + strError + ")");									//XMLｼﾐｭﾚｰﾀ起動失敗
            messageBox.setText("\u7D42\u4E86");		//終了
            messageBox.open();												//	メッセージを出す
            System.exit(0);
        }
        else
        {
        	thisClass.createSShell();										// ウィンドウ表示
	        thisClass.sShell.open();
	        thisClass.initTree();											// ツリー初期化
	        // This is the standard SWT loop. It dispatches events until the shell is disposed,
	        // which happens once the close listener allows the close.
	        while (!thisClass.sShell.isDisposed()) {
	            if (!display.readAndDispatch())
	                display.sleep();
	        }
	        thisClass.clearTree();											// ツリー終了処理
	        display.dispose();
        }
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
        // The layout is set to null below, so the toolbar and SashForm keep the absolute bounds
        // given to them, and only the resize listener moves the SashForm.
        sShell = new Shell();
        sShell.setText("XML\u30B7\u30DF\u30E5\u30EC\u30FC\u30BF(V1.0.0)");
        sShell.setImage(new Image(Display.getCurrent(), this.getClass().getResourceAsStream("/2831240728.jpg")));
        createToolBar();
        createSashForm();
        sShell.setLayout(null);
        sShell.setSize(new Point(860, 607));
        orgSize = sShell.getSize();
        System.out.println("orgSize("+orgSize.x+","+orgSize.y+")");
        // The SashForm is grown or shrunk by the shell's size change. For example, resizing from
        // 860x607 to 1000x700 gives the SashForm bounds (0,27,990,638).
        sShell.addControlListener(new ControlAdapter() {
        	public void controlResized (ControlEvent event) {
            	Point p = sShell.getSize();
            	sashForm.setBounds(new Rectangle(orgBounds.x,
            			orgBounds.y,orgBounds.width+(p.x-orgSize.x),
            			orgBounds.height+(p.y-orgSize.y)));
            	p.x = p.x - sShell.getBorderWidth() * 2 - 4;
            	System.out.println("controlResized");
            }
        });
        // Vetoes the close through e.doit unless the user confirms. On YES the shell is disposed,
        // which ends the loop in main.
        sShell.addListener(SWT.Close, new Listener(){
            public void handleEvent(Event e) {
	            MessageBox messageBox = new MessageBox(sShell, SWT.ICON_QUESTION
	                    | SWT.YES | SWT.NO);
//              XMLｼﾐｭﾚｰﾀを終了してよろしいですか?"
	            messageBox.setMessage("XML\uFF7C\uFF90\uFF6D\uFF9A\uFF70\uFF80\u3092\u7D42\u4E86\u3057\u3066\u3088\u308D\u3057\u3044\u3067\u3059\u304B?");
//	          終了
	            messageBox.setText("\u7D42\u4E86");
	            int response = messageBox.open();
	            if (response == SWT.YES)
	            {
	            	e.doit = true;
	            }
	            else
	            {
	            	e.doit = false;
	            }
            }
        });	
	}
	
	/**
	 * Appends to logList and adds a table row in the same call, keeping the two index-aligned. The
	 * row colour follows the level: normal is white, warning is yellow, and any other level is
	 * red.
	 */
	private void AddLog(Log log) {
		logList.add(log);
		TableItem it = new TableItem(table, SWT.NONE);
    	it.setText(new String[] {log.strStamp,log.strTerm,log.strCategory,log.strTitle});
    	if(log.level == Log.LOG_NORMAL) {
    		it.setBackground(new Color(sShell.getDisplay(), 0xFF, 0xFF, 0xFF));
    	}
    	else if(log.level == Log.LOG_WARNING) {
    		it.setBackground(new Color(sShell.getDisplay(), 0xFF, 0xFF, 0x00));
    	}
    	else {
    		it.setBackground(new Color(sShell.getDisplay(), 0xFF, 0x00, 0x00));
    	}
	}
	
	/**
	 * Redraws one terminal row from its configuration and socket state. type and uid must be a
	 * terminal type and index, never a listener or receiver type; processError maps those types
	 * first.
	 */
	private void refreshTree(int type,int uid) {
  		TermInfo termInfo = (TermInfo)Config.termList[type].get(uid);
  		TreeItem subItem = tree.getItem(type).getItem(uid);
 		String[] s = new String[] {termInfo.strName,"",termInfo.strIp,termInfo.port+"",""};
 		// Server and client rows show connected (green) or disconnected (white), with a break
 		// marker appended in either case, and have no send port. UDP rows show no status but do
 		// show their send port.
 		if(type<=TermInfo.TermClient) {
 			if(((UiSocket)termList[type].get(uid)).inAction()){
 				subItem.setBackground(new Color(sShell.getDisplay(), 0x00, 0xFF, 0x00));
//				接続
 				s[1] = "\u63A5\u7D9A"; 
 		  		if(((UiSocket)termList[type].get(uid)).inBreak()){
//					ﾌﾞﾚｰｸ
 		  			s[1] += "(\uFF8C\uFF9E\uFF9A\uFF70\uFF78)";		
 				}
 			}
 			else {
 				subItem.setBackground(new Color(sShell.getDisplay(), 0xFF, 0xFF, 0xFF));
//	 			切断
 				s[1] = "\u5207\u65AD";	
 		  		if(((UiSocket)termList[type].get(uid)).inBreak()){
//	 				ﾌﾞﾚｰｸ
 		  			s[1] += "(\uFF8C\uFF9E\uFF9A\uFF70\uFF78)";
 				}
 			}
 			s[4] = "-";
 		}
 		else {
 			s[1] = "-";
     		s[4] = termInfo.sendport + "";
 		}
 		subItem.setText(s);
	}

	/**
	 * ソケット受付通知
	 * @param uid		登録リストのID(型は sock の type による。)
	 * @param sock		ソケット
	 */
	public void processAccept(int uid,Socket sock) {
		//IPｱﾄﾞﾚｽ、ﾎﾟｰﾄ一致を探す
		for(int j=0; j<termList[TermInfo.TermServer].size(); j++) {
			// Config.termList and termList share the index j, so the configuration entry and the
			// socket can be read side by side.
			TermInfo termInfo = (TermInfo)Config.termList[TermInfo.TermServer].get(j);
			// A term matches when the remote host IP equals its configured IP and the local port
			// the connection arrived on equals its configured port.
			if(	sock.getInetAddress().getHostAddress().equals(termInfo.strIp) &&
				sock.getLocalPort() == termInfo.port) {	//定義発見
				// The accepted socket goes to the first matching term that is not already active.
				// For example, if two terms share an IP and port, the second connection goes to
				// the second term.
				if(!((UiSocket)termList[TermInfo.TermServer].get(j)).inAction()) {		//未接続
					((UiSocket)termList[TermInfo.TermServer].get(j)).accept(sock);
					refreshTree(TermInfo.TermServer,j);	//	ツリー更新
//					接続
					AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u63A5\u7D9A","\u63A5\u7D9A\u958B\u59CB",""));
					return;
				}
			}
		}
		// This point is reached when no term matched, or when all matching terms were busy. The
		// connection is logged as a warning and then closed.
		AddLog(new Log(Log.LOG_WARNING,"","\u63A5\u7D9A","未定義接続(" + sock.getInetAddress().getHostAddress() + ":" + sock.getLocalPort() + ")を拒否","")); // 未定義接続 拒否 
		try {
			sock.close();						//未定義接続をアクセプトしたのでクローズする。
			sock = null;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 接続完了通知
	 * @param uid		登録リストのID(型は sock の type による。)
	 */
	public void processConnect(int uid,boolean bSuccess,String strErr) {
		// uid is always treated as a client index here, because only client sockets initiate
		// connections.
		refreshTree(TermInfo.TermClient,uid);	//	ツリー更新
		TermInfo termInfo = (TermInfo)Config.termList[TermInfo.TermClient].get(uid);
		if(bSuccess) {
//			接続
			AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u63A5\u7D9A","\u63A5\u7D9A\u958B\u59CB","")); 
		}
		else {
//			接続失敗
			AddLog(new Log(Log.LOG_WARNING,termInfo.strName,"\u63A5\u7D9A","\u63A5\u7D9A\u5931\u6557(" + strErr + ")","")); 
//			接続失敗
			textLog.append("\u63A5\u7D9A\u5931\u6557(" + strErr + ")\r\n");
		}
	}

	/**
	 * ソケット受信通知
	 * @param uid		登録リストのID(型は sock の type による。)
	 * @param header	ヘッダ部
	 * @param body		ボディ部
	 * @param footer	フッタ部
	 */
	public void processReceive(int type,int uid,byte[] header,byte[] body,byte[] footer) {
		// Only the body bytes are forwarded to message processing.
		TermInfo termInfo = (TermInfo)Config.termList[type].get(uid);
		processMessage(termInfo,body);					//	メッセージ処理
	}

	/**
	 * 切断検出通知
	 * @param uid		登録リストのID
	 */
	public void processError(int type,int uid,String strErr) {
		// A port listener (3) or UDP receiver (4) carries the uid of the first term on its port.
		if(type == TermInfo.TermListener) type = TermInfo.TermServer;
		if(type == TermInfo.TermUdpReceiver) type = TermInfo.TermUdp;
		// After the type mapping above, a listener or receiver error refreshes and logs against
		// the first term on its port.
		refreshTree(type,uid);					//	ツリー更新
		TermInfo termInfo = (TermInfo)Config.termList[type].get(uid);
//		切断
		AddLog(new Log(Log.LOG_WARNING,termInfo.strName,"\u5207\u65AD","\u5207\u65AD\u691C\u51FA(" + strErr + ")","")); 
	}

	/**
	 * UDPデータ受信通知
	 * @param uid		登録リストのID
	 * @param packet	受信データ
	 */
	public void processReceivePacket(int uid,DatagramPacket packet) {
		//IPｱﾄﾞﾚｽ、ﾎﾟｰﾄ一致を探す
		// uid is that of the first UDP term on the receiver's port, which gives the port. The term
		// is matched on the packet's source IP and that port, and only the first match is handled.
		int port = ((TermInfo)Config.termList[TermInfo.TermUdp].get(uid)).port;
		// Only terms whose index is also present in termList are searched, so termList and
		// Config.termList must have the same length per type.
		for(int j=0; j<termList[TermInfo.TermUdp].size(); j++) {
			TermInfo termInfo = (TermInfo)Config.termList[TermInfo.TermUdp].get(j);
			if(	packet.getAddress().getHostAddress().equals(termInfo.strIp) &&
				port == termInfo.port) {	//定義発見
				// The stream is limited to getLength, because the DatagramPacket buffer may be
				// larger than the datagram actually received.
				ByteArrayInputStream bi = new ByteArrayInputStream(packet.getData(),0,packet.getLength());
				try {
					termInfo.clsHeaderFilter.readHeader(bi);
					// The header is read first because the header filter supplies the body size
					// passed to the body filter. The footer is then consumed from the remaining
					// bytes.
					byte[] body = termInfo.clsBodyFilter.readBody(bi,termInfo.clsHeaderFilter.getBodySize());
					termInfo.clsFooterFilter.readFooter(bi);
					
					processMessage(termInfo,body);			//	メッセージ処理
				}
				catch(Exception ex) {
					AddLog(new Log(Log.LOG_WARNING,termInfo.strName,"\uFF8A\uFF9F\uFF79\uFF6F\uFF84\u53D7\u4FE1","不正データ",new String(packet.getData())));	//不正データ
				}
				// The method returns after the first matching term, whether or not parsing
				// succeeded.
				return;
			}
		}
		AddLog(new Log(Log.LOG_WARNING,"","\uFF8A\uFF9F\uFF79\uFF6F\uFF84\u53D7\u4FE1","未定義接続先(" + packet.getAddress().getHostAddress() + ":" + port + ")" ,new String(packet.getData()))); // 未定義接続 
	}

	/**
	 * 端末から受信したメッセージの処理
	 * @param termInfo  端末設定
	 * @param msgBody   メッセージボディ
	 */
	private void processMessage(TermInfo termInfo,byte[] msgBody){
		// A term with an empty strWorkFlow is only logged as an untitled receive, and nothing is
		// sent back.
		if(!termInfo.strWorkFlow.equals("")) {									// ワークフロー設定が有る
			try {
				XMLDocument receiveDoc = new XMLDocument(msgBody);				// 	読み込み
				String nextFile = "";
				// Gets the first workflow step that accepts the received document. null means no
				// step matched.
				XMLDocument nextWork = WorkFlowFactory.getNextWorkX(
						termInfo.strWorkFlow,receiveDoc,null);
				if(nextWork != null) {										// 受信できる。
					nextFile = nextWork.getTagText("properties/nextFile");
					// Follows the nextFile chain. For example, if step A names B and B's nextFile
					// is empty, the loop stops on B. If B returns null, nextWork ends as null and
					// the message is logged as undefined data.
					while(!nextFile.equals("") && nextWork != null) {		//	ワークを飛ぶ
						nextWork = WorkFlowFactory.getNextWorkX(
								nextFile,receiveDoc,null);
						if(nextWork != null) {
							nextFile = nextWork.getTagText("properties/nextFile");
						}
					}
				}
				if(nextWork != null) {
					String strTitle = nextWork.getTagText("properties/receiveName");
					// The received entry is titled from receiveName, falling back to the untitled
					// label.
					if(strTitle.equals("")) {
						strTitle = "\u7121\u984C";					//無題
					}					
//          		受信
					AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u53D7\u4FE1",strTitle,new String(msgBody)));
					// The reply template comes from nextWork, so strVm is passed as null.
					sendMessage(termInfo,null,receiveDoc,nextWork);	//	メッセージ送信
				}
				else {
					AddLog(new Log(Log.LOG_WARNING,termInfo.strName,"\u53D7\u4FE1","\u672A\u5B9A\u7FA9\u30C7\u30FC\u30BF",new String(msgBody)));	//未定義データ
				}
			}
			catch(XMLDocumentException e) {
				AddLog(new Log(Log.LOG_WARNING,termInfo.strName,"\u53D7\u4FE1","\u4E0D\u6B63\u30C7\u30FC\u30BF",new String(msgBody)));	//不正データ
				e.printStackTrace();
			}
			catch(WorkflowException e) {
				// A WorkflowException is logged as a normal untitled receive rather than as a
				// warning, and no reply is sent.
				e.printStackTrace();
//				受信,無題
				AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u53D7\u4FE1","\u7121\u984C",new String(msgBody)));	
			}
		}
		else {
//			受信,無題
			AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u53D7\u4FE1","\u7121\u984C",new String(msgBody)));	
		}
	}

	/**
	 * 端末に送信
	 * @param termInfo  端末設定
	 * @param strVm     送信テンプレート
	 * @param receiveDoc 受信メッセージ
	 * @param nextWork  次遷移
	 */
	private void sendMessage(TermInfo termInfo,String strVm,XMLDocument receiveDoc,XMLDocument nextWork) {
		// termInfo.type and termInfo.uid locate this term's own socket, so the reply goes back on
		// the connection or UDP socket the term uses.
		UiSocket usock = (UiSocket)termList[termInfo.type].get(termInfo.uid);
		// A socket in break receives but sends no automatic reply, and nothing is logged for the
		// skipped send.
		if(usock.inBreak()) {
			return;		//	ﾌﾞﾚｰｸ
		}
		String nextVm = strVm;
//		送信
		String strCategory = "\u9001\u4FE1";
		String strTitle = "";
		String s = "";
		try {
			// With a workflow step, the template and title come from its properties, and the title
			// falls back to the template name. Without one, strVm is used as the template and the
			// category is prefixed with "VM".
			if(nextWork != null) {
				nextVm = nextWork.getTagText("properties/nextTemplate");
				strTitle = nextWork.getTagText("properties/sendName");
				if(strTitle.equals("")) {
					strTitle = nextVm;
				}
			}
			else {
				strCategory = "VM" + strCategory;
				strTitle = nextVm;
			}
			// An empty template name means the step sends nothing and logs nothing.
			if (!nextVm.equals("")) {
				WorkTemplate vm = templateFactory.getTemplateX(nextVm);
				// The template sees three inputs: the received document as request, the workflow
				// step as next, and the configuration document as config.
				HashMap map = new HashMap();
				map.put("request",receiveDoc);									//  受信メッセージセット
				map.put("next",nextWork);										//	 次遷移セット
				map.put("config", Config.getDocument());
				
				XMLDocument response = vm.parser(map);							//	 実行
				s = response.transform();
				// The rendered text is encoded with the configured encoding before sending. An
				// unsupported encoding would land in the generic catch as a fatal log.
				byte[] sendBuf = s.getBytes(Config.getEncoding());
				// UDP terms send a datagram to their configured IP and sendport, while TCP terms
				// write to their connected socket.
				if(usock.getType() == TermInfo.TermUdp) {
					usock.sendPacket(sendBuf,termInfo.strIp,termInfo.sendport);
				}
				else {
					usock.send(sendBuf);
				}
				AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,strCategory,strTitle,s));
			}
		}
		catch (ResponseCreateException ex) {
//			電文生成エラー
			ex.printStackTrace();
			// A template generation failure is a warning with an empty body. Any other exception
			// is logged as fatal together with whatever text had been rendered.
			AddLog(new Log(Log.LOG_WARNING,termInfo.strName,strCategory,strTitle + "電文生成エラー",""));
		}catch (Exception ex) {
			ex.printStackTrace();
//			電文生成例外
			AddLog(new Log(Log.LOG_FATAL,termInfo.strName,strCategory,strTitle,s));
		}
	}
	/**
	 * ソケット切断
	 */
	private void cutSock() {
        // Disconnect applies only to server and client terms that are currently active. UDP rows
        // and inactive rows are ignored.
        UiSocket usock = getSelectedTerm();
        if(usock == null) {
        	return;
        }
        if(usock.getType() > TermInfo.TermClient) {
        	return;
        }
        if(!usock.inAction()) {
        	return;
        }
       	usock.cut();
        refreshTree(usock.getType(),usock.getuId());
		TermInfo termInfo = (TermInfo)Config.termList[usock.getType()].get(usock.getuId());
        AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u5207\u65AD","\u5207\u65AD\u64CD\u4F5C",""));
	}
	
	/**
	 * ソケット接続
	 */
	private void connectSock() {
        UiSocket usock = getSelectedTerm();				//	選択ソケットを取得
        if(usock == null) {
        	return;
        }
        // Only client terms that are not active can be connected manually. Server terms wait for
        // incoming connections through the port listener.
        if(usock.getType() != TermInfo.TermClient) {
        	return;
        }
        if(usock.inAction()) {
        	return;
        }
        // The connection result arrives asynchronously through processConnect, so nothing is
        // logged here.
        TermInfo termInfo = (TermInfo)Config.termList[usock.getType()].get(usock.getuId());
    	usock.connect(termInfo.strIp,termInfo.port);
	}
	
	/**
	 * ﾌｧｲﾙ送信
	 */
	private void sendFile() {
        UiSocket usock = getSelectedTerm();				//	選択ソケットを取得
        if(usock == null) {
        	return;
        }
        // Server and client terms must be connected before sending. UDP terms can always send,
        // because sending needs only the configured address.
        if(usock.getType() > TermInfo.TermClient && usock.getType() != TermInfo.TermUdp) {
        	return;
        }
        if(usock.getType() <= TermInfo.TermClient && !usock.inAction()) {
        	return;
        }
        // The dialog returns null on cancel, and in that case nothing is sent.
        FileDialog  dlg = new FileDialog(sShell,SWT.OPEN);
        String f = dlg.open();
        if(f!=null) {
    		TermInfo termInfo = (TermInfo)Config.termList[usock.getType()].get(usock.getuId());
            try {
            	// The chosen file path itself is used as the template name, and only the config
            	// document is made available to the template.
            	WorkTemplate vm = templateFactory.getTemplateX(f);
            	HashMap map = new HashMap();
				map.put("config", Config.getDocument());
            	
            	XMLDocument response = vm.parser(map);				//	 実行

            	String s = response.transform();
            	byte[] sendBuf = s.getBytes(Config.getEncoding());
            	// Sends through the same UDP or TCP split as sendMessage, and logs the result
            	// under the manual-send category with the file path as title.
            	if(usock.getType() == TermInfo.TermUdp) {			//	UDP送信
            		usock.sendPacket(sendBuf,termInfo.strIp,termInfo.sendport);
            	}
            	else {							//	TCP送信
            		usock.send(sendBuf);
            	}
                AddLog(new Log(Log.LOG_NORMAL,termInfo.strName,"\u624B\u52D5\u9001\u4FE1",f,s)); //	手動送信
            }
            catch (ResponseCreateException ex) {
            	ex.printStackTrace();
                AddLog(new Log(Log.LOG_WARNING,termInfo.strName,"\u624B\u52D5\u9001\u4FE1",f + "\u96FB\u6587\u751F\u6210\u30A8\u30E9\u30FC","")); //	 電文生成エラー
            }catch (Exception ex) {
            	ex.printStackTrace();
                AddLog(new Log(Log.LOG_FATAL,termInfo.strName,"\u624B\u52D5\u9001\u4FE1",f + "\u96FB\u6587\u751F\u6210\u30A8\u30E9\u30FC","")); //	電文生成エラー
            }            
        }
	}

	/**
	 * ﾌﾞﾚｰｸ
	 */
	private void setBreak() {
        // This is shared by the toolbar button's logic and the popup menu. A selection with no
        // terminal row leaves everything unchanged.
        UiSocket usock = getSelectedTerm();								//	選択ソケットを取得
        if(usock == null) {
        	return;
        }
        // Only the selected term's row is redrawn, since the break state belongs to that one
        // socket.
        usock.setBreak();												//	ﾌﾞﾚｰｸ
        refreshTree(usock.getType(),usock.getuId());					//	ツリー更新
	}
}  //  @jve:decl-index=0:visual-constraint="10,10"

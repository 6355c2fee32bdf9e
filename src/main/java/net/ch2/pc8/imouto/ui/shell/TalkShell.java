/*
 * Runs a dialog for conversation: a read-only styled transcript and a one-line input field.
 * appendTextArea adds each message in its own colour, keeping a running offset and a full list of
 * style ranges; Ctrl+Enter in the field passes its text to the mediator, and Ctrl+W or Esc closes
 * the window. Moving and disposing the shell are reported to the mediator.
 */
package net.ch2.pc8.imouto.ui.shell;

import com.asprise.books.javaui.ch06.BorderLayout;

import java.util.ArrayList;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.ui.MyStyledText;
import net.ch2.pc8.imouto.util.Debugger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TalkShell implements Listener, KeyListener, ModifyListener {
	
	private Mediator mediator;
	private Shell shell;
	private MyStyledText textArea;
	private ArrayList<StyleRange> rangesList;
	private Text inputText;
	/**
	 * Characters appended so far, which is where the next style range starts; offsets stay right
	 * only while appendTextArea is the sole writer of the transcript.
	 */
	private int textCount;
	
	public TalkShell(Mediator mediator) {
		this.mediator = mediator;

		shell = new Shell(this.mediator.getDisplay(), SWT.DIALOG_TRIM | SWT.BORDER);
		shell.addListener(SWT.Move, this);
		shell.addListener(SWT.Dispose, this);
		shell.setSize(300, 200);

		textArea = new MyStyledText(shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		textArea.setEditable(false);
		textArea.setLayoutData(new BorderLayout.BorderData(2));
		textArea.addModifyListener(this);
		textArea.addKeyListener(this);

		inputText = new Text(shell, SWT.BORDER | SWT.SINGLE);
		inputText.setTextLimit(100);
		inputText.setLayoutData(new BorderLayout.BorderData(1));
		inputText.addKeyListener(this);
		inputText.setText("Ctrl-Enterで話しかけてね。");
		inputText.setFocus();
		inputText.selectAll();
	}

	public Shell getShell(){
		return shell;
	}
	
	public void setLayout(BorderLayout layout){
		shell.setLayout(layout);
	}

	public void setText(String text) {
		shell.setText(text);
	}

	public void setImage(Image image) {
		shell.setImage(image);
	}

	public void open() {
		shell.open();
	}

	public void setLocation(int x, int y) {
		shell.setLocation(x, y);
	}

	public Point getLocation() {
		return shell.getLocation();
	}

	public void handleEvent(Event event) {
		Debugger.debug(event);
		switch (event.type) {
		case SWT.Move:
			mediator.notifyToChangeConfig();
			break;

		case SWT.Dispose:
			mediator.disposedTalkShell();

			// The default face is set only while the main shell still exists, so disposal never
			// touches a disposed shell.
			if (!mediator.isImoutoShellDisposed()) {
				mediator.setImoutoDefaultFace();
			}
			break;
		}
	}

	public void setImeInputMode(int mode) {
		shell.setImeInputMode(mode);
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}

	public boolean isOpen() {
		return !isDisposed();
	}

	public void dispose() {
		shell.dispose();
		/* 会話文格納変数の初期化 */
		textCount = 0;
		rangesList = null;
	}

	// ==========KEYLISTENER===========//
	public void keyPressed(KeyEvent ke) {
		// Every key press in either widget stamps the shared static last-talk time.
		ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();

		// stateMask must equal CTRL exactly, so Ctrl+Shift combinations fall through.
		switch (ke.stateMask) {
		// Ctrl押下時のサブルーチン
		case SWT.CTRL:
			switch (ke.keyCode) {
			case 'w':
				shell.dispose();
				break;
			// Empty input is ignored and only the input field sends.
			case SWT.CR:
				if (ke.getSource() == inputText && inputText.getText().length() != 0) {
					// The field is not cleared here; clearInputText does that.
					mediator.talk(mediator.getOnichan(), inputText.getText(), true, true);
				}
				break;
			}
			break;
		}

		// Escキー時のキーリスナー
		switch (ke.keyCode) {
		// Esc closes the window whatever modifiers are held.
		case SWT.ESC:
			shell.dispose();
			break;

		}
	}

	public void keyReleased(KeyEvent ke) {
	}

	// ============MODIFIYLISTENER=============//
	public void modifyText(ModifyEvent me) {
		// Keeps the caret at the end and scrolls to it, so the newest text stays visible.
		textArea.setCaretOffset(textArea.getText().length());
		textArea.showSelection();
	}

	public void appendTextArea(Color color, String message) {
		if (rangesList == null)
			rangesList = new ArrayList<StyleRange>();
		StyleRange range = new StyleRange();

		textArea.append(message);
		// For example, after "Hi\n" textCount is 3, so appending "Yo" gives a range at 3 of length
		// 2 and textCount becomes 5.
		range.start = textCount;
		int length = message.length();

		textCount += length;
		range.length = length;
		range.foreground = color;
		rangesList.add(range);
		// setStyleRanges replaces all styles, so the whole list is reapplied each time.
		textArea.setStyleRanges(rangesList.toArray(new StyleRange[0]));
		textArea.createHyperLink();
		range = null;
	}

	public void clearInputText() {
		inputText.setText("");
	}

	public void setInputText(boolean enabled) {
		inputText.setEnabled(enabled);
	}
}

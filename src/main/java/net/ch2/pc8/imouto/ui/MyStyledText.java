/*
 * Adds clickable web addresses to the SWT StyledText. createHyperLink finds every match of
 * URL_PATTERN in the current text and underlines it in link style. A left mouse-up maps the click
 * point to a character offset, and getUrlAt scans the same pattern again to find the address
 * there, which Program.launch then opens. The underlines come only from createHyperLink, but a
 * click is checked against the text itself, so an address that was never styled still opens.
 */
package net.ch2.pc8.imouto.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * http:// や https:// のアドレスをリンクにする{@link StyledText}。
 * リンクをクリックするとブラウザで開きます。
 */
public class MyStyledText extends StyledText {

	private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s]+");

	public MyStyledText(Composite parent, int style) {
		super(parent, style);
		addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				// Only button 1 opens a link; other buttons leave the default behaviour alone.
				if (event.button == 1) {
					// The offset comes from getOffsetAtPoint; a negative offset makes getUrlAt
					// return null, so nothing is launched.
					String url = getUrlAt(getOffsetAtPoint(new Point(event.x, event.y)));
					if (url != null) {
						Program.launch(url);
					}
				}
			}
		});
	}

	/**
	 * テキスト中のアドレスすべてに、文字色はそのままでリンクの下線を引きます。
	 */
	public void createHyperLink() {
		Matcher matcher = URL_PATTERN.matcher(getText());
		while (matcher.find()) {
			StyleRange range = new StyleRange();
			range.start = matcher.start();
			range.length = matcher.end() - matcher.start();
			// The existing range under the address is looked up so that the new range can copy its
			// colour; if there is none, foreground stays null and the widget's default colour
			// applies.
			StyleRange[] olds = getStyleRanges(range.start, range.length);
			if (olds.length > 0) {
				range.foreground = olds[0].foreground;
			}
			range.underline = true;
			range.underlineStyle = SWT.UNDERLINE_LINK;
			setStyleRange(range);
		}
	}

	/**
	 * @param offset 文字の位置
	 * @return その位置にあるアドレス（無ければnull）
	 */
	private String getUrlAt(int offset) {
		Matcher matcher = URL_PATTERN.matcher(getText());
		while (offset >= 0 && matcher.find()) {
			if (matcher.start() <= offset && offset < matcher.end()) {
				return matcher.group();
			}
		}
		return null;
	}
}

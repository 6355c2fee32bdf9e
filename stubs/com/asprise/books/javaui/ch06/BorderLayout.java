/*
 * Stand-in for the BorderLayout of a book's sample code (com.asprise.books.javaui.ch06), which no
 * registry serves. Only what this program calls is here: region 1 is a full-width row at the
 * bottom, at its preferred height; any other region fills the rest.
 */
package com.asprise.books.javaui.ch06;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {

	/** The layout data that names a child's region. */
	public static class BorderData {
		public int region;

		public BorderData(int region) {
			this.region = region;
		}
	}

	private static boolean isBottom(Control control) {
		Object data = control.getLayoutData();
		return data instanceof BorderData && ((BorderData) data).region == 1;
	}

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = 0, height = 0;
		for (Control child : composite.getChildren()) {
			Point size = child.computeSize(wHint, SWT.DEFAULT, flushCache);
			width = Math.max(width, size.x);
			height += size.y;
		}
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int bottom = area.y + area.height;
		for (Control child : composite.getChildren()) {
			if (isBottom(child)) {
				int height = child.computeSize(area.width, SWT.DEFAULT, flushCache).y;
				bottom -= height;
				child.setBounds(area.x, bottom, area.width, height);
			}
		}
		for (Control child : composite.getChildren()) {
			if (!isBottom(child)) {
				child.setBounds(area.x, area.y, area.width, bottom - area.y);
			}
		}
	}
}

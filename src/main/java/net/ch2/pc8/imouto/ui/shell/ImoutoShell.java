/*
 * Shows a borderless window shaped to the non-transparent pixels of its current image and forwards
 * user gestures to the Mediator. setImage builds the image and its Region, sizes the shell and
 * requests a repaint that paintControl serves. A left-button press records the grab point and
 * location, moves slide the shell sideways, and release notifies the mediator only after a real
 * move.
 */
package net.ch2.pc8.imouto.ui.shell;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.util.Constant;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ImoutoShell implements Listener, KeyListener, MouseListener, MouseMoveListener, PaintListener{
	
	private Mediator mediator;
	private Shell shell;
	private Region region;
	private Image image;
	/**
	 * origin is the press point relative to the shell and is null when no drag is under way;
	 * originLocation is the shell's screen position at that press.
	 */
	private Point origin, originLocation;
	private boolean isMoved;
	
	public ImoutoShell(Mediator mediator){
		
		this.mediator = mediator;
		shell = new Shell(mediator.getDisplay(), SWT.NO_TRIM | SWT.NO_BACKGROUND);
		shell.setText("偽");
		shell.setImage(new Image(null, new ImageData(Constant.ICON_TITLE)));
		shell.setLayout(new GridLayout());
		shell.addKeyListener(this);
		shell.addMouseListener(this);
		shell.addMouseMoveListener(this);
		shell.addPaintListener(this);
		shell.addListener(SWT.MenuDetect, this);
	}
	
	public void setLocation(int x, int y){
		shell.setLocation(x, y);
	}
	
	public Shell getShell(){
		return shell;
	}
	
	public Image getImage(){
		return image;
	}
	
	public void open(){
		shell.open();
	}
	
	public boolean isDisposed(){
		return shell.isDisposed();
	}
	
	public void dispose(){
		// The icon is read before the shell is disposed, since SWT widget methods throw on a
		// disposed widget; the shell does not free images set on it, so it is disposed here.
		Image icon = shell.getImage();
		shell.dispose();
		icon.dispose();
		if(image != null){
			image.dispose();
		}
		if(region != null){
			region.dispose();
		}
	}

	public void forceActive() {
		shell.forceActive();
	}

	/**
	 * Draws the overlay onto a copy of the base at (px, py), and shows the result with its shape.
	 */
	public void setImage(ImageData baseData, ImageData overlayData, int px, int py) {
		Image base = new Image(mediator.getDisplay(), baseData);
		Image overlay = new Image(mediator.getDisplay(), overlayData);
		GC gc = new GC(base);
		gc.drawImage(overlay, px, py);
		gc.dispose();
		overlay.dispose();
		// The single-argument setImage makes its own Image from this data, so base can be disposed
		// right after.
		setImage(base.getImageData());
		base.dispose();
	}
	
	public void setImage(ImageData data){
		if(image != null){
			image.dispose();
		}
		image = new Image(mediator.getDisplay(), data);
		Region oldRegion = region;
		
		
		
		// the colour of the top-left pixel is treated as transparent
		region = new Region();
		// Each column becomes 1-pixel-wide runs of non-mask pixels; for a 5-high column with only
		// y=2 masked, the loop adds (x,0,1,2) at y=2 and the check below adds (x,3,1,2).
		int mask = data.getPixel(0, 0);
		for(int x=0; x<data.width; ++x){
			int start = 0;
			for(int y=0; y<data.height; ++y){
				if(data.getPixel(x, y) == mask){
					if(start != y){
						region.add(x, start, 1, y-start);
					}
					start = y+1;
				}
				
			}
			// A run that reaches the bottom edge is never closed inside the loop, so it is added
			// here.
			if(data.getPixel(x, data.height-1) != mask){
				region.add(x, start, 1, data.height-start);
			}
		}
		
		shell.setSize(data.width, data.height);
		shell.setRegion(region);
		if(oldRegion != null){
			oldRegion.dispose();
		}
		shell.redraw();
		
	}
	

	
	

	public void paintControl(PaintEvent e) {
		e.gc.drawImage(image, 0, 0);
	}

	public void mouseDoubleClick(MouseEvent e) {
		if(e.button == 1){
			mediator.openTalkShell();
		}
		
	}

	public void mouseDown(MouseEvent e) {
		if(e.button == 1){
			origin = new Point(e.x, e.y);
			originLocation = shell.getLocation();
		}
		
	}

	public void mouseUp(MouseEvent e) {
		if(e.button == 1 && isMoved){
			mediator.notifyToChangeConfig();
		}
		origin = null;
		isMoved = false;
		
	}

	public void mouseMove(MouseEvent e) {
		// dragging moves the shell horizontally only
		if(origin != null){
			// map turns the shell-relative pointer into display coordinates; subtracting the grab
			// offset keeps the grabbed pixel under the pointer, so a grab at x=40 with the pointer
			// at 500 puts the shell at 460.
			Point p = mediator.getDisplay().map(shell, null, e.x, e.y);
			shell.setLocation(p.x-origin.x, originLocation.y);
			isMoved = true;
		}
		
	}
	

	public void handleEvent(Event event) {
		if(event.type == SWT.MenuDetect){
			mediator.displayPopupMenu();
		}
	}

	public void keyPressed(KeyEvent e) {
		if(e.stateMask == SWT.BUTTON1 && e.keyCode == SWT.ESC){
			shell.setLocation(originLocation.x, originLocation.y);
			origin = null;
			isMoved = false;
		}
		switch(e.stateMask){
		case SWT.CTRL:
			switch(e.keyCode){
			case 'w':
				mediator.exit();
				break;
			case 't':
				mediator.openTalkShell();
				break;
			}
		}
		
	}

	public void keyReleased(KeyEvent e) {}
	
	public Point getLocation(){
		return shell.getLocation();
	}

	

}

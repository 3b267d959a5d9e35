package org.ixsavo.roadhog;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * An applet showing overview maps and photo thumbnails.
 */

public class MapApplet extends Applet {
	
	// the photo to draw
	private Image			photo		= null;
	// cache for map images
	private Hashtable		maps		= new Hashtable();
	
	// these are the map images and mappings to 2D
	private int				maprows		= 0;
	private int				mapcols		= 0;
	
	// coordinates for positionmarker
	private int				markerx		= 0;
	private int				markery		= 0;
	
	private Image[][] 		mapImage	= null;
	private int[]			colwidth	= null;
	private int[]			rowheight	= null;
	int						photox		= 0;
	private boolean			updating	= false;
	private Observer		observer	= new Observer();
	
	private int				heading		= 0;
	String					largephoto	= null;
	private boolean			mapClear	= false;
	
	private class Observer implements ImageObserver {
		
		/**
		 * This method is called when information
		 * about an image which was previously requested
		 * using an asynchronous interface becomes
		 * available.
		 * @param     img   the image being observed.
		 * @param     infoflags   the bitwise inclusive OR of the
		 * 		following flags:
		 * 	<code>WIDTH</code>, <code>HEIGHT</code>,
		 * 	<code>PROPERTIES</code>, <code>SOMEBITS</code>,
		 * 	<code>FRAMEBITS</code>, <code>ALLBITS</code>,
		 * 	<code>ERROR</code>, <code>ABORT</code>.
		 * @param     x   the <i>x</i> coordinate.
		 * @param     y   the <i>y</i> coordinate.
		 * @param     width   the width.
		 * @param     height  the height.
		 * @return    <code>false</code> if the infoflags indicate that
		 * 		the image is completely loaded; <code>true</code> otherwise.
		 * @see     java.awt.image.ColorModel
		 */
		public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height) {
			// Returning false tells AWT that this image needs no further updates; SOMEBITS
			// repaints as pixels arrive and keeps listening.
			if ((infoflags & ALLBITS) != 0) {
				repaint();
				return false;
			}
			else if ((infoflags & SOMEBITS) != 0) {
				repaint();
				return true;
			}
			else {
				return true;
			}
		}
	}
	
	/**
	 * A click at or right of photox counts as a click on the photo and opens the large version, if
	 * one was given, in a window named "_new".
	 */
	public MapApplet() {
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
					Point click = evt.getPoint();
					// is mouse position to the right of photo?
					if ((click.x >= photox) && (largephoto != null)) {
						getAppletContext().showDocument(makeURL(largephoto),"_new");
					}
			}
		});
	}
	
	public URL makeURL(String file) {
		String docbase = null;
		try {
			docbase = getCodeBase().toString();
		} catch (Exception e) {
			// Returns null when the code base cannot be read.
			return null;
		}
		int index = docbase.indexOf("?");
		// remove anything behind "?"
		if (index > -1) {
			docbase = docbase.substring(0,index);
		}
		// remove anything behind last "/"
		index = docbase.lastIndexOf("/");
		if ((index < docbase.length()) && (index > -1)) {
			docbase = docbase.substring(0,index+1);
		}
		try {
			return new URL(docbase + file);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void updatePhoto(String url, String large) {
		photo = this.getImage(makeURL(url));
		largephoto = large;
		repaint();
	}
	
	public void clearMap() {
		mapClear = true;
		repaint();
	}
	
	/**
	 * Sets map from param.
	 *
	 */
	public void updateMap(String mapstring) {
		mapClear = false;
		// Format: rows, cols, markerx, markery, heading, map path, then one width per column, then
		// per row its height followed by one map name per column. E.g.
		// "1,2,5,5,0,maps,100,120,80,a,b" gives widths 100 and 120, row height 80, and images
		// maps/a.gif and maps/b.gif.
		StringTokenizer tokens = new StringTokenizer(mapstring, ",");
		try {
			maprows = Integer.parseInt(tokens.nextToken());
			mapcols = Integer.parseInt(tokens.nextToken());
			markerx = Integer.parseInt(tokens.nextToken());
			markery = Integer.parseInt(tokens.nextToken());
			heading = Integer.parseInt(tokens.nextToken());
			// While true, paint draws nothing. It is reset after the catch, so a bad string still
			// re-enables painting.
			updating = true;
			// create arrays if necessary
			if ((mapImage == null) ||
				(colwidth == null) || (rowheight == null) ||
				(colwidth.length != mapcols) || (rowheight.length != maprows)) {
				// Arrays are rebuilt only when the dimensions change; otherwise they are reused
				// and overwritten.
				mapImage = new Image[maprows][mapcols];
				colwidth = new int[mapcols];
				rowheight = new int[maprows];
			}
			
			String mappath = tokens.nextToken();
			// parse map...
			for (int row = -1; row < maprows; row++) {
				for (int col = -1; col < mapcols; col++) {
					if (row == -1) {
						// top row: widths
						if (col > -1) {
							colwidth[col] = Integer.parseInt(tokens.nextToken());
						}
					} else {
						// left column: heights
						if (col == -1) {
							rowheight[row] = Integer.parseInt(tokens.nextToken());
						}
						else {
							// otherwise map image
							String mapName = tokens.nextToken();
							// Images are cached by path and map name, so a repeated tile reuses the
							// loaded image instead of fetching it again.
							mapImage[row][col] = (Image) maps.get(mappath + "/" + mapName);
							if (mapImage[row][col] == null) {
								mapImage[row][col] = getImage(makeURL(mappath + "/" + mapName + ".gif"));
								maps.put(mappath + "/" + mapName,mapImage[row][col]);
							}
						}
					}
				}
			}
			// The photo sits 10 pixels right of the summed column widths, e.g. 10+100+120 = 230.
			photox = 10;
			for (int col = 0; col < mapcols; col++) {
				photox = photox + colwidth[col];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updating = false;
		repaint();
	}
	
	public void paint(Graphics gr) {
		int x = 0;
		int y = 0;
		if (updating) return;
		try {
			for (int row = 0; row < maprows; row++) {
				for (int col = 0; col < mapcols; col++) {
					// A cleared map is painted as white cells of the stored sizes, and the marker
					// is hidden.
					if (mapClear) {
						gr.setColor(Color.white);
						gr.fillRect(x,y,colwidth[col],rowheight[row]);
					} else {
						if (mapImage[row][col] != null) {
							gr.drawImage(mapImage[row][col],x,y,observer);
						}
					}
					// After the last column, move down by this row's height and return to the left
					// edge.
					if (col == mapcols - 1) {
						y = y + rowheight[row];
						x = 0;
					} else {
						x = x + colwidth[col];
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (photo != null) {
			gr.drawImage(photo,photox,0,observer);
		}
		// draw the position marker as a red circle with black border
		if (!mapClear) {
			gr.setColor(Color.black);
			gr.fillOval(markerx-5,markery-5,10,10);
			gr.setColor(Color.red);
			gr.fillOval(markerx-4,markery-4,8,8);
		}
	}
	
	public void init() {
		setBackground(Color.white);
		updateMap(getParameter("map"));
		updatePhoto(getParameter("photo"),getParameter("zoom"));
	}
	
	/**
	 * The default update clears the area before painting; calling paint directly skips that
	 * clearing.
	 */
	public void update(Graphics g) {
		paint(g);
	}
	
}

package org.ixsavo.roadhog;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.PrintStream;

import javax.swing.JPanel;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;
import magick.MagickProducer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains the description of a photo in a trip.
 */
public class Photo
    extends XMLObject {

    /**
     * Name of photo file.
     */
    public String filename;

    /**
     * Creation date of photo.
     */
    public long time;

    /**
     * Widht of photo in pixels.
     */
    public int xres;

    /**
     * Height of photo in pixels.
     */
    public int yres;

    /**
     * Brightness correction.
     */
    private int brightness = 0;

    /**
     * Default linear gamma correction.
     */
    private int gamma = 0;

    /**
     * Caches the thumbnail of this photo. <var>thumbnailImage</var> is
     * laziliy loaded when <code>getThumbnail</code> methos is invoked
     */
    private volatile BufferedImage thumbnailImage;
    
    /**
     * Caches the thumbnail in MagickImage format. 
     */
    private volatile MagickImage thumbnailMagick;

    /**
     * Average brightness of thumbnail.
     */
    private int avbrightness = 0;

    /**
     * Width of thumbnail.
     */
    public static int THUMBWIDTH = 256;

    /**
     * Height of thumbnail.
     */
    public static int THUMBHEIGHT = 192;

    /**
     * T/F if this photos has been selected.
     */
    public volatile boolean selected = false;

    /**
     * Waypoint this photo is linked to.
     */
    public Waypoint waypoint;

    /**
     * Empty photo creator.
     */
    public Photo() {
    }

    /**
     * Parses the photo description from XML.
     */
    public Photo(Node node) throws ParseException {
        // Brightness and gamma are optional and default to 0. Any malformed number becomes a
        // ParseException. Only the first waypoint element is used; item(0) is null when there is
        // none.
        Element element = (Element) node;
        filename = getTextChild(element.getElementsByTagName("filename").item(0));
        try {
            time = Long.parseLong(getTextChild(element.getElementsByTagName(
                    "time").item(0)));
            xres = Integer.parseInt(getTextChild(element
                    .getElementsByTagName("width").item(0)));
            yres = Integer.parseInt(getTextChild(element
                    .getElementsByTagName("height").item(0)));
            NodeList brightnessList = element
                    .getElementsByTagName("brightness");
            if (brightnessList.getLength() > 0)
                brightness = Integer.parseInt(getTextChild(
                        brightnessList.item(0)));
            NodeList gammaList = element.getElementsByTagName("gamma");
            if (gammaList.getLength() > 0)
                gamma = Integer.parseInt(getTextChild(gammaList.item(0)));
        }
        catch (NumberFormatException nfe) {
            throw new ParseException("Number format error");
        }
        NodeList waypointList = element.getElementsByTagName("waypoint");
        this.waypoint = new Waypoint(waypointList.item(0));
    }

    /**
     * Writes the photo in XML onto the supplied stream.
     */
    public void toXML(PrintStream outputStream, String indent) {
        outputStream.println(indent + "<photo>");
        outputStream.println(indent + "   <filename>" + stringToXML(filename)
                + "</filename>");
        outputStream.println(indent + "   <time>" + time + "</time>");
        outputStream.println(indent + "   <width>" + xres + "</width>");
        outputStream.println(indent + "   <height>" + yres + "</height>");
        outputStream.println(indent + "   <brightness>" + brightness
                + "</brightness>");
        outputStream.println(indent + "   <gamma>" + gamma + "</gamma>");
        if (waypoint != null) waypoint.toXML(outputStream, indent
                + "   ");
        outputStream.println(indent + "</photo>");
    }

    /**
     * Returns the thumbnail, generating it if necessary.
     * <p>
     * See <var>THUMBWIDTH</var> and <var>THUMBHEIGHT</var>.
     * @return BufferedImage with the thumbnail.
     */
    public Image getThumbnail() {
        // Lazily generated on first use; stays null if generation fails.
        if (thumbnailImage == null)
            generateThumbnail();
        return thumbnailImage;
    }

    /**
     * Generates a thumbnail as <code>BufferedImage</code>.
     * <p>
     * The function uses ImageMagick to do the thumbnailing.
     * <p>
     * The thumbnail is stored in the <var>thumbnailImage</var> property.
     */
    public void generateThumbnail() {
        try {
            ImageInfo info = new ImageInfo(filename);
            MagickImage image = new MagickImage(info);
            // Frees the previous native image before replacing it.
            if (thumbnailMagick != null) thumbnailMagick.destroyImage();
            // Gamma is stored as a percent offset from 1.0, e.g. 20 gives "1.2" and -50 gives
            // "0.5".
            if (gamma != 0) image.gammaImage(Double.toString((100 + gamma)/100.0));
            // Brightness is a percent offset from 100, e.g. 10 gives "110".
            if (brightness != 0) image.modulateImage(Integer.toString(100 + brightness));
            thumbnailMagick = image.scaleImage(THUMBWIDTH, THUMBHEIGHT);
            // Only the scaled copy is kept; the full-size image is freed.
            image.destroyImage();
            if (thumbnailImage != null) thumbnailImage.flush();
            // The thumbnail is always THUMBWIDTH x THUMBHEIGHT; the photo is stretched to fit
            // regardless of its aspect ratio.
            thumbnailImage = new BufferedImage(THUMBWIDTH, THUMBHEIGHT,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = thumbnailImage.createGraphics();
            graphics.drawImage(
                    Toolkit.getDefaultToolkit()
                            .createImage(new MagickProducer(thumbnailMagick)),
                    0, 0, THUMBWIDTH, THUMBHEIGHT, null);
            graphics.dispose();
            avbrightness = calculateAverageBrightness(thumbnailImage);
        }
        catch (MagickException me) {
            me.printStackTrace();
        }
    }

    /**
     * Sets brightness against the linear thumbnail.
     * 
     * @param b
     *            New brightness.
     */
    public void setBrightness(int b) {
        if (b != brightness) {
            brightness = b;
            generateThumbnail();
        }
    }

    /**
     * Sets gamma against the linear thumbnail.
     * 
     * @param d
     *            New gamma.
     */
    public void setGamma(int d) {
        if (d != gamma) {
            gamma = d;
            generateThumbnail();
        }
    }

    /** 
     * Returns photo brightness.
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * Returns photo gamma.
     */
    public int getGamma() {
        return gamma;
    }

    /**
     * Calculates average brightness of thumbnail.
     */
    private int calculateAverageBrightness(BufferedImage image) {
        // 256*192 = 49152 pixels. Each channel sum is at most 255*49152 = 12533760, which fits in
        // an int.
        int pixels[] = new int[THUMBWIDTH * THUMBHEIGHT];
        image.getRGB(0, 0, THUMBWIDTH, THUMBHEIGHT, pixels, 0, THUMBWIDTH);
        int r = 0, g = 0, b = 0;
        for (int i = 0; i < pixels.length; i++) {
            r += ((pixels[i] >> 16) & 0xFF);
            g += ((pixels[i] >> 8) & 0xFF);
            b += ((pixels[i]) & 0xFF);
        }
        // Weights 0.299/0.587/0.114 give luma. The weighted sum is cast to int before the integer
        // division, so the result is in 0..255.
        return (int) (0.299 * r + 0.587 * g + 0.114 * b)
                / (pixels.length);
    }

    /**
     * Returns average brightness of this photo.
     */
    public int getAverageBrightness() {
        return avbrightness;
    }


    /**
     * Recalculates (byte) to (int). 
     */
    private int byteToInt(byte b) {
        // Maps a signed byte to 0..255, e.g. -1 becomes 255.
        return (b >= 0) ? b : (b + 256);
    }

    /**
     * Creates JPanel designed for this object.
     */
    public JPanel makePanel() {
        return new PhotoPanel(this);
    }

    /**
     * Panel of photo.
     */
    private static class PhotoPanel
        extends JPanel {

        private final Photo photo;
 
        /**
         * Creates new PhotoPanel wrapping this photo.
         * 
         * @param p Photo.
         */
        public PhotoPanel(Photo p) {
            photo = p;
            // With no layout manager the panel keeps the fixed thumbnail size. The thumbnail is
            // generated here so paint has an image to draw.
            setLayout(null);
            setSize(THUMBWIDTH, THUMBHEIGHT);
            photo.generateThumbnail();
        }

        /**
         * Repaints this panel.
         */
        public void paint(Graphics g) {
            // The identity transform draws the thumbnail unscaled at 0,0.
            super.paint(g);
            ((Graphics2D)g).drawImage(photo.thumbnailImage, new AffineTransform(), null);
        }
    }

}

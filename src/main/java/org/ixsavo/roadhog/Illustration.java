/*
 * Holds an image's source file, target pixel size, optional crop rectangle, optional rotation and
 * per-language caption, read from an XML element and written back in the same shape. saveAs loads
 * the source file through the JMagick library, applies rotation, crop and scaling in that order,
 * and writes the result to a new file.
 */
package org.ixsavo.roadhog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Information about an illustration.
 * This class can rotate, crop and resample images.
 */

public class Illustration extends XMLObject {

  public  String filename;
  /**
   * Target size in pixels; saveAs always scales the image to exactly this.
   */
  public  Dimension size;
  /**
   * Degrees passed to the rotation step; 0.0 means no rotation and is also the value left when no
   * rotate element exists.
   */
  private double rotation = 0.0;
  private Rectangle crop  = null;
  private HashMap text    = new HashMap();

  public Illustration (Node a_node) throws ParseException {
    Element elt = (Element) a_node;
    this.filename = XMLObject.getTextChild(elt.getElementsByTagName("filename").item(0));

    // Only the first width and height elements are used; a non-numeric value throws
    // NumberFormatException.
    int width = Integer.parseInt(XMLObject.getTextChild(elt.getElementsByTagName("width").item(0)));
    int height = Integer.parseInt(XMLObject.getTextChild(elt.getElementsByTagName("height").item(0)));
    this.size = new Dimension (width,height);

    //   Get cropping rectangle
    NodeList nl = elt.getElementsByTagName("crop");
    if (nl.getLength() != 0) 
      this.crop = parseRect ((Element) nl.item(0));

    //   Get rotation
    nl = elt.getElementsByTagName("rotate");
    if (nl.getLength() != 0)
      this.rotation = 
        Double.parseDouble(XMLObject.getTextChild(nl.item(0)));

    parseAttributeWithLanguage (elt, "text", text);
  }


  public void toXML (PrintStream fp, String indent) {
    fp.println(indent+ "<illustration>");
    fp.println(indent+ "   <filename>"+stringToXML(filename)+"</filename>");
    fp.println(indent+ "   <width>" +this.size.width+"</width>");
    fp.println(indent+ "   <height>"+this.size.height+"</height>");
    // Rotation and crop are written only when they differ from their defaults, so an element
    // without them reads back the same way.
    if (this.rotation != 0.0) 
      fp.println(indent+ "   <rotate>" +this.rotation+"</rotate>");
    if (this.crop != null) 
      fp.println(indent+ "   <crop><x>" +this.crop.x+"</x>"+
                 "<y>"+this.crop.y+"</y>"+
                 "<width>"+this.crop.width+"</width>"+
                 "<height>"+this.crop.height+"</height></crop>");
    writeAttributeWithLanguage (fp,indent+"   ", "text", this.text);
    fp.println(indent+ "</illustration>");
  }


  public String getText (String language) {
    return getAttributeInLanguage (text, language);
  }

 /**
  * Rotate, crop and scale the image data and save the result.
  * @param fname      -- filename to save to
  */

  public void saveAs (String fname) 
    throws 
    MagickException,
    java.io.IOException {

    /* Sample the image data */

    ImageInfo imgInfo = new ImageInfo (this.filename); 
    MagickImage image = new MagickImage (imgInfo);

    // Each step builds a new image; the old one is destroyed right after being replaced so its
    // native memory is released.
    if (this.rotation != 0.0) {
      MagickImage tmp = image.rotateImage (this.rotation);
      image.destroyImage ();
      image = tmp;
    }

    // Cropping runs after rotation, so the crop rectangle is taken in the rotated image's
    // coordinates.
    if (this.crop != null) {
      MagickImage tmp = image.cropImage (this.crop);
      image.destroyImage ();
      image = tmp;
    }

    // Scaling always runs, even when the image already has the target size.
    MagickImage tmp = image.scaleImage (this.size.width, this.size.height);
    image.destroyImage ();
    image = tmp;

    // Setting the file name on the image directs the write below to fname rather than the source
    // file.
    image.setFileName (fname);
    image.writeImage (imgInfo);
    image.destroyImage ();
  }
}

/*
 * Stand-in for JMagick's magick.DrawInfo: holds the drawing primitive (ImageMagick's -draw
 * syntax, for example "fill red circle 10,10 13,13") that MagickImage.drawImage applies.
 */
package magick;

public class DrawInfo {
    String primitive;

    public DrawInfo(ImageInfo info) throws MagickException {
    }

    public void setPrimitive(String primitive) throws MagickException {
        this.primitive = primitive;
    }
}

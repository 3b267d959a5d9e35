/*
 * Stand-in for JMagick's magick.ImageInfo: the file an image is read from, and the quality it is
 * written with. Only the members the project calls.
 */
package magick;

public class ImageInfo {
    String fileName;
    int quality;

    public ImageInfo(String fileName) throws MagickException {
        this.fileName = fileName;
    }

    public void setQuality(int quality) throws MagickException {
        this.quality = quality;
    }
}

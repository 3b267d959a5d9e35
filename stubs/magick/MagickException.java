/*
 * Stand-in for JMagick's magick.MagickException (the real JMagick can't be used here; see
 * README). Thrown when ImageMagick's convert fails, with its message.
 */
package magick;

public class MagickException extends Exception {
    public MagickException(String message) {
        super(message);
    }
}

/*
 * Stand-in for JMagick's magick.MagickProducer: an ImageProducer of a MagickImage's pixels,
 * read with ImageIO from the image's temporary file. It produces synchronously.
 */
package magick;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MagickProducer implements ImageProducer {
    private final ImageProducer source;

    public MagickProducer(MagickImage image) throws MagickException {
        try {
            source = ImageIO.read(image.file).getSource();
        } catch (IOException e) {
            throw new MagickException(e.getMessage());
        }
    }

    public void addConsumer(ImageConsumer ic) {
        source.addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return source.isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        source.removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        source.startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        source.requestTopDownLeftRightResend(ic);
    }
}

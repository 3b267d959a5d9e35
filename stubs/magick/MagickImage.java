/*
 * Stand-in for JMagick's magick.MagickImage (JMagick's API and native library can't be used
 * here; see README). The image lives in a temporary PNG file and every operation is handed to
 * ImageMagick's convert, the library that JMagick wraps. Only the members the project calls.
 */
package magick;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MagickImage {
    /** The temporary file holding the pixels. */
    File file;

    /** The name writeImage writes to. */
    private String fileName;

    /** Reads the image file that the ImageInfo names. */
    public MagickImage(ImageInfo info) throws MagickException {
        this();
        fileName = info.fileName;
        convert(info.fileName);
    }

    private MagickImage() throws MagickException {
        try {
            file = File.createTempFile("magick", ".png");
        } catch (IOException e) {
            throw new MagickException(e.getMessage());
        }
    }

    /** Runs convert on source with the given options, writing this image's file. */
    private void convert(String source, String... options) throws MagickException {
        List<String> command = new ArrayList<String>();
        command.add("convert");
        command.add(source);
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        run(command);
    }

    private static void run(List<String> command) throws MagickException {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output;
            try (InputStream in = process.getInputStream()) {
                output = new String(in.readAllBytes()).trim();
            }
            if (process.waitFor() != 0) {
                throw new MagickException(output.length() > 0 ? output : "convert failed: " + command);
            }
        } catch (IOException | InterruptedException e) {
            throw new MagickException(e.getMessage());
        }
    }

    /** A new image made from this one by convert with the given options. */
    private MagickImage derive(String... options) throws MagickException {
        MagickImage image = new MagickImage();
        image.fileName = fileName;
        image.convert(file.getPath(), options);
        return image;
    }

    public MagickImage cloneImage(int columns, int rows, boolean exact) throws MagickException {
        MagickImage image = new MagickImage();
        image.fileName = fileName;
        try {
            Files.copy(file.toPath(), image.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MagickException(e.getMessage());
        }
        return image;
    }

    public MagickImage scaleImage(int width, int height) throws MagickException {
        return derive("-scale", width + "x" + height + "!");
    }

    public MagickImage cropImage(Rectangle r) throws MagickException {
        return derive("-crop", r.width + "x" + r.height + "+" + r.x + "+" + r.y, "+repage");
    }

    public MagickImage rotateImage(double degrees) throws MagickException {
        return derive("-rotate", Double.toString(degrees));
    }

    public MagickImage sharpenImage(double radius, double sigma) throws MagickException {
        return derive("-sharpen", radius + "x" + sigma);
    }

    public boolean gammaImage(String gamma) throws MagickException {
        convert(file.getPath(), "-gamma", gamma);
        return true;
    }

    public boolean modulateImage(String modulate) throws MagickException {
        convert(file.getPath(), "-modulate", modulate);
        return true;
    }

    public boolean drawImage(DrawInfo info) throws MagickException {
        convert(file.getPath(), "-draw", info.primitive);
        return true;
    }

    public void setNumberColors(int colors) throws MagickException {
        convert(file.getPath(), "-colors", Integer.toString(colors));
    }

    public void setFileName(String fileName) throws MagickException {
        this.fileName = fileName;
    }

    /** Writes the image to the name set by setFileName, in the format its extension names. */
    public boolean writeImage(ImageInfo info) throws MagickException {
        List<String> command = new ArrayList<String>(Arrays.asList("convert", file.getPath()));
        if (info.quality > 0) {
            command.addAll(Arrays.asList("-quality", Integer.toString(info.quality)));
        }
        command.add(fileName);
        run(command);
        return true;
    }

    /** Deletes the temporary file. */
    public void destroyImage() {
        file.delete();
    }
}

/*
 * Part of the photo service stand-in (see PhotoServiceStub): image sizes and thumbnails, made
 * from the stored bytes with javax.imageio.
 */
package photoservice;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Images {

    /** Width and height of an image, 0 x 0 when the bytes are no image ImageIO reads. */
    static int[] size(byte[] bytes) {
        BufferedImage image = read(bytes);
        return image == null ? new int[] {0, 0} : new int[] {image.getWidth(), image.getHeight()};
    }

    private static BufferedImage read(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A generated w x h JPEG filled with one colour, for the seed photos. */
    static byte[] generated(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return data.toByteArray();
    }

    /**
     * The image scaled to fit max x max (never enlarged), turned by an EXIF orientation value
     * (3: 180 degrees, 6: right, 8: left), as JPEG. Bytes no image reader knows come back as they are.
     */
    static byte[] thumbnail(byte[] bytes, int max, int orient) {
        BufferedImage image = read(bytes);
        if (image == null) {
            return bytes;
        }
        double scale = Math.min(1.0, (double) max / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        boolean quarter = orient == 6 || orient == 8;
        BufferedImage out = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform turn = new AffineTransform();
        if (orient == 3) {
            turn.rotate(Math.PI, w / 2.0, h / 2.0);
        } else if (orient == 6) {
            turn.translate(h, 0);
            turn.rotate(Math.PI / 2);
        } else if (orient == 8) {
            turn.translate(0, w);
            turn.rotate(-Math.PI / 2);
        }
        turn.scale(scale, scale);
        g.drawImage(image, turn, null);
        g.dispose();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "jpg", data);
        } catch (IOException e) {
            return bytes;
        }
        return data.toByteArray();
    }
}

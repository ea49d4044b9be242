package ndsserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Makes JPEG thumbnails of stored pictures; a picture ImageIO cannot read gets none (the original is served). */
final class Thumbs {

    private Thumbs() {
    }

    static void make(File src, File out, int max) {
        try {
            BufferedImage img = ImageIO.read(src);
            if (img == null) return;
            int w = img.getWidth(), h = img.getHeight();
            double k = Math.min(1.0, (double) max / Math.max(w, h));
            int tw = Math.max(1, (int) Math.round(w * k)), th = Math.max(1, (int) Math.round(h * k));
            BufferedImage t = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, tw, th, java.awt.Color.WHITE, null);
            g.dispose();
            File tmp = new File(out.getPath() + ".tmp");
            if (ImageIO.write(t, "jpg", tmp)) tmp.renameTo(out);
        } catch (IOException | RuntimeException e) {
            // not a picture ImageIO knows: no thumbnail
        }
    }
}

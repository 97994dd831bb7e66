// Stands in for the face matching of the attendance server: a picture's signature is the mean colour
// of each cell of a 4x4 grid, and a face belongs to whoever has the nearest enrolled signature within
// a threshold. A group picture is taken as square face tiles side by side along its longer edge.
package ncheck.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FaceMatcher {
    static final int GRID = 4;
    // Largest root-mean-square colour difference (0-255) of a match
    static final double THRESHOLD = 30;

    // The picture, or null when the bytes are no image
    static BufferedImage decode(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    static double[] signature(BufferedImage image) {
        return signature(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }

    // The signatures of the seed's faces, pictures of one colour each
    static List<double[]> faces(List<String> colours) {
        List<double[]> faces = new ArrayList<>();
        for (String colour : colours) {
            faces.add(signature(decode(render(colour, 120, 160))));
        }
        return faces;
    }

    // Mean red, green and blue of each grid cell of the region
    static double[] signature(BufferedImage image, Rectangle r) {
        double[] sum = new double[GRID * GRID * 3];
        int[] count = new int[GRID * GRID];
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                int cell = y * GRID / r.height * GRID + x * GRID / r.width;
                int rgb = image.getRGB(r.x + x, r.y + y);
                sum[cell * 3] += rgb >> 16 & 255;
                sum[cell * 3 + 1] += rgb >> 8 & 255;
                sum[cell * 3 + 2] += rgb & 255;
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] /= Math.max(1, count[i / 3]);
        }
        return sum;
    }

    static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum / a.length);
    }

    // Key of the nearest enrolled signature within the threshold, or null
    static <K> K nearest(double[] signature, Map<K, List<double[]>> enrolled) {
        K best = null;
        double bestDistance = THRESHOLD;
        for (Map.Entry<K, List<double[]>> entry : enrolled.entrySet()) {
            for (double[] face : entry.getValue()) {
                double d = distance(signature, face);
                if (d <= bestDistance) {
                    best = entry.getKey();
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    // Face regions of a group picture: round(long edge / short edge) tiles along the longer edge
    static List<Rectangle> tiles(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int n = (int) Math.max(1, Math.round((double) Math.max(w, h) / Math.min(w, h)));
        List<Rectangle> tiles = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            tiles.add(w >= h ? new Rectangle(i * w / n, 0, (i + 1) * w / n - i * w / n, h)
                    : new Rectangle(0, i * h / n, w, (i + 1) * h / n - i * h / n));
        }
        return tiles;
    }

    static byte[] jpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static byte[] crop(BufferedImage image, Rectangle r) {
        BufferedImage part = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
        part.getGraphics().drawImage(image.getSubimage(r.x, r.y, r.width, r.height), 0, 0, null);
        return jpeg(part);
    }

    // A JPEG of one colour ("#RRGGBB"): the seed's faces and thumbnails
    static byte[] render(String colour, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return jpeg(image);
    }
}

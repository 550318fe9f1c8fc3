/*
 * Static helpers for images, randomness and memory. Packed image resources share one layout: an
 * int count, then one int byte size per entry, then the entries' encoded bytes back to back.
 * loadImages and loadImage read this header and pass each entry to readImage for decoding;
 * TextLayout cuts its glyph sheets from entries fetched this way.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {

    private static Random random = new Random();
    /**
     * Used only to reach getClass() for resource lookup in the static loaders.
     */
    private static RenderUtil instance = new RenderUtil();

    public static void drawImageRegion(Graphics g, Image img, int x, int y, int anchor, int transform) {
        // Draws the whole image with the given transform, placed by anchor at (x, y).
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * max must be positive, because zero makes the remainder throw ArithmeticException.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Reports free heap in thousands of bytes, dividing by 1000.
     */
    public static long freeMemoryKb() {
        long free = Runtime.getRuntime().freeMemory();
        return free / 1000L;
    }

    /**
     * Swaps a random entry from index 1 onward into index 0, iterationCount times. Each name moves
     * with its row, so the pairs stay matched. names needs at least two entries, or randomInt
     * receives 0. Afterwards, each name is printed with the first cell of its row.
     */
    public static void shuffleRows(String[] names, String[][] rows, int iterationCount) {
        int swapIndex = 0;
        String tempName = null;
        String[] tempRow = null;
        for (int i = 0; i < iterationCount; i++) {
            swapIndex = 1 + randomInt(names.length - 1);
            tempName = names[swapIndex];
            names[swapIndex] = names[0];
            names[0] = tempName;
            tempRow = rows[swapIndex];
            rows[swapIndex] = rows[0];
            rows[0] = tempRow;
        }
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i] + " - " + rows[i][0]);
        }
    }

    /**
     * Decodes the first maxImages entries, or all of them when maxImages is 0 or less; maxImages
     * must not exceed the stored count. On an exception, the stack trace and resource name are
     * printed, and the returned array may be null or only partly filled.
     */
    public static Image[] loadImages(String resource, int maxImages) {
        Image[] images = null;
        DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(resource));
        try {
            int totalCount = dis.readInt();
            int[] sizes = new int[totalCount];
            for (int i = 0; i < totalCount; i++) {
                sizes[i] = dis.readInt();
            }
            int countToLoad = totalCount;
            if (maxImages > 0) {
                countToLoad = maxImages;
            }
            images = new Image[countToLoad];
            for (int i = 0; i < countToLoad; i++) {
                images[i] = readImage(dis, sizes[i]);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("невозможно загрузить: " + resource);
        }
        System.gc();
        return images;
    }

    /**
     * Reads the size table, skips the bytes of every entry before index, then decodes only that
     * entry. It returns null if reading fails.
     */
    public static Image loadImage(String resource, int index) {
        Image img = null;
        DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(resource));
        try {
            int total = dis.readInt();
            int[] sizes = new int[total];
            for (int i = 0; i < total; i++) {
                sizes[i] = dis.readInt();
            }
            int i = 0;
            while (i < index) {
                dis.skipBytes(sizes[i]);
                i++;
            }
            img = readImage(dis, sizes[index]);
            dis.close();

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("невозможно загрузить: " + resource);
        }
        System.gc();
        return img;
    }

    /**
     * Reads size bytes into a buffer and decodes them. An entry of 10 bytes or fewer gives null
     * instead of an image.
     */
    private static Image readImage(DataInputStream dis, int size) {
        byte[] data = new byte[size];
        try {
            dis.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (size > 10) {
            return Image.createImage(data, 0, size);
        }
        return null;
    }

}

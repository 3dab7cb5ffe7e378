package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import ixteza.AppMidlet;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Data structure designed to hold program images.
 */
public final class CachedImage
        implements Runnable {

    /**
     * Holds all loaded images.
     */
    private static Hashtable cache = new Hashtable(100);
    /**
     * Next time to clear old images.
     */
    private static long nextPurgeTime = 0L;
    /**
     * Placeholder shown while an image is missing or loading.
     */
    private static Image placeholderImage = null;
    /**
     * Cache key or address of the image.
     */
    private String url = null;
    /**
     * Frame width.
     */
    private int width;
    /**
     * Frame height.
     */
    private int height;
    /**
     * Current position in animation.
     */
    private int frameIndex = -1;
    /**
     * Current number of loops in animation.
     */
    private int loopsDone;
    /**
     * Maximum number of loops in animation.
     */
    private int maxLoops;
    /**
     * Frames stacked vertically in one image.
     */
    private Image frames;
    /**
     * Number of different frames.
     */
    private int frameCount = 1;
    /**
     * Order in which the frames are played.
     */
    private int[] frameSequence = new int[]{0};
    /**
     * Time of last use, for purging old entries.
     */
    private long lastUsed;

    /**
     * Creates an image from a strip of frames.
     *
     * @param image     the source image
     * @param sequence  animation sequence
     * @param loopCount number of animation loops
     */
    public CachedImage(
            Image image,
            final String sequence,
            final String loopCount) {
        init(image, sequence, loopCount);
    }

    /**
     * Sets the image and parses the frame sequence.
     *
     * @param image     the source image
     * @param sequence  animation sequence
     * @param loops     maximum number of animation loops
     */
    private void init(
            Image image,
            final String sequence,
            final String loops) {
        frameCount = 1;
        frameSequence = new int[1];
        frameSequence[0] = 0;
        frames = image;
        lastUsed = System.currentTimeMillis();
        try {
            maxLoops = Integer.parseInt(loops);
        } catch (Exception e) {
        }
        if (sequence.length() > 0) {
            final String[] seq;
            seq = StringUtil.split(sequence, ',');
            frameSequence = new int[seq.length];
            for (int i = 0; i < seq.length; i++) {
                try {
                    frameSequence[i] = Integer.parseInt(seq[i]);
                } catch (Exception e) {
                    frameSequence[i] = 0;
                }
                if (frameCount <= frameSequence[i]) {
                    frameCount = frameSequence[i] + 1;
                }
            }
        }
        width = frames.getWidth();
        height = frames.getHeight() / frameCount;
    }

    /**
     * Handles the identification and loading of images.
     *
     * @param source Filename of the image
     * @return A CachedImage object constructed from the cache, a resource,
     *         a download, inline data or a JAR file
     */
    public static CachedImage load(String source) {
        while (true) {
            CachedImage img = null;

            if (source.length() <= 0) {
                return img;
            }
            if (placeholderImage == null) {
                try {
                    placeholderImage = Image.createImage("/time.png");
                } catch (IOException e) {
                }
            }
            final long now;
            if ((now = System.currentTimeMillis()) > nextPurgeTime) {
                CachedImage item;
                nextPurgeTime = now + 3L * 60000L;
                long expired = now - 10L * 60000L;
                try {
                    Enumeration e = cache.elements();
                    while (e.hasMoreElements()) {
                        if ((item = (CachedImage) e.nextElement())
                                .lastUsed < expired) {
                            cache.remove(item.url);
                        }
                    }
                } catch (Exception e) {
                }
                System.gc();
            }
            switch (source.charAt(0)) {
                case '$':
                    String key = ResourceIndex.extractKey(source);
                    if ((img = lookup(key)) == null) {
                        ResourceEntry entry;
                        if ((entry = ResourceIndex.load(key)) == null) {
                            img = new CachedImage(placeholderImage, "1,2,0", "0");
                        } else {
                            if (entry.getType() == 1) {
                                final Image image = Image.createImage(
                                        entry.getData(),
                                        0,
                                        entry.getData().length);
                                img =
                                        new CachedImage(
                                        image,
                                        entry.getSequence(),
                                        entry.getLoops());
                            } else if (entry.getType() == 2) {
                                // Sounds are played and shown with the sound icon
                                AppMidlet.playSound(key, "", 1, null);
                                source = "$sound$";
                                continue;
                            }
                        }
                        put(key, img);
                    }
                    return img;
                case 'h':
                    if (source.charAt(1) == 't') {
                        if ((img = lookup(source)) == null) {
                            try {
                                img = new CachedImage(placeholderImage, "1,2,0", "0");
                                img.url = source;
                                (new Thread(img)).start();
                            } catch (Exception e) {
                            }
                        }
                        return img;
                    }
                    break;
                case '~':
                    try {
                        final byte[] data = StringUtil.decodeBytes(source, '~');
                        return new CachedImage(Image.createImage(
                                data,
                                0,
                                data.length), "0", "0");
                    } catch (Exception e) {
                        return img;
                    }
                default:
                    break;
            }

            // Otherwise load a PNG from the JAR file
            if ((img = lookup(source)) == null) {
                try {
                    final Image image =
                            Image.createImage("/" + source + ".png");
                    img = new CachedImage(image, "0", "0");
                    put(source, img);
                } catch (IOException e) {
                }
            }
            return img;
        }
    }

    /**
     * Draws one frame of animation.
     */
    public static void drawFrame(
            final CachedImage img,
            final boolean animate,
            final int frame,
            final Graphics g,
            final int x,
            final int y,
            final int anchor) {

        if (img != null) {
            if (animate) {
                if (img.maxLoops == 0) {
                    img.frameIndex =
                            frame - frame
                            / img.frameSequence.length
                            * img.frameSequence.length;
                } else {
                    img.frameIndex++;
                    if (img.frameIndex >= img.frameSequence.length) {
                        img.frameIndex = 0;
                        img.loopsDone++;
                    }
                    if ((img.maxLoops > 0)
                            && (img.loopsDone >= img.maxLoops)) {
                        img.frameIndex = 0;
                    }
                }
            } else {
                img.frameIndex = 0;
                img.loopsDone = 0;
            }
            img.lastUsed = System.currentTimeMillis();
            final int clipY = g.getClipY();
            final int clipH = g.getClipHeight();
            final int clipX = g.getClipX();
            final int clipW = g.getClipWidth();
            final int currentFrame = img.frameSequence[img.frameIndex];
            g.clipRect(
                    x,
                    y,
                    img.width,
                    img.height);
            g.drawImage(
                    img.frames,
                    x,
                    y - currentFrame * img.height,
                    Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isPlaceholder() {
        if (frames == placeholderImage) {
            return true;
        }
        return false;
    }

    /**
     * Replaces a cached image with the sound icon.
     *
     * @param source Filename of image
     */
    public static void resetToSound(String source) {
        CachedImage img;
        if ((img = lookup(source)) != null) {
            cache.remove(source);
            CachedImage sound = load("$sound$");

            img.frames = sound.frames;
            img.frameCount = sound.frameCount;
            img.frameSequence = sound.frameSequence;
            img.frameIndex = sound.frameIndex;
            img.height = sound.height;
            img.width = sound.width;
            img.loopsDone = sound.loopsDone;
            img.maxLoops = sound.maxLoops;
            img.lastUsed = System.currentTimeMillis();
        }
    }

    /**
     * Decodes image file data and enters it into the hashtable.
     */
    public static void store(
            final String url,
            final String sequence,
            final String loops,
            final byte[] imageData,
            final long inCache) {
        CachedImage img = lookup(url);
        try {
            if (img == null) {
                if (inCache == 1) {
                    final Image image = Image.createImage(
                            imageData,
                            0,
                            imageData.length);
                    put(url, new CachedImage(image, sequence, loops));
                }

            } else {
                img.init(
                        Image.createImage(
                        imageData,
                        0,
                        imageData.length),
                        sequence,
                        loops);
                if (inCache == 0L) {
                    cache.remove(url);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds the image to the hashtable.
     */
    private static void put(final String url, final CachedImage image) {
        try {
            image.url = url;
            cache.put(url, image);
        } catch (Exception e) {
        }
    }

    /**
     * Returns an image from the hashtable.
     *
     * @return The image, or null if not found
     */
    private static CachedImage lookup(final String url) {
        try {
            return (CachedImage) cache.get(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads the image from its URL.
     */
    public final void run() {
        HttpConnection conn = null;
        InputStream stream = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            stream = conn.openInputStream();
            int byteCount = 0;
            int copied = 0;
            int chunkCount = 0;
            final byte[][] chunks = new byte[512][];
            final int[] lengths = new int[512];
            int bytesRead;
            byte[] buf = new byte[1024];
            while ((bytesRead = stream.read(buf)) >= 0) {
                chunks[chunkCount] = buf;
                lengths[chunkCount] = bytesRead;
                byteCount += bytesRead;
                chunkCount++;
                buf = new byte[1024];
            }
            final byte[] result = new byte[byteCount];
            for (int i = 0; i < chunkCount; i++) {
                if (copied < byteCount) {
                    System.arraycopy(
                            chunks[i],
                            0,
                            result,
                            copied,
                            lengths[i]);
                    copied += lengths[i];
                    chunks[i] = null;
                }
            }
            init(Image.createImage(result, 0, result.length), "0", "0");
            CanvasController.refresh();
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }
}

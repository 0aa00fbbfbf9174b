/*
 * Stand-in for Fuse (org.jdesktop.fuse.swing), the resource injection library, which can't be
 * had. Written from the program's callers; only the members the program uses.
 */
package org.jdesktop.fuse.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jdesktop.fuse.TypeLoader;
import org.jdesktop.fuse.TypeLoaderFactory;
import org.jdesktop.fuse.TypeLoadingException;

/**
 * The type loaders for the AWT and Swing types, added with
 * {@code ResourceInjector.addModule(new SwingModule())}. Value formats:
 * <ul>
 * <li>Color: {@code #RRGGBB}</li>
 * <li>Font: {@code Face-STYLE-size} (STYLE is PLAIN, BOLD, ITALIC or BOLDITALIC), as
 * {@link Font#decode(String)} reads it</li>
 * <li>Insets: {@code top,left,bottom,right}; Rectangle: {@code x,y,width,height};
 * Dimension: {@code width,height}</li>
 * <li>GradientPaint: {@code x1,y1 | x2,y2 | color1 | color2}</li>
 * <li>ImageIcon, BufferedImage: the classpath path of the image</li>
 * </ul>
 */
public class SwingModule {

    public SwingModule() {
    }

    /** Called by {@code ResourceInjector.addModule}. */
    public void registerTypeLoaders() {
        TypeLoaderFactory.addTypeLoader(new TypeLoader<Color>(Color.class) {
            @Override
            public Color loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                return parseColor(name, value);
            }
        });
        TypeLoaderFactory.addTypeLoader(new TypeLoader<Font>(Font.class) {
            @Override
            public Font loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                return Font.decode(value.trim());
            }
        });
        TypeLoaderFactory.addTypeLoader(new TypeLoader<Insets>(Insets.class) {
            @Override
            public Insets loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                int[] v = parseInts(name, value, 4);
                return new Insets(v[0], v[1], v[2], v[3]);
            }
        });
        TypeLoaderFactory.addTypeLoader(new TypeLoader<Rectangle>(Rectangle.class) {
            @Override
            public Rectangle loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                int[] v = parseInts(name, value, 4);
                return new Rectangle(v[0], v[1], v[2], v[3]);
            }
        });
        TypeLoaderFactory.addTypeLoader(new TypeLoader<Dimension>(Dimension.class) {
            @Override
            public Dimension loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                int[] v = parseInts(name, value, 2);
                return new Dimension(v[0], v[1]);
            }
        });
        TypeLoaderFactory.addTypeLoader(new TypeLoader<GradientPaint>(GradientPaint.class) {
            @Override
            public GradientPaint loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                String[] parts = value.split("\\|");
                if (parts.length != 4) {
                    throw new TypeLoadingException("Not x1,y1 | x2,y2 | color1 | color2 for " + name + ": " + value);
                }
                int[] p1 = parseInts(name, parts[0], 2);
                int[] p2 = parseInts(name, parts[1], 2);
                return new GradientPaint(p1[0], p1[1], parseColor(name, parts[2]),
                        p2[0], p2[1], parseColor(name, parts[3]));
            }
        });
        TypeLoaderFactory.addTypeLoader(new ImageTypeLoader<ImageIcon>(ImageIcon.class) {
            @Override
            public ImageIcon loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                // Read through the Toolkit so that animated GIFs keep their frames.
                ImageIcon icon = new ImageIcon(readResource(name, value, resolver));
                if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                    throw new TypeLoadingException("Not an image for " + name + ": " + value);
                }
                return icon;
            }
        });
        TypeLoaderFactory.addTypeLoader(new ImageTypeLoader<BufferedImage>(BufferedImage.class) {
            @Override
            public BufferedImage loadType(String name, String value, Class<?> resolver, Map<String, Object> args) {
                BufferedImage image;
                try {
                    image = ImageIO.read(new ByteArrayInputStream(readResource(name, value, resolver)));
                } catch (IOException e) {
                    throw new TypeLoadingException("Can't read the image for " + name + ": " + value, e);
                }
                if (image == null) {
                    throw new TypeLoadingException("Not an image for " + name + ": " + value);
                }
                return image;
            }
        });
    }

    private static Color parseColor(String name, String value) {
        String v = value.trim();
        if (v.matches("#[0-9A-Fa-f]{6}")) {
            return new Color(Integer.parseInt(v.substring(1), 16));
        }
        throw new TypeLoadingException("Not a colour for " + name + ": " + value);
    }

    /** Reads count comma-separated integers. */
    private static int[] parseInts(String name, String value, int count) {
        String[] parts = value.trim().split("\\s*,\\s*");
        if (parts.length != count) {
            throw new TypeLoadingException(count + " comma-separated integers expected for " + name + ": " + value);
        }
        int[] result = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new TypeLoadingException("Not integers for " + name + ": " + value, e);
        }
        return result;
    }

    /** A loader whose value is the classpath path of an image. */
    private abstract static class ImageTypeLoader<T> extends TypeLoader<T> {
        ImageTypeLoader(Class<T> type) {
            super(type);
        }

        byte[] readResource(String name, String path, Class<?> resolver) {
            if (path == null) {
                throw new TypeLoadingException("no resource for key " + name);
            }
            InputStream in = openResource(resolver, path.trim());
            if (in == null) {
                throw new TypeLoadingException("Image not found for " + name + ": " + path);
            }
            try {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new TypeLoadingException("Can't read the image for " + name + ": " + path, e);
            }
        }
    }
}

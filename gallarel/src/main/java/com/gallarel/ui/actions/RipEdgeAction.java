package com.gallarel.ui.actions;

import com.gallarel.dlog.RipEdgeDlg;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Action for ripping the edges of a photo
 */
public class RipEdgeAction extends ApplicationAction {
	private final ResourceBundle dataRes =
		ResourceBundle.getBundle("com.gallarel.res.EdgeRips");
	private float[] sequence;
    private int sequenceCount = 0;
    @InjectedResource(key="CP_photoRip")
    private ImageIcon largeIcon;
    @InjectedResource(key="CP_photoRipPressed")
    private ImageIcon largeIconPressed;
    @InjectedResource(key="CP_photoRipRollover")
    private ImageIcon largeIconRollover;
    
	/**
	 * Create the action and set its toolbar icons.
	 */
	public RipEdgeAction() {
		super("Rip Photo Edges");
		// Resources must be injected before the icons are read, otherwise the values put below
		// would be null.
		injectResources();

		putValue("SwingLargeIconKey", largeIcon);
		putValue("PressedIconKey", largeIconPressed);
		putValue("RolloverIconKey", largeIconRollover);
	}

    private void injectResources() {
    	ResourceInjector.get("images").inject(true, new Object[] { this });
    }

    /**
     * Rip the edge(s) of the photo
     */
	public int doAction() {
		MainDialog app = Builder.mainDialog;
		PageObject obj = app.getCanvas().getSelectedObject();
		if (obj instanceof ImageObject) {
			RipEdgeDlg dlog = new RipEdgeDlg(app.getFrame(), (ImageObject)obj);
			dlog.setLocationRelativeTo(app.getFrame());
			dlog.setVisible(true);
			// After a successful rip, the shadow is resized to the object's boundary, and the page
			// is marked for redraw and the project as dirty.
			if (dlog.success) {
				Rectangle r = obj.getBoundary();
				((ImageObject)obj).setShadowWidthHeight(r.width,
					r.height);
				obj.getParentComponent().redraw = true;
				app.setProjectDirty();
				app.getCanvas().render();
			}
		}
		return 0;
	}

	/**
	 * Generate edge(s) for photo.
	 * 
     * @param image	Image
     * @param side	Side to rip (1=top, 2=left, 3=bottom, 4=right)
     * @param jaggie	Jaggedness of the rip
     * @param percent	Width of the ripped strip as a fraction of the image size
     * @param ripSet	Index of the rip data set to use
     * @return		Ripped image
	 */
	public BufferedImage ripEdge(BufferedImage image, int side, int jaggie,
			float percent, int ripSet) {
		// Ensure image supports transparent pixels
		if (image.getTransparency() != Transparency.TRANSLUCENT ||
				image.getType() !=
				BufferedImage.TYPE_INT_ARGB) {
			// Clearing pixels needs an alpha channel, so non-ARGB images are copied into a new
			// TYPE_INT_ARGB image; the copy is returned and the input is left unchanged. An ARGB
			// input is modified in place.
			BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.drawImage(image, null, null);
			g.dispose();
			image = img;
		}
		ripStrip(image, side, jaggie, percent, ripSet);
		return image;
	}
	
	/**
	 * Rip a strip of the image.
	 * 
	 * @param img	Image
	 * @param side	Side to rip (1=top, 2=left, 3=bottom, 4=right)
	 * @param jaggie	Jaggedness of the rip
	 * @param wPercent	Width of the ripped strip as a fraction of the image size
	 * @param edgeRipSet	Index of the rip data set to use
	 */
	private void ripStrip(BufferedImage img, int side, int jaggie, float wPercent,
			int edgeRipSet) {
		int width = img.getWidth();
		int height = img.getHeight();
		img.createGraphics().dispose();

		// Noise settings and the sequence position are reset on every call, so a given rip set
		// always starts from the same point in its sequence.
		noiseDetail(4, 0.15f);
		sequenceCount = 0;
		String seqStr = dataRes.getString("EdgeRipData.rip" +
				edgeRipSet);
		// An empty or malformed entry in the bundle makes Float.parseFloat throw.
		sequence = stringToFloatArray(seqStr);
		
		if (side == 4) {
			int ripWidth = Math.round(width * wPercent);
			// Example: width 400, wPercent 0.05 gives ripWidth 20, so the strip starts at x 380
			// and reaches further left by dx.
			float x = width - ripWidth;		// start of strip
			float wobble = 0;
		    for (float y = 0; y < height; y++) {
		    	wobble += RipEdgeAction.this.random(-.088f, .09f);
		    	// jaggie/2 is integer division and (1 - sin) lies in [0, 2]. For example, jaggie
		    	// 10 gives up to 2 * 3 = 6 pixels, plus the noise term.
		    	float dx = (1.0f-(float)Math.sin(wobble)) * (jaggie/2-2) + noise(x + y); // jaggie dx
		    	// If the jagged edge would pass x 0, the whole row is cleared.
		    	if (x - dx > 0) {
					drawAlphaLine(img, x-dx, y, x + ripWidth, y);
		    	}
		    	else {
		    		drawAlphaLine(img, 0, y, width, y);
		    	}
		    }
		}
		else if (side == 2) {
			int ripWidth = Math.round(width * wPercent);
			float x = 0.0f;
			float wobble = 0;
		    for (float y = 0; y < height; y++) {
		    	wobble += RipEdgeAction.this.random(-.088f, .09f);
		    	float dx = (1.0f-(float)Math.sin(wobble)) * (jaggie/2-2) +
		    		noise(x + y);
		    	// The cleared run is clamped to the image edge when ripWidth + dx would pass it.
		    	if (x + dx + ripWidth > width) {
		    		drawAlphaLine(img, x, y, width, y);
		    	}
		    	else {
		    		drawAlphaLine(img, x, y, x + dx + ripWidth, y);
		    	}
		    }
		}
		else if (side == 1) {
			int ripWidth = Math.round(height * wPercent);
			float y = 0.0f;
			float wobble = 0;
		    for (float x = 0; x < width; x++) {
		    	wobble += RipEdgeAction.this.random(-.088f, .09f);
		    	float dy = (1.0f-(float)Math.sin(wobble)) * (jaggie/2-2) +
		    		noise(x + y);
		    	if (y + dy + ripWidth > height) {
		    		drawAlphaLine(img, x, y, x, height);
		    	}
		    	else {
		    		drawAlphaLine(img, x, y, x, y + dy + ripWidth);
		    	}
		    }
		}
		else if (side == 3) {
			int ripWidth = Math.round(height * wPercent);
			float y = height - ripWidth;	// start of strip
			float wobble = 0;
		    for (float x = 0; x < width; x++) {
		    	wobble += RipEdgeAction.this.random(-.088f, .09f);
		    	float dy = (1.0f-(float)Math.sin(wobble)) * (jaggie/2-2) +
		    		noise(x + y);
		    	if (y - dy > 0) {
					drawAlphaLine(img, x, y - dy, x, y + ripWidth);
		    	}
		    	else {
		    		drawAlphaLine(img, x, 0, x, height);
		    	}
		    }
		}
	}
	
	/**
	 * Draw a line
	 * 
	 * @param g		Graphics2D
	 * @param x1	Start x
	 * @param y1	Start y
	 * @param x2	End x
	 * @param y2	End y
	 */
	private void line(Graphics2D g, float x1, float y1, float x2, float y2) {
		g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
	}
	
	/**
	 * Paint an alpha line.
	 * 
	 * @param img		BufferedImage
	 * @param x1		Start x
	 * @param y1		Start y
	 * @param x2		End x
	 * @param y2		End y
	 */
	private void drawAlphaLine(BufferedImage img, float x1, float y1,
			float x2, float y2) {
		int w = (int)(x2 - x1);
		if (x1 + w < img.getWidth()) {
			w++;
		}
		int h = (int)(y2 - y1);
		if (y1 + h < img.getHeight()) {
			h++;
		}
		// Lines are always horizontal or vertical, so one side is 1 after the increments. With
		// scansize 1, pixel k of the line lands at index k in the array.
		int scansize = Math.max(w, h);
		int imagePixels[] = new int[scansize];
		img.getRGB((int)x1, (int)y1, w, h, imagePixels, 0, 1);
		for (int i = 0; i < imagePixels.length; ++i) {
			// Zeroing the alpha byte makes the pixel fully transparent while keeping its RGB.
			int color = imagePixels[i] & 0x00FFFFFF;
			imagePixels[i] = color;
		}
		img.setRGB((int)x1, (int)y1, w, h, imagePixels, 0, 1);
	}
	
	/**
	 * Calculate a random float within a range.
	 * 
	 * @param low		Lower bound
	 * @param high		Upper bound
	 * @return		Value from the sequence scaled into the range
	 */
	private float random(float low, float high) {
        if (low >= high) {
            return low;
        }
        float diff = high - low;
        if (diff == 0) {
            return 0;
        }

        float value = 0;
        // because of rounding errors, value may be set to diff
        // even if the next float is < 1, so we have
        // to check for this!
        do {
            // Values come from the fixed rip sequence, not a random generator, so a rip set always
            // gives the same wobble. A value of 1.0 would give exactly diff, so it is skipped.
            value = nextFloat() * diff;
        }
        while (value == diff);

        return value + low;
   }
	
	/**
	 * Get the next float.
	 * 
	 * @return		Next in the sequence
	 */
	private float nextFloat() {
		// Wraps to the start, so a sequence of any non-zero length can be read indefinitely.
		if (sequenceCount >= sequence.length) {
			sequenceCount = 0;
		}
		return sequence[sequenceCount++];
	}
	
	/**
	 * Convert a comma separated string of floats into a float array.
	 * 
	 * @param fracs		Comma separated floats
	 * @return		float array
	 */
	private float[] stringToFloatArray(String fracs) {
		String[] stops = fracs.split(",");
		float []fractions = new float[stops.length];
		for (int x = 0; x < stops.length; ++x) {
			fractions[x] = Float.parseFloat(stops[x]);
		}
		return fractions;
	}

    //-----------------------------------------------------------
    //              start of generation of Perlin Noise
    //-----------------------------------------------------------

    int perlin_octaves = 4; // default to medium smooth
    float perlin_amp_falloff = 0.5f; // 50% reduction/octave
    int perlin_TWOPI, perlin_PI;
    float[] perlin_cosTable;
    float[] perlin;

    static final float DEG_TO_RAD = 0.017453292f;
    static final float RAD_TO_DEG = 57.295776f;

    protected final static float[] cosLUT = new float[720];
    protected final static float SINCOS_PRECISION = 0.5f;
    protected final static int SINCOS_LENGTH = 720;

    static {
        for (int i = 0; i < SINCOS_LENGTH; i++) {
            // 720 entries in half-degree steps cover one full turn, 0 to 359.5 degrees.
            cosLUT[i] = (float) Math.cos(i * DEG_TO_RAD * SINCOS_PRECISION);
        }
    }

    static final int PERLIN_YWRAPB = 4;
    static final int PERLIN_YWRAP = 1 << PERLIN_YWRAPB;
    static final int PERLIN_ZWRAPB = 8;
    static final int PERLIN_ZWRAP = 1 << PERLIN_ZWRAPB;
    /**
     * 4095 is 2^12 - 1, so "& PERLIN_SIZE" wraps any offset into the 4096-entry table.
     */
    static final int PERLIN_SIZE = 4095;

    private void noiseDetail(int lod, float falloff) {
        if (lod > 0)
            perlin_octaves = lod;
        if (falloff > 0)
            perlin_amp_falloff = falloff;
    }

    private float noise(float x) {
        return noise(x, 0f, 0f);
    }

    private float noise(float x, float y, float z) {
        // The noise table is filled once per instance from an unseeded Random, so noise differs
        // between instances.
        if (perlin == null) {
            Random localRandom = new Random();
            perlin = new float[PERLIN_SIZE + 1];
            for (int i = 0; i < PERLIN_SIZE + 1; i++) {
                perlin[i] = localRandom.nextFloat();
            }
            perlin_cosTable = cosLUT;
            perlin_PI = perlin_TWOPI = SINCOS_LENGTH;
            // perlin_TWOPI is 720 and perlin_PI is 360 entries, i.e. a half turn.
            perlin_PI >>= 1;
        }
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (z < 0)
            z = -z;

        int xi = (int) x;
        int yi = (int) y;
        int zi = (int) z;
        float xf = x - xi;
        float yf = y - yi;
        float zf = z - zi;

        float r = 0;
        float ampl = 0.5f;

        for (int i = 0; i < perlin_octaves; i++) {
            // y and z offsets are shifted by 4 and 8 bits to match the +16 and +256 neighbour
            // steps below.
            int of = xi + (yi << PERLIN_YWRAPB) + (zi << PERLIN_ZWRAPB);
            float rxf = noise_fsc(xf);
            float ryf = noise_fsc(yf);
            float n1 = perlin[of & PERLIN_SIZE];
            n1 += rxf * (perlin[(of + 1) & PERLIN_SIZE] - n1);
            float n2 = perlin[(of + PERLIN_YWRAP) & PERLIN_SIZE];
            n2 += rxf * (perlin[(of + PERLIN_YWRAP + 1) & PERLIN_SIZE] - n2);
            n1 += ryf * (n2 - n1);

            of += PERLIN_ZWRAP;
            n2 = perlin[of & PERLIN_SIZE];
            n2 += rxf * (perlin[(of + 1) & PERLIN_SIZE] - n2);
            float n3 = perlin[(of + PERLIN_YWRAP) & PERLIN_SIZE];
            n3 += rxf * (perlin[(of + PERLIN_YWRAP + 1) & PERLIN_SIZE] - n3);
            n2 += ryf * (n3 - n2);

            n1 += noise_fsc(zf) * (n2 - n1);

            r += n1 * ampl;
            // Each octave doubles the frequency and scales the amplitude. With falloff 0.15 the
            // weights are 0.5, 0.075, 0.01125 and so on, so the sum stays below 1.
            ampl *= perlin_amp_falloff;
            xi <<= 1;
            xf *= 2;
            yi <<= 1;
            yf *= 2;
            zi <<= 1;
            zf *= 2;

            if (xf >= 1.0f) {
                xi++;
                xf -= 1;
            }
            if (yf >= 1.0f) {
                yi++;
                yf -= 1;
            }
            if (zf >= 1.0f) {
                zi++;
                zf -= 1;
            }
        }
        return r;
    }

    private float noise_fsc(float i) {
        // i is in [0, 1), so the index runs 0 to 359, which is cos from 0 to 180 degrees. This
        // gives a smooth 0 to 1 ramp; for example, i = 0.5 gives 0.5.
        return 0.5f * (1.0f - perlin_cosTable[(int) (i * perlin_PI)
                % perlin_TWOPI]);
    }
}

/*
 * Warps an image like a fisheye lens by inverse mapping. For each output pixel, fisheye computes
 * the source point to sample, and the pixel is copied from there into a new blank raster, or left
 * at zero when that point falls outside. processImage stores the image centre and half-diagonal in
 * fields that fisheye reads, so they are set before any mapping, and mag_power sets the strength.
 */
package com.gallarel.model.image;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class FishEyeFilter implements ImageFilter {

    public FishEyeFilter() {
    }
    /**
     * Variation from -10 to 10 gives mag_power (v+12)/3, running from 2/3 through 4 at 0 to 22/3.
     * Other values keep 3, so the power stays positive.
     */
    public FishEyeFilter(int variation) {
        if(variation >= -10 && variation <= 10)
            mag_power = ((double)variation + 12) / 3;
    }
/**
 * An alternative mapping. An output pixel at distance r from a point one pixel up-left of centre
 * samples the source along the same angle at r^2.005/RMax, with RMax half the diagonal. For a
 * 200x100 image, RMax ≈ 111.8, so r = 50 reads from about 22.8.
 */
public BufferedImage processImage_Old(BufferedImage img) {
int width = img.getWidth();
int height = img.getHeight();
int centerX = width / 2;
int centerY = height / 2;

Point center = new Point(0, 0);
double RMax = Math.sqrt( (width * width) / 4.0 + (height * height) / 4.0 );
double gamma = 2.00500;

int[] colorData = new int[4];
WritableRaster r = img.getRaster();
WritableRaster wr = r.createCompatibleWritableRaster();
for(int x = 0; x < width; x++) {
    for(int y = 0; y < height; y++) {
        double xp = (x - (centerX - 1));
        double yp = (y - (centerY - 1));
        double aVal = Math.atan2(yp, xp);
        double rVal = center.distance(xp, yp);
        double fish = Math.pow(rVal, gamma) / RMax;
        
        int xVal = (int) (fish * Math.cos(aVal)) + (centerX - 1);
        int yVal = (int) (fish * Math.sin(aVal)) + (centerY - 1);

        if(xVal < width && yVal < height && xVal >= 0 && yVal >= 0) {
            r.getPixel(xVal, yVal, colorData);
            wr.setPixel(x, y, colorData);
        }
    }
}
return new BufferedImage(img.getColorModel(), wr, true, null);
}
    private double mag_power = 3;
    private double mag_size = 60.0;

    private double centerX;
    private double centerY;
    @Override
    public BufferedImage processImage(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();
        // Half the diagonal, so an image corner sits at normalised radius one, where the warp
        // fades out.
        mag_size = Math.sqrt( ((double) (width * width)) / 4 + ((double) (height * height)) / 4 );
        
        centerX = ((double) width) / 2;
        centerY = ((double) height) / 2;
        int[] colorData = new int[4];
        WritableRaster r = img.getRaster();
        WritableRaster wr = r.createCompatibleWritableRaster();
        double[] x_in = new double[2];
        double[] x_out = new double[2];
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                x_in[0] = x;
                x_in[1] = y;
                fisheye(x_in, x_out);
                
                // Targets outside the image, including the -2 sentinel from fisheye, leave the
                // output pixel at its initial zero.
                if(x_out[0] < width && x_out[1] < height && x_out[0] >= 0 && x_out[1] >= 0) {
                    r.getPixel((int) x_out[0], (int) x_out[1], colorData);
                    wr.setPixel(x, y, colorData);
                }
            }
        }
        return new BufferedImage(img.getColorModel(), wr, true, null);
    }

    private void fisheye(double[] x_in, double[] x_out) {
        boolean radial = true;
        double xin = x_in[0];
        double yin = x_in[1];
        double xout = xin;
        double yout = yin;
        if(Math.abs(xin - this.centerX) >= this.mag_size || Math.abs(yin - this.centerY) >= this.mag_size) {
            xout = xin;
            yout = yin;  
        }
        else {
            // K = 2/(1+e^-|p|) - 1 lies between 0 and 1; for power 3 it is about 0.905. This keeps
            // rn*K below one inside the unit radius.
            double K = 2.0 / (1.0 + Math.exp(-Math.abs(mag_power))) - 1.0;
            double xn = (xin - centerX) / mag_size;
            double yn = (yin - centerY) / mag_size;
            double rn = 0.0;
            double hrn = 0.0;
            double weight = 0.0;
            double xo, yo;
            if(radial) {
                rn = Math.sqrt(xn * xn + yn * yn);
                double r0 = 0.60;
                // Weight is 1 within radius 0.6 and falls along a half cosine to 0 at radius 1. It
                // blends the warped radius with the unwarped one, so the effect joins the
                // untouched image smoothly.
                if(rn < r0)
                    weight = 1.0;
                else if(rn < 1.0)
                    weight = (1.0 + Math.cos(Math.PI * (rn - r0) / (1.0 - r0))) / 2.0;
                else
                    weight = 0.0;
                if(rn > 1)
                    hrn = rn;
                else if(this.mag_power > 0.0) {
                    // A positive power compresses radii toward the centre, magnifying it. With
                    // power 3 and rn 0.3, rn*K ≈ 0.2715, arg ≈ 0.573 and hrn ≈ -(1/3)*ln(0.573) ≈
                    // 0.186, so that output pixel samples from nearer the centre.
                    double arg = 2.0 / (rn * K + 1.0) - 1.0;
                    if(arg > 0.0)
                        hrn = weight * (-(1.0 / this.mag_power) * Math.log(arg)) + (1.0 - weight) * rn;
                    else 
                        hrn = -1;
                }
                else if(this.mag_power < 0) {
                    hrn = weight * (1.0 / K * (2.0 / (1.0 + Math.exp(this.mag_power * rn)) - 1.0)) + (1.0 - weight) * rn;
                }
                else
                    hrn = rn;
                if(hrn != -1) {
                    if(rn != 0)
                    {
                        // Scaling both offsets by hrn/rn keeps the direction and changes only the
                        // distance. The rn = 0 case maps the centre to itself.
                        xo = (hrn / rn) * xn;
                        yo = (hrn / rn) * yn;
                    }
                    else 
                    {
                        xo = 0;
                        yo = 0;
                    }
                }
                else 
                {
                    // The -1 result sends the point two half-diagonals left of and above centre,
                    // which is outside the image, so that pixel stays zero.
                    xo = -2;
                    yo = -2;
                }
                
            }
            else {
                // Separable form: the same curves are applied to x and y on their own rather than
                // to the radius.
                if(this.mag_power > 0.0)
                    xo = -(1.0 / this.mag_power) * Math.log(2.0 / (xn * K + 1.0) - 1.0);
                else if(this.mag_power < 0.0)
                    xo = (1.0 / K) * (2.0 / (1.0 + Math.exp(this.mag_power * xn)) - 1.0);
                else
                    xo = xn;
                if(this.mag_power > 0.0)
                    yo = -(1.0 / this.mag_power) * Math.log(2.0 / (yn * K + 1.0) - 1.0);
                else if(this.mag_power < 0.0)
                    yo = (1.0 / K) * (2.0 / (1.0 + Math.exp(this.mag_power * yn)) - 1.0);
                else
                    yo = yn;
            }
            
            xout = centerX + (xo * this.mag_size);
            yout = centerY + (yo * this.mag_size);
            xin = xout;
            yin = yout;
        }
        x_out[0] = xout;
        x_out[1] = yout;
    }
}

/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members this program calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils
{

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new Direct(g);
    }

    /**
     * Works on the pixels of the Graphics' target. MicroEmulator's Graphics, for a mutable Image
     * and for the screen alike, hands the target out through DisplayGraphics.getImage. Pixels are
     * clipped and blended here, because the host's drawRGB copies them as they are.
     */
    private static final class Direct implements DirectGraphics
    {

        private final Graphics g;
        private final Image target;

        Direct(Graphics g)
        {
            this.g = g;
            target = ((DisplayGraphics)g).getImage();
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation)
        {
            int w = img.getWidth();
            int h = img.getHeight();
            int argb[] = new int[w * h];
            img.getRGB(argb, 0, w, 0, 0, w, h);
            // The anchor applies to the image as drawn, turned or not.
            boolean turned = manipulation == 90 || manipulation == 270;
            int drawnW = turned ? h : w;
            int drawnH = turned ? w : h;
            if((anchor & Graphics.HCENTER) != 0)
                x -= drawnW / 2;
            if((anchor & Graphics.RIGHT) != 0)
                x -= drawnW;
            if((anchor & Graphics.VCENTER) != 0)
                y -= drawnH / 2;
            if((anchor & Graphics.BOTTOM) != 0)
                y -= drawnH;
            draw(argb, w, h, x, y, manipulation);
        }

        public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
        {
            checkFormat(format);
            int argb[] = new int[width * height];
            for(int row = 0, i = 0; row < height; row++)
                for(int col = 0; col < width; col++, i++)
                {
                    int p = pixels[offset + row * scanlength + col];
                    int a = format == 4444 && transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                    argb[i] = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                }
            draw(argb, width, height, x, y, manipulation);
        }

        public void getPixels(short pixels[], int offset, int scanlength, int x, int y, int width, int height, int format)
        {
            checkFormat(format);
            int argb[] = new int[width * height];
            target.getRGB(argb, 0, width, x, y, width, height);
            int alphaMask = format == 4444 ? 0xf000 : 0;
            for(int row = 0, i = 0; row < height; row++)
                for(int col = 0; col < width; col++, i++)
                {
                    int p = argb[i];
                    pixels[offset + row * scanlength + col] = (short)(p >>> 16 & alphaMask | p >> 12 & 0xf00 | p >> 8 & 0xf0 | p >> 4 & 0xf);
                }
        }

        public void fillPolygon(int xPoints[], int xOffset, int yPoints[], int yOffset, int nPoints, int argbColor)
        {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for(int i = 0; i < nPoints; i++)
            {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int w = right - left;
            int h = bottom - top;
            if(w <= 0 || h <= 0)
                return;
            // A pixel is inside when an odd number of edges cross its row left of its centre, so
            // every crossing toggles the colour of the pixels to its right.
            int argb[] = new int[w * h];
            for(int row = 0; row < h; row++)
            {
                double cy = top + row + 0.5;
                for(int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if(yi > cy == yj > cy)
                        continue;
                    double cx = xi + (cy - yi) * (xj - xi) / (yj - yi);
                    for(int col = 0; col < w; col++)
                        if(left + col + 0.5 > cx)
                            argb[row * w + col] ^= argbColor;
                }
            }
            draw(argb, w, h, left, top, 0);
        }

        private static void checkFormat(int format)
        {
            // Only 4444 and 444 pass here; the Nokia API also defines other short formats, such as
            // 565 RGB, which this stub rejects with IllegalArgumentException.
            if(format != 4444 && format != 444)
                throw new IllegalArgumentException("format " + format);
        }

        /**
         * Turns or flips a w x h block of ARGB pixels, then blends it by its alpha into the target
         * at (x, y), inside the clip and the target's bounds.
         */
        private void draw(int argb[], int w, int h, int x, int y, int manipulation)
        {
            boolean turned = manipulation == 90 || manipulation == 270;
            int x0 = Math.max(x, Math.max(g.getClipX(), 0));
            int y0 = Math.max(y, Math.max(g.getClipY(), 0));
            int x1 = Math.min(x + (turned ? h : w), Math.min(g.getClipX() + g.getClipWidth(), target.getWidth()));
            int y1 = Math.min(y + (turned ? w : h), Math.min(g.getClipY() + g.getClipHeight(), target.getHeight()));
            if(x0 >= x1 || y0 >= y1)
                return;
            int cw = x1 - x0;
            int ch = y1 - y0;
            int out[] = new int[cw * ch];
            target.getRGB(out, 0, cw, x0, y0, cw, ch);
            for(int oy = y0 - y, i = 0; oy < y1 - y; oy++)
                for(int ox = x0 - x; ox < x1 - x; ox++, i++)
                {
                    int src;
                    switch(manipulation)
                    {
                    case 0:
                        src = argb[oy * w + ox];
                        break;
                    case 90:
                        src = argb[ox * w + w - 1 - oy];
                        break;
                    case 180:
                        src = argb[(h - 1 - oy) * w + w - 1 - ox];
                        break;
                    case 270:
                        src = argb[(h - 1 - ox) * w + oy];
                        break;
                    case 8192:
                        src = argb[oy * w + w - 1 - ox];
                        break;
                    default:
                        // Vertical flips (16384) and flips added to a rotation, which the Nokia
                        // API accepts as sums of its constants, throw here instead.
                        throw new IllegalArgumentException("manipulation " + manipulation);
                    }
                    int a = src >>> 24;
                    int dst = out[i];
                    int mix = 0xff000000;
                    for(int shift = 0; shift < 24; shift += 8)
                        mix |= ((src >> shift & 0xff) * a + (dst >> shift & 0xff) * (255 - a)) / 255 << shift;
                    out[i] = mix;
                }
            g.drawRGB(out, 0, cw, x0, y0, cw, ch, false);
        }

    }

}

/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members this program calls. Pixel formats: 4444 is ARGB and 444 is RGB, four bits a
 * channel in a short. Manipulations: 0 none, 90, 180 and 270 rotate counter-clockwise, 8192 flips
 * horizontally.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{

    public void drawImage(Image img, int x, int y, int anchor, int manipulation);

    public void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    public void getPixels(short pixels[], int offset, int scanlength, int x, int y, int width, int height, int format);

    public void fillPolygon(int xPoints[], int xOffset, int yPoints[], int yOffset, int nPoints, int argbColor);

}

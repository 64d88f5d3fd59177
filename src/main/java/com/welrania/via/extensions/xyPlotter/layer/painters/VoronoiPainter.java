/*
 * Provides a symbol painter whose plain icon is the text "Voronoi" and whose sized icon is an
 * irregular six-sided polygon. An anonymous IconCreator painter draws that polygon from a fixed
 * table of unit coordinates scaled by the requested size. Drawing on the plot goes through
 * displaySymbol, which asks the drawer's graphics for a rectangle with size as both width and
 * height at the given point.
 */
package com.welrania.via.extensions.xyPlotter.layer.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.utils.swing.icons.TextIcon;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

import javax.swing.Icon;

public class VoronoiPainter implements SymbolPainter{
	private final Icon symbol;
        
        /**
         * Vertices are in units of size, with y pointing up. Each pair is scaled by size and
         * offset from the icon centre, so with size 10 the vertex (0.5, 0.5) lands 5 px right of
         * and 5 px above the centre.
         */
        private final float[][] iconSymbol = {
                {-0.8f, 0.0f},
                {-0.4f, 0.4f},
                { 0.5f, 0.5f},
                { 0.9f, 0.2f},
                { 0.7f, -0.3f},
                {-0.1f, -0.6f},
            };

        public VoronoiPainter() {
                symbol = new TextIcon("Voronoi", new Font("SansSerif", Font.BOLD, 11));
        }

        @Override
		public void displaySymbol(ViaDrawer drawer, float centerX, float centerY, float size, int color, boolean fill, float rotationAngle) {
            drawer.getPGraphics().rect(centerX, centerY,size, size);
    	}
        
		public Icon getIcon() {
        	return symbol;
		}

		public Icon getIcon(final int width, final int height, final int color, final float size, final boolean fill) {
			// Delegates with a rotation angle of zero.
			return getIcon(width, height, color, size, fill, 0f);
		}
		
		@Override
		public Icon getIcon(final int width, final int height, final int color, final float size, final boolean fill, final float rotationAngle) {
			return IconCreator.createIcon(width, height, new IconCreator.IconPainter() {
				@Override
				public void paint(final Graphics2D g) {
					g.setColor(ColorUtils.int2color(color));

					float centerX = width/2.0f;
					float centerY = height/2.0f;

					final GeneralPath polygon = new GeneralPath(Path2D.WIND_EVEN_ODD, iconSymbol.length);
					// The y term is subtracted because screen y grows downward. For a 20 by 20
					// icon with size 10, the first vertex (-0.8, 0) becomes (2, 10).
					polygon.moveTo(centerX+iconSymbol[0][0]*size, centerY-iconSymbol[0][1]*size);
					for(int i=1; i<iconSymbol.length; i++){
							polygon.lineTo(centerX+iconSymbol[i][0]*size, centerY-iconSymbol[i][1]*size);
					}
					// Joins the last vertex back to the first, so both fill and draw give a closed
					// outline.
					polygon.closePath();
					if(fill){
						g.fill(polygon);
					}else{
						g.draw(polygon);
					}
				}
			});
		}

        @Override
        public String getIdentifier() {
          return "voronoi";
        }

        public String getName() {
            return "Voronoi Region";
        }

}

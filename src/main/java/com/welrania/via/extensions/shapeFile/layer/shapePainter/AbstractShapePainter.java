/*
 * Base for the visitors that draw shapes. It holds the drawer, an optional coordinate
 * transformation and a style array that is indexed by each shape's index.
 */
package com.welrania.via.extensions.shapeFile.layer.shapePainter;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.shapeFile.data.Shapes;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer.ShapeVisualData;

import org.locationtech.jts.geom.Coordinate;

abstract public class AbstractShapePainter implements Shapes.ShapeVisitor {

    final ViaDrawer drawer;
    final ShapeVisualData[] visualData;
    protected final CoordinateTransformation ct;
    /**
     * A scratch point that subclasses pass as the output of every reproject call, so a value read
     * from it holds only until the next reproject.
     */
    protected final Coordinate coordinate = new Coordinate(0,0);


    public AbstractShapePainter(ViaDrawer drawer, CoordinateTransformation ct, ShapeVisualData[] visualData) {
        this.drawer = drawer;
        this.ct = ct;
        this.visualData = visualData;
    }

}

/*
 * Finds a network link by typed id or by map position and wraps it in a NetworkSpiderDrawer
 * result. The id path, reached through doQuery(String), also zooms the shared view onto the link
 * before returning. The position paths use the target point when the position has one, otherwise
 * the model point, and pick the nearest link. quickQuery only returns a tooltip when that link
 * lies within a zoom-scaled distance.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class SelectLinkAnalysisQuery extends AnalysisQuery {

    public SelectLinkAnalysisQuery(ViaModel model, NetworkLayer networkLayer) {
        super(model, networkLayer);
    }

    public String getName() {
        return "Select Link Analysis";
    }
    

    @Override
    QueryResult doQuery(String id) {
        return doLinkQuery(Id.create(id));
    }


    private QueryResult doLinkQuery(Id linkId) {
        Link link = networkLayer.getLink(linkId);
        if (link == null) {
            // Retry with surrounding whitespace removed
            link = networkLayer.getLink(Id.create(linkId.toString().trim()));
        }
        if (link == null) {
            return null;
        }
        
        float fx = link.getFromX();
        float fy = link.getFromY();
        float tx = link.getToX();
        float ty = link.getToY();
        
        float minX = Math.min(fx, tx);
        float maxX = Math.max(fx, tx);
        float minY = Math.min(fy, ty);
        float maxY = Math.max(fy, ty);
        
        // The link's bounding-box width and height double as the margin: a link from (10,20) to
        // (30,25) gives ddx 20 and ddy 5, so the view spans x -10 to 50 and y 15 to 30.
        float ddx = maxX - minX;
        float ddy = maxY - minY;

        // The spans are never negative, so this holds only when both are zero; the margin then
        // becomes 1/500 of the layer width in both directions, e.g. 2 units for a 1000-unit-wide
        // layer.
        if ((ddx < Float.MIN_VALUE) && (ddy < Float.MIN_VALUE)) {
            // Make sure we view it, even if length 0
            ddx = (networkLayer.getExtent().maxX - networkLayer.getExtent().minX)/500;
            ddy = ddx;
        }

        // The current view angle is passed back so zooming keeps the map's rotation.
        model.getView().zoomTo(minX - ddx, minY - ddy, maxX + ddx, maxY + ddy, model.getView().getAngle());
        return new NetworkSpiderDrawer(model, networkLayer, link);
    }



    @Override
    public QueryResult doQuery(Position position) {
        if (networkLayer == null) {
            return null;
        }
        
        float queryX = position.modelX;
        float queryY = position.modelY;
        if (position.hasTarget) {
            queryX = position.targetX;
            queryY = position.targetY;
        }


        Link link = networkLayer.getNearestLink(queryX, queryY);
        if (link != null) {
            return new NetworkSpiderDrawer(model, networkLayer, link);
        }


        return null; // Nothing found.
    }


    public JComponent quickQuery(Position position) {
        if (networkLayer == null) {
            return null;
        }
        
        float queryX = position.modelX;
        float queryY = position.modelY;

        if (position.hasTarget) {
            queryX = position.targetX;
            queryY = position.targetY;
        }

        Link link = networkLayer.getNearestLink(queryX, queryY);
        float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());
        boolean useDetailedGeometry = networkLayer.getNetwork().useLinkDetails();

        if (link != null) {
            double dist = link.getLink().calcDistance(queryX, queryY, offset, useDetailedGeometry);
            
            // The tolerance shrinks as the zoom level grows: at zoom level 2 a link up to 4 units
            // away still gets a tooltip.
            double maxDist = 8.0f / model.getView().getZoomLevel();
            if (dist <= maxDist) {
                JToolTip tip = new JToolTip();
                tip.setTipText("Link " + link.getId());
                return tip;
            }
        }

        return null; 

    }


}

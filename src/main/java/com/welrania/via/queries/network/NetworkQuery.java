/*
 * Resolves network nodes or links for the viewer's query tools in three ways: from typed ID text,
 * from one clicked position, and from a two-corner rectangle. Text queries split the input into
 * tokens and match each one by exact ID or by a wildcard pattern. When exactly one element
 * matches, the view zooms onto it before it is wrapped in a result. Point queries test nodes first
 * and fall back to links, each within a tolerance of 8 divided by the view's zoom level;
 * quickQuery repeats that test but returns a tooltip. The findNodes and supportWildcards flags are
 * pushed in by the settings panel before each text search, and findNodes also decides which
 * element type the rectangle query collects.
 */
package com.welrania.via.queries.network;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.network.NodeVisitor;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryRectangle;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkQuery implements QueryHandler {

    private static final Logger log = LogManager.getLogger(NetworkQuery.class);

    /**
     * Created on the first call to getSettingsPanel and returned unchanged after that.
     */
    private NetworkQuerySettingsPanel settingsPanel = null;
    /**
     * May be null; every query method then returns null without searching.
     */
    private final NetworkLayer networkLayer;
    private final ViaModel model;
    /**
     * False means the text and rectangle queries search links; the single-position queries ignore
     * this flag and always check both types.
     */
    private boolean findNodes = false;
    /**
     * When true, tokens containing * or ? become regular expressions; when false, every token is
     * looked up as an exact ID.
     */
    private boolean supportWildcards = true;

    public NetworkQuery(ViaModel model, NetworkLayer layer) {
        this.model = model;
        this.networkLayer = layer;
    }

    public String getName() {
        return "Find Network Element";
    }

    void setFindNodes(boolean findNodes) {
        this.findNodes = findNodes;
    }

    void setSupportWildcards(boolean supportWildcards) {
        this.supportWildcards = supportWildcards;
    }

    /**
     * Returns null when there is no layer or nothing matched, so callers must check for null
     * before using the result.
     */
    QueryResult doQuery(String query) {
        if (networkLayer == null) {
            log.info("no network layer found!");
            return null;
        }
        if (findNodes) {
            List<Node> nodes = findMatchingNodes(query);
            int size = nodes.size();
            if (size == 0) {
                // Runs a second search only when the first found nothing and the text had leading
                // or trailing whitespace.
                String cleanQuery = query.trim();
                if (!cleanQuery.equals(query)) {
                    nodes = findMatchingNodes(cleanQuery);
                    size = nodes.size();
                }
            }
            // A single match zooms the view through doNodeQuery; several matches are wrapped
            // together and the view does not move.
            if (size == 1) {
                return doNodeQuery(nodes.get(0));
            } else if (size > 1) {
                return new NodeQueryResult(model, nodes, networkLayer);
            }
        } else {
            List<Link> links = findMatchingLinks(query);
            int size = links.size();
            if (size == 0) {
                String cleanQuery = query.trim();
                if (!cleanQuery.equals(query)) {
                    links = findMatchingLinks(cleanQuery);
                    size = links.size();
                }
            }
            if (size == 1) {
                return doLinkQuery(links.get(0));
            } else if (size > 1) {
                return new LinkQueryResult(links, networkLayer, model);
            }
        }
        return null;
    }

    /**
     * The separator regex treats any run of commas and whitespace as one break, so "12, 13  n*"
     * yields the tokens 12, 13 and n*. The set drops a node that several tokens match, and the
     * returned list follows the set's iteration order, not the order of the input.
     */
    private List<Node> findMatchingNodes(String query) {
        Set<Node> nodes = new HashSet<Node>();
        String[] parts = query.split("(,|\\s)+");
        if (supportWildcards) {
            for (String p : parts) {
                if (p.contains("*") || p.contains("?")) {
                    // The dot is escaped first so that the "." characters inserted afterwards for
                    // * and ? stay regex wildcards; for example "a.b*" becomes "a\.b.*".
                    String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
                    Pattern pattern = Pattern.compile(regex);
                    // A single matcher is reused for every node through reset; matches() requires
                    // the whole ID to match, so "n*" finds "n1" but not "xn1".
                    Matcher m = pattern.matcher("");
                    for (Node n : networkLayer.getNodes()) {
                        if (m.reset(n.getId().toString()).matches()) {
                            nodes.add(n);
                        }
                    }
                } else {
                    // An ID with no node behind it is skipped silently.
                    Node n = networkLayer.getNode(Id.create(p));
                    if (n != null) {
                        nodes.add(n);
                    }
                }
            }
        } else {
            for (String p : parts) {
                Node n = networkLayer.getNode(Id.create(p));
                if (n != null) {
                    nodes.add(n);
                }
            }
        }
        return new ArrayList<Node>(nodes);
    }

    /**
     * Works like findMatchingNodes, but wildcard tokens are tested by walking the layer's link
     * iterator.
     */
    private List<Link> findMatchingLinks(String query) {
        Set<Link> links = new HashSet<Link>();
        String[] parts = query.split("(,|\\s)+");
        if (supportWildcards) {
            for (String p : parts) {
                if (p.contains("*") || p.contains("?")) {
                    String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
                    Pattern pattern = Pattern.compile(regex);
                    Matcher m = pattern.matcher("");
                    NetworkLayer.LinkIterator iter = networkLayer.linkIterator();
                    while (iter.hasNext()) {
                        Link l = iter.next();
                        if (m.reset(l.getId().toString()).matches()) {
                            links.add(l);
                        }
                    }
                } else {
                    Link l = networkLayer.getLink(Id.create(p));
                    if (l != null) {
                        links.add(l);
                    }
                }
            }
        } else {
            for (String p : parts) {
                Link l = networkLayer.getLink(Id.create(p));
                if (l != null) {
                    links.add(l);
                }
            }
        }
        return new ArrayList<Link>(links);
    }

    /**
     * Zooms to a square whose half-width is one five-hundredth of the layer extent's width,
     * keeping the current rotation; an extent from 0 to 10000 gives d = 20, so the view spans
     * x-20..x+20 and y-20..y+20.
     */
    private QueryResult doNodeQuery(Node node) {
        float x = (float) node.getX();
        float y = (float) node.getY();

        float d = (networkLayer.getExtent().maxX - networkLayer.getExtent().minX) / 500f;
        float angle = model.getView().getAngle();
        model.getView().zoomTo(x - d, y - d, x + d, y + d, angle);
        return new NodeQueryResult(model, node, networkLayer);

    }

    /**
     * Pads the endpoints' bounding box by its own width and height on every side, so the view
     * covers three times the link's span; a link from (0,0) to (100,50) gives x -100..200 and y
     * -50..100.
     */
    private QueryResult doLinkQuery(Link link) {
        float fx = link.getFromX();
        float fy = link.getFromY();
        float tx = link.getToX();
        float ty = link.getToY();

        float minX = Math.min(fx, tx);
        float maxX = Math.max(fx, tx);
        float minY = Math.min(fy, ty);
        float maxY = Math.max(fy, ty);

        float ddx = maxX - minX;
        float ddy = maxY - minY;

        float angle = model.getView().getAngle();
        // Both spans are non-negative, and Float.MIN_VALUE is the smallest positive float, so this
        // is true only when both spans are exactly zero.
        if (ddx < Float.MIN_VALUE && ddy < Float.MIN_VALUE) {
            // zero-length link: use a margin based on the network extent
            ddx = (networkLayer.getExtent().maxX - networkLayer.getExtent().minX) / 500f;
            ddy = ddx;
        }

        model.getView().zoomTo(minX - ddx, minY - ddy, maxX + ddx, maxY + ddy, angle);
        return new LinkQueryResult(link, networkLayer, model);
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

        // check nodes
        Collection<Node> nearestNodes = networkLayer.getAllNearestNodes(queryX, queryY);
        if (nearestNodes != null && !nearestNodes.isEmpty()) {
            // sort by ID; the node with the lowest ID is used for the distance check
            List<Node> nodes = new ArrayList<Node>(nearestNodes);
            nodes.sort((node1, node2) -> node1.getId().compareTo(node2.getId()));

            Node node = nodes.get(0);
            double dx = node.getX() - position.modelX;
            double dy = node.getY() - position.modelY;
            double squaredDist = dx * dx + dy * dy;
            // 64 is 8 squared, divided by the zoom level twice, so the node radius is 8/zoom; at
            // zoom 2 a node counts within 4 model units.
            double squaredMaxDist = 64f / model.getView().getZoomLevel() / model.getView().getZoomLevel();
            if (squaredDist <= squaredMaxDist) {
                if (nodes.size() == 1) {
                    return new NodeQueryResult(model, node, networkLayer);
                } else {
                    return new NodeQueryResult(model, nodes, networkLayer);
                }
            }
        }

        // The layer offset, adjusted by NetworkUtils according to whether the model uses WGS84, is
        // passed to the link distance calculation.
        float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());

        // check links
        Collection<Link> nearestLinks = networkLayer.getAllNearestLinks(queryX, queryY);
        if (nearestLinks != null && !nearestLinks.isEmpty()) {
            // sort by ID; the link with the lowest ID is used for the distance check
            List<Link> links = new ArrayList<Link>(nearestLinks);
            links.sort((link1, link2) -> link1.getId().compareTo(link2.getId()));

            Link link = links.get(0);
            double dist = NetworkUtils.calcDistance(queryX, queryY, link, offset,
                    networkLayer.getNetwork().useLinkDetails());
            // Uses the same 8/zoom radius as the node check, but compares it against the unsquared
            // distance that calcDistance returns.
            double maxDist = 8f / model.getView().getZoomLevel();
            if (dist <= maxDist) {
                if (links.size() == 1) {
                    return new LinkQueryResult(link, networkLayer, model);
                } else {
                    return new LinkQueryResult(links, networkLayer, model);
                }
            }
        }

        return null;
    }

    /**
     * Uses the same hit test and node-first order as doQuery(Position), but returns a tooltip
     * instead of a result. Each ID is shortened to 48 characters through DataUtils. Returns null
     * when nothing lies within range.
     */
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

        // check nodes
        Collection<Node> nearestNodes = networkLayer.getAllNearestNodes(queryX, queryY);
        if (nearestNodes != null && !nearestNodes.isEmpty()) {
            // sort by ID; the node with the lowest ID is used for the distance check
            List<Node> nodes = new ArrayList<Node>(nearestNodes);
            nodes.sort((node1, node2) -> node1.getId().compareTo(node2.getId()));

            Node node = nodes.get(0);
            double dx = node.getX() - position.modelX;
            double dy = node.getY() - position.modelY;
            double squaredDist = dx * dx + dy * dy;
            double squaredMaxDist = 64f / model.getView().getZoomLevel() / model.getView().getZoomLevel();
            if (squaredDist <= squaredMaxDist) {
                JToolTip tip = new JToolTip();
                if (nodes.size() == 1) {
                    tip.setTipText("<html><b>Node</b> " + DataUtils.shortenId(node.getId(), 48) + "</html>");
                } else {
                    // Several nodes are listed one per line under a bold heading, in the ID order
                    // produced by the sort.
                    StringBuilder text = new StringBuilder("<html>");
                    text.append("<b>Nodes</b>");
                    for (Node n : nodes) {
                        text.append("<br>");
                        text.append(DataUtils.shortenId(n.getId(), 48));
                    }
                    text.append("</html>");
                    tip.setTipText(text.toString());
                }
                return tip;
            }
        }

        float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());
        boolean useDetailedGeometry = networkLayer.getNetwork().useLinkDetails();

        // check links
        Collection<Link> nearestLinks = networkLayer.getAllNearestLinks(queryX, queryY);
        if (nearestLinks != null && !nearestLinks.isEmpty()) {
            // sort by ID; the link with the lowest ID is used for the distance check
            List<Link> links = new ArrayList<Link>(nearestLinks);
            links.sort((link1, link2) -> link1.getId().compareTo(link2.getId()));

            Link link = links.get(0);
            double dist = NetworkUtils.calcDistance(queryX, queryY, link, offset, useDetailedGeometry);
            double maxDist = 8f / model.getView().getZoomLevel();
            if (dist <= maxDist) {
                JToolTip tip = new JToolTip();
                if (links.size() == 1) {
                    tip.setTipText("<html><b>Link</b> " + DataUtils.shortenId(link.getId(), 48) + "</html>");
                } else {
                    // Same layout as the node list: a bold heading, then one shortened ID per line
                    // in sorted order.
                    StringBuilder text = new StringBuilder("<html>");
                    text.append("<b>Links</b>");
                    for (Link l : links) {
                        text.append("<br>");
                        text.append(DataUtils.shortenId(l.getId(), 48));
                    }
                    text.append("</html>");
                    tip.setTipText(text.toString());
                }
                return tip;
            }
        }

        return null;
    }

    @Override
    public QueryResult doQuery(Position position1, Position position2) {
        if (networkLayer == null) {
            return null;
        }
        float x1, y1, x2, y2;
        if (position1.hasTarget) {
            x1 = position1.targetX;
            y1 = position1.targetY;
            x2 = position2.targetX;
            y2 = position2.targetY;
        } else {
            x1 = position1.modelX;
            y1 = position1.modelY;
            x2 = position2.modelX;
            y2 = position2.modelY;
        }

        QueryRectangle rect = QueryRectangle.getQueryRectangle(model, x1, y1, x2, y2);
        final float angle = model.getView().getAngle();

        if (findNodes) {
            final List<Node> insideNodes = new ArrayList<Node>();
            // The region search runs on the layer's (possibly target) coordinates, but the nodes
            // it hands on carry model coordinates, so the rotated test uses the model corners.
            final QueryRectangle modelRect = QueryRectangle.getQueryRectangle(model, position1.modelX, position1.modelY, position2.modelX, position2.modelY);
            networkLayer.forEachNodeInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new NodeVisitor() {
                @Override
                public void visit(Node node) {
                    // With an unrotated view the region bounds are exact, so every visited node is
                    // accepted without a second test.
                    if (angle == 0) {
                        insideNodes.add(node);
                    } else if (modelRect.pointInRectangle(node.getX(), node.getY())) {
                        insideNodes.add(node);
                    }
                }
            });
            return new NodeQueryResult(model, insideNodes, networkLayer);
        } else {
            final List<Link> insideLinks = new ArrayList<Link>();
            QueryRectangle baseRect = QueryRectangle.getQueryRectangle(model, x1, y1, x2, y2);
            // Iterates over every link rather than a spatial region. A link counts if either end
            // lies inside.
            NetworkLayer.LinkIterator iter = networkLayer.linkIterator();
            while (iter.hasNext()) {
                Link link = iter.next();
                float x = link.getFromX();
                float y = link.getFromY();
                // Inclusive bounds test on the from end first; the to end is checked only when the
                // from end fails, so each link is added at most once.
                if (angle == 0) {
                    boolean inside = !(x > baseRect.maxX 
                            || x < baseRect.minX
                            || y > baseRect.maxY
                            || y < baseRect.minY);
                    if (inside) {
                        insideLinks.add(link);
                    } else {
                        x = link.getToX();
                        y = link.getToY();
                        inside = !(x > baseRect.maxX 
                                || x < baseRect.minX
                                || y > baseRect.maxY
                                || y < baseRect.minY);
                        if (inside) {
                            insideLinks.add(link);
                        }
                    }
                } else {
                    // With a rotated view, pointInRectangle does the containment test for both
                    // ends instead of the axis-aligned comparison.
                    if (baseRect.pointInRectangle(x, y) || baseRect.pointInRectangle(link.getToX(), link.getToY())) {
                        insideLinks.add(link);
                    }
                }
            }
            return new LinkQueryResult(insideLinks, networkLayer, model);
        }
    }

    @Override
    public JPanel getSettingsPanel() {
        if (this.settingsPanel == null) {
            this.settingsPanel = new NetworkQuerySettingsPanel(this, this.model);
        }
        return this.settingsPanel;
    }

}

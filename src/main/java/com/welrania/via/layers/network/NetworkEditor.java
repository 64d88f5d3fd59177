/*
 * Applies structural edits to an editable network: adding and removing nodes and links, moving
 * nodes and rewiring link endpoints. Each mutation keeps several structures in step inside the
 * shared EditableNetworkLayerData: the id-to-object map, the index-to-id and id-to-index maps, the
 * link or node quadtree keyed by index, and each node's in and out link lists. The layer's extent
 * is recalculated only when the data object reports a quadtree change after an add or remove. Read
 * accessors delegate to the layer or the data and cast to the editable types, and triggerRedraw
 * has to be called separately to repaint.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;

import java.util.LinkedHashSet;
import java.util.Set;

public class NetworkEditor {

	private final NetworkLayerImpl layer;
	private final EditableNetworkLayerData networkData;

	public NetworkEditor(final NetworkLayerImpl layer, final EditableNetworkLayerData networkLayerData) {
		this.layer = layer;
		this.networkData = networkLayerData;
	}

	/**
	 * Nothing is changed unless the id is new and both endpoint ids resolve to registered nodes,
	 * so a rejected link leaves no partial state behind.
	 */
	public boolean addLink(final EditableLink editableLink) {
		if (this.networkData.links.containsKey(editableLink.getId())) {
			return false;
		}
		EditableNode fromNode = this.networkData.nodes.get(editableLink.getFromNodeId());
		EditableNode toNode = this.networkData.nodes.get(editableLink.getToNodeId());
		if (fromNode == null) {
			return false;
		}
		if (toNode == null) {
			return false;
		}
		fromNode.getOutLinks().add(editableLink);
		toNode.getInLinks().add(editableLink);
		// A fresh index ties the link to its quadtree slot and is recorded in both directions
		// before the quadtree insert.
		int index = this.networkData.nextLinkIndex();
		this.networkData.links.put(editableLink.getId(), editableLink);
		this.networkData.linkIds.put(index, editableLink.getId());
		this.networkData.linkIndices.put(editableLink.getId(), index);
		// The index goes into linkQT here only when the data call returns false; unlike addNode,
		// no extent recalculation follows in either case.
		if (!this.networkData.linkQuadTreeUpdatedAfterAdd(editableLink)) {
			this.networkData.linkQT.put(index);
		}
		return true;
	}

	public boolean removeLink(final EditableLink editableLink) {
		if (!this.networkData.links.containsKey(editableLink.getId())) {
			return false;
		}
		// removeInt drops the id-to-index entry and returns the index, which is then used to clear
		// the quadtree and the index-to-id map.
		int index = this.networkData.linkIndices.removeInt(editableLink.getId());
		if (index < 0) {
			return false;
		}
		EditableNode fromNode = editableLink.getFromNode();
		EditableNode toNode = editableLink.getToNode();
		if (fromNode == null) {
			return false;
		}
		if (toNode == null) {
			return false;
		}
		fromNode.getOutLinks().remove(editableLink);
		toNode.getInLinks().remove(editableLink);
		// The quadtree entry is removed by index before linkIds forgets that index.
		this.networkData.linkQT.remove(index);
		this.networkData.linkIds.remove(index);
		this.networkData.links.remove(editableLink.getId());
		if (this.networkData.linkQuadTreeUpdatedAfterRemove(editableLink)) {
			layer.calcExtent();
		}
		return true;
	}

	/**
	 * Same removal as removeLink but without the endpoint null checks or the extent check;
	 * removeNode calls it for each attached link and checks the extent once for the node.
	 */
	private boolean removeLinkWithoutScreenUpdate(final EditableLink editableLink) {
		if (!this.networkData.links.containsKey(editableLink.getId())) {
			return false;
		}
		int index = this.networkData.linkIndices.removeInt(editableLink.getId());
		if (index < 0) {
			return false;
		}
		EditableNode fromNode = editableLink.getFromNode();
		fromNode.getOutLinks().remove(editableLink);
		EditableNode toNode = editableLink.getToNode();
		toNode.getInLinks().remove(editableLink);
		this.networkData.linkQT.remove(index);
		this.networkData.linkIds.remove(index);
		this.networkData.links.remove(editableLink.getId());
		return true;
	}

	public boolean addNode(final EditableNode editableNode) {
		if (this.networkData.nodes.containsKey(editableNode.getId())) {
			return false;
		}
		int index = this.networkData.nextNodeIndex();
		this.networkData.nodes.put(editableNode.getId(), editableNode);
		this.networkData.nodeIds.put(index, editableNode.getId());
		this.networkData.nodeIndices.put(editableNode.getId(), index);
		if (this.networkData.nodeQuadTreeUpdatedAfterAdd(editableNode)) {
			layer.calcExtent();
		} else {
			this.networkData.nodeQT.put(index);
		}
		return true;
	}

	public boolean removeNode(final EditableNode editableNode) {
		if (!this.networkData.nodes.containsKey(editableNode.getId())) {
			return false;
		}
		int index = this.networkData.nodeIndices.removeInt(editableNode.getId());
		if (index < 0) {
			return false;
		}
		// The links are copied first because removeLinkWithoutScreenUpdate removes each one from
		// these very lists, which would break iteration over them; the set also keeps a self-loop,
		// present in both lists, from being processed twice.
		Set<EditableLink> linksToRemove = new LinkedHashSet<>();
		linksToRemove.addAll(editableNode.getInLinks());
		linksToRemove.addAll(editableNode.getOutLinks());
		for (EditableLink editableLink : linksToRemove) {
			this.removeLinkWithoutScreenUpdate(editableLink);
		}
		this.networkData.nodeQT.remove(index);
		this.networkData.nodeIds.remove(index);
		this.networkData.nodes.remove(editableNode.getId());
		if (this.networkData.nodeQuadTreeUpdatedAfterRemove(editableNode)) {
			layer.calcExtent();
			// TODO is there more which needs to be updated?
		}
		return true;
	}

	public boolean updateNode(final EditableNode editableNode, double x, double y) {
		// Exact double comparison: moving a node to its current position changes nothing and
		// returns false.
		if (editableNode.getX() == x && editableNode.getY() == y) {
			return false;
		}
		int index = this.networkData.nodeIndices.getInt(editableNode.getId());
		if (index < 0) {
			return false;
		}
		// Attached links and the node leave their quadtrees before the coordinates change and go
		// back in afterwards, so each is reinserted at the new position; calcDeltas refreshes each
		// link's geometry before its reinsertion.
		Set<EditableLink> attachedLinks = new LinkedHashSet<>();
		attachedLinks.addAll(editableNode.getInLinks());
		attachedLinks.addAll(editableNode.getOutLinks());
		for (EditableLink editableLink : attachedLinks) {
			int linkIndex = this.networkData.linkIndices.getInt(editableLink.getId());
			this.networkData.linkQT.remove(linkIndex);
		}
		this.networkData.nodeQT.remove(index);
		editableNode.setX(x);
		editableNode.setY(y);
		this.networkData.nodeQT.put(index);
		for (EditableLink editableLink : attachedLinks) {
			int linkIndex = this.networkData.linkIndices.getInt(editableLink.getId());
			editableLink.calcDeltas();
			this.networkData.linkQT.put(linkIndex);
		}
		if (this.networkData.nodeQuadTreeUpdatedAfterAdd(editableNode)) {
			layer.calcExtent();
			// TODO is there more which needs to be updated?
		}
		return true;
	}

	public boolean updateLink(final EditableLink editableLink, final EditableNode fromNode, final EditableNode toNode) {
		// Returns false when both endpoint ids already match; otherwise only the end that changed
		// is detached from its old node's list and attached to the new node.
		if (editableLink.getFromNodeId().equals(fromNode.getId()) && editableLink.getToNodeId().equals(toNode.getId())) {
			return false;
		}
		int index = this.networkData.linkIndices.getInt(editableLink.getId());
		if (index < 0) {
			return false;
		}
		this.networkData.linkQT.remove(index);
		if (!editableLink.getFromNodeId().equals(fromNode.getId())) {
			editableLink.getFromNode().getOutLinks().remove(editableLink);
			editableLink.setFromNode(fromNode);
			fromNode.getOutLinks().add(editableLink);
		}
		if (!editableLink.getToNodeId().equals(toNode.getId())) {
			editableLink.getToNode().getInLinks().remove(editableLink);
			editableLink.setToNode(toNode);
			toNode.getInLinks().add(editableLink);
		}
		editableLink.calcDeltas();
		this.networkData.linkQT.put(index);
		return true;
	}

	public EditableNode getNode(final Id id) {
		return (EditableNode) layer.getNode(id);
	}

	public EditableLink getLink(final Id id) {
		return (EditableLink) layer.getLink(id);
	}

	public EditableNode getNearestNode(final float x, final float y) {
		return (EditableNode) layer.getNearestNode(x, y);
	}

	public EditableLink getNearestLink(final float x, final float y) {
		return (EditableLink) layer.getNearestLink(x, y);
	}

	/**
	 * Casts the layer's array, whereas the link counterpart below reads from the data object
	 * instead of the layer.
	 */
	public EditableNode[] getNodes() {
		return (EditableNode[]) layer.getNodes();
	}

	public EditableLink[] getLinks() {
		return (EditableLink[]) networkData.getLinks();
	}

	public void triggerRedraw() {
		layer.requestRedraw();
	}

}

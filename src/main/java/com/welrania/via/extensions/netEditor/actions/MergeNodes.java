/*
 * Edit action that folds one node into another, moving the node's links onto the target. Links
 * that would duplicate a link the target already has are found at construction and dropped instead
 * of moved. Undo walks the merged node's own in and out lists again, so it relies on them still
 * holding the original links. The same choice drives the log lines and the network edits, which
 * pair each dropped link with its surviving counterpart.
 */
package com.welrania.via.extensions.netEditor.actions;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.netEditor.layer.ELink;
import com.welrania.via.extensions.netEditor.layer.ENetworkUtils;
import com.welrania.via.extensions.netEditor.layer.ENode;
import com.welrania.via.extensions.netEditor.layer.EditorLayer;
import com.welrania.via.extensions.netEditor.netEdits.NetworkEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeNodes implements EditAction {

	private final ENode mergedNode;
	private final ENode targetNode;
	private final EditorLayer layer;
	/**
	 * Maps a link of the merged node to the target's existing link with the same endpoints after
	 * the merge; links missing from the map are moved rather than dropped.
	 */
	private final Map<ELink, ELink> replacedLinks = new HashMap<>();
	
	/**
	 * Parses a tab-separated MERGE_NODE log line, with the merged node id in field 1 and the
	 * target id in field 3; any other message yields null.
	 */
	public static MergeNodes createFromLog(String message, EditorLayer layer) {
		if (message.startsWith("MERGE_NODE")) {
			String[] parts = message.split("\t");
			ENode node = layer.getNode(Id.create(parts[1]));
			ENode targetNode = layer.getNode(Id.create(parts[3]));
			return new MergeNodes(node, targetNode, layer);
		}
		return null;
	}
	
	public MergeNodes(ENode node, ENode targetNode, EditorLayer layer) {
		this.mergedNode = node;
		this.targetNode = targetNode;
		this.layer = layer;
		
		for (ELink inLink : mergedNode.inLinks) {
			ENode fromNode = inLink.getFromNode();
			// A self-loop on the merged node becomes a self-loop on the target, so the duplicate
			// check uses the target as both ends.
			if (fromNode == mergedNode)
				fromNode = targetNode;
			ELink link = ENetworkUtils.findLink(fromNode, this.targetNode);
			if (link == null)
				continue;
			replacedLinks.put(inLink, link);
		}
		
		for (ELink outLink : mergedNode.outLinks) {
			ENode toNode = outLink.getToNode();
			if (toNode == mergedNode)
				toNode = targetNode;
			ELink link = ENetworkUtils.findLink(this.targetNode, toNode);
			if (link == null)
				continue;
			replacedLinks.put(outLink, link);
		}
		
	}

	@Override
	public String getName() {
		return "Merge Node " + mergedNode.id + " into " + targetNode.id;
	}

	@Override
	public void apply() {
		// Duplicates are detached from their other end and from the layer; other links are pointed
		// at the target and re-registered with the layer around the endpoint change.
		for (ELink inLink : mergedNode.inLinks) {
			ELink replacement = replacedLinks.get(inLink);
			if (replacement != null) {
				inLink.getFromNode().outLinks.remove(inLink);
				layer.removeLink(inLink);
			} else {
				layer.removeLink(inLink);
				targetNode.inLinks.add(inLink);
				inLink.setToNode(targetNode);
				layer.addLink(inLink);
			}
		}
		
		for (ELink outLink : mergedNode.outLinks) {
			ELink replacement = replacedLinks.get(outLink);
			if (replacement != null) {
				outLink.getToNode().inLinks.remove(outLink);
				layer.removeLink(outLink);
			} else {
				layer.removeLink(outLink);
				outLink.setFromNode(targetNode);
				targetNode.outLinks.add(outLink);
				layer.addLink(outLink);
			}
		}
		
		layer.removeNode(mergedNode);
	}

	@Override
	public void undo() {
		// Reverses apply link by link: dropped links are reattached to their other end and to the
		// layer, and moved links are pointed back at the merged node and taken off the target's
		// lists.
		for (ELink inLink : mergedNode.inLinks) {
			if (replacedLinks.get(inLink) != null) {
				inLink.getFromNode().outLinks.add(inLink);
				layer.addLink(inLink);	
			} else {
				layer.removeLink(inLink);
				inLink.setToNode(mergedNode);
				targetNode.inLinks.remove(inLink);
				layer.addLink(inLink);
			}
		}
		
		for (ELink outLink : mergedNode.outLinks) {
			if (replacedLinks.get(outLink) != null) {
				outLink.getToNode().inLinks.add(outLink);
				layer.addLink(outLink);		
			} else {
				layer.removeLink(outLink);
				outLink.setFromNode(mergedNode);
				targetNode.outLinks.remove(outLink);
				layer.addLink(outLink);
			}
		}
		
		layer.addNode(mergedNode);
	}

	@Override
	public String[] getLogMessages() {
		List<String> messages = new ArrayList<>();
		
		messages.add("MERGE_NODE\t" + mergedNode.id.toString() + "\tINTO\t" + targetNode.id.toString());
		for (ELink inLink : mergedNode.inLinks) {
			ELink replacement = replacedLinks.get(inLink);
			if (replacement != null)
				messages.add("LINK\t" + inLink.id.toString() + "\tREPLACED BY\t" + replacement.id.toString());
		}
		for (ELink outLink : mergedNode.outLinks) {
			ELink replacement = replacedLinks.get(outLink);
			if (replacement != null)
				messages.add("LINK\t" + outLink.id.toString() + "\tREPLACED BY\t" + replacement.id.toString());
		}
		
		return messages.toArray(new String[0]);
	}

	@Override
	public NetworkEdit[] getAsNetworkEdits() {
		List<NetworkEdit> edits = new ArrayList<>();
		edits.add(new com.welrania.via.extensions.netEditor.netEdits.MergeNodes(mergedNode.id, targetNode.id));
		
		// Emits one ReplaceLink per dropped link, each with a single replacement id; HashMap
		// iteration order is unspecified, so the order of these edits can vary.
		for (Map.Entry<ELink, ELink> r : replacedLinks.entrySet()) {
			List<Id> ids = new ArrayList<>(); 
			ids.add(r.getValue().id);
			edits.add(new com.welrania.via.extensions.netEditor.netEdits.ReplaceLink(r.getKey().id, ids));
		}
		return edits.toArray(new NetworkEdit[0]);
	}

}

/*
 * Edit action that splits a link into two legs through a via node, and can do the same for the
 * link running the opposite way. For each leg, the constructor reuses an existing link with
 * matching endpoints, or else prepares a new link whose id is the old id plus a or b and which
 * copies the old link's modes. Apply adds the prepared links and removes each original from the
 * layer and from both endpoint nodes; undo reverses this. Log lines and network edits list the
 * added links and the replaced originals, and reused legs appear only as replacement ids.
 */
package com.welrania.via.extensions.netEditor.actions;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.extensions.netEditor.layer.ELink;
import com.welrania.via.extensions.netEditor.layer.ENetworkUtils;
import com.welrania.via.extensions.netEditor.layer.ENode;
import com.welrania.via.extensions.netEditor.layer.EditorLayer;
import com.welrania.via.extensions.netEditor.netEdits.AddLink;
import com.welrania.via.extensions.netEditor.netEdits.NetworkEdit;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RedirectLink implements EditAction {

	private static final Logger log = LogManager.getLogger(RedirectLink.class);
	
	private final ELink link;
	private final ELink reverseLink;
	private final ENode viaNode;
	private final EditorLayer layer;
	/**
	 * Links this action creates; each is null when a matching link already existed. Pairs 1 and 2
	 * split the forward link, and pairs 3 and 4 split the reverse link.
	 */
	private final ELink createdLink1;
	private final ELink createdLink2;
	private final ELink createdLink3;
	private final ELink createdLink4;
	private final ELink replacementLink1;
	private final ELink replacementLink2;
	private final ELink replacementLink3;
	private final ELink replacementLink4;
	
	/**
	 * Parses a tab-separated REDIRECT_LINK log line, with the link id in field 1 and the via node
	 * in field 3. It always rebuilds without the reverse link, because getLogMessages writes the
	 * reverse split as its own REDIRECT_LINK line.
	 */
	public static RedirectLink createFromLog(String message, EditorLayer layer) {
		if (message.startsWith("REDIRECT_LINK")) {
			String[] parts = message.split("\t");
			ELink link = layer.getLink(Id.create(parts[1]));
			if (link == null)
				log.error("Link with Id " + parts[1] + " not found.");
			ENode node = layer.getNode(Id.create(parts[3]));
			return new RedirectLink(link, node, false, layer);
		}
		return null;
	}
	
	public RedirectLink(ELink link, ENode viaNode, boolean inclReverseLink, EditorLayer layer) {
		this.link = link;
		this.viaNode = viaNode;
		this.layer = layer;
		
		// First leg runs from the link's start to viaNode; for link L7 with no such existing link,
		// a new link with id L7a is prepared.
		replacementLink1 = findLink(link.getFromNode(), viaNode);
		if (replacementLink1 != null)
			this.createdLink1 = null;
		else
			this.createdLink1 = new ELink(IdCache.get(Id.create(link.id.toString() + "a")), 
					link.getFromNode(), viaNode, link.modes);
		
		replacementLink2 = findLink(viaNode, link.getToNode());
		if (replacementLink2 != null)
			this.createdLink2 = null;
		else
			this.createdLink2 = new ELink(IdCache.get(Id.create(link.id.toString() + "b")), 
					viaNode, link.getToNode(), link.modes);
		
		// With no link from the end node back to the start, all four reverse fields stay null and
		// apply touches only the forward link.
		if (inclReverseLink) {
			this.reverseLink = ENetworkUtils.findLink(link.getToNode(), link.getFromNode());
			if (this.reverseLink == null) {
				this.createdLink3 = null;
				this.createdLink4 = null;
				replacementLink3 = null;
				replacementLink4 = null;
			}	else {
				replacementLink3 = findLink(this.reverseLink.getFromNode(), viaNode);
				if (replacementLink3 != null)
					this.createdLink3 = null;
				else
					this.createdLink3 = new ELink(IdCache.get(Id.create(reverseLink.id.toString() + "a")), 
							this.reverseLink.getFromNode(), viaNode, this.reverseLink.modes);
				
				replacementLink4 = findLink(viaNode, this.reverseLink.getToNode());
				if (replacementLink4 != null)
					this.createdLink4 = null;
				else
					this.createdLink4 = new ELink(IdCache.get(Id.create(reverseLink.id.toString() + "b")), 
							viaNode, this.reverseLink.getToNode(), this.reverseLink.modes);
			}
		} else {
			this.reverseLink = null;
			this.createdLink3 = null;
			this.createdLink4 = null;
			replacementLink3 = null;
			replacementLink4 = null;
		}
	}
	
	@Override
	public String getName() {
		return "Split Link";
	}

	@Override
	public void apply() {
		// New legs are registered in the layer and in both endpoint nodes' lists; reused legs are
		// left untouched.
		if (createdLink1 != null) {
			layer.addLink(createdLink1);
			createdLink1.getFromNode().outLinks.add(createdLink1);
			createdLink1.getToNode().inLinks.add(createdLink1);
		}
		
		if (createdLink2 != null) {
			layer.addLink(createdLink2);
			createdLink2.getFromNode().outLinks.add(createdLink2);
			createdLink2.getToNode().inLinks.add(createdLink2);
		}

		// The original is unlinked only after the legs exist, and this action keeps its reference
		// so undo can restore it.
		layer.removeLink(link);
		link.getFromNode().outLinks.remove(link);
		link.getToNode().inLinks.remove(link);
		
		if (reverseLink != null) {
			if (createdLink3 != null) {
				layer.addLink(createdLink3);
				createdLink3.getFromNode().outLinks.add(createdLink3);
				createdLink3.getToNode().inLinks.add(createdLink3);
			}
			
			if (createdLink4 != null) {
				layer.addLink(createdLink4);
				createdLink4.getFromNode().outLinks.add(createdLink4);
				createdLink4.getToNode().inLinks.add(createdLink4);
			}

			layer.removeLink(reverseLink);
			reverseLink.getFromNode().outLinks.remove(reverseLink);
			reverseLink.getToNode().inLinks.remove(reverseLink);
		}
	}

	@Override
	public void undo() {
		// Removes only the links this action created, then restores the original to the layer and
		// to both endpoint lists, mirroring apply.
		if (createdLink1 != null) {
			layer.removeLink(createdLink1);
			createdLink1.getFromNode().outLinks.remove(createdLink1);
			createdLink1.getToNode().inLinks.remove(createdLink1);
		}
		
		if (createdLink2 != null) {
			layer.removeLink(createdLink2);
			createdLink2.getFromNode().outLinks.remove(createdLink2);
			createdLink2.getToNode().inLinks.remove(createdLink2);
		}

		layer.addLink(link);
		link.getFromNode().outLinks.add(link);
		link.getToNode().inLinks.add(link);
		
		if (reverseLink != null) {
			if (createdLink3 != null) {
				layer.removeLink(createdLink3);
				createdLink3.getFromNode().outLinks.remove(createdLink3);
				createdLink3.getToNode().inLinks.remove(createdLink3);
			}
			
			if (createdLink4 != null) {
				layer.removeLink(createdLink4);
				createdLink4.getFromNode().outLinks.remove(createdLink4);
				createdLink4.getToNode().inLinks.remove(createdLink4);
			}

			layer.addLink(reverseLink);
			reverseLink.getFromNode().outLinks.add(reverseLink);
			reverseLink.getToNode().inLinks.add(reverseLink);
		}
	}

	@Override
	public String[] getLogMessages() {
		List<String> messages = new ArrayList<>();
		
		// Each split logs its REDIRECT_LINK line first so createFromLog can rebuild it, followed
		// by ADD_LINK lines for created legs and a REMOVE_LINK line for the original.
		messages.add("REDIRECT_LINK\t" + link.id.toString() + "\tVIA\t" + viaNode.id.toString());
		if (createdLink1 != null)
			messages.add("ADD_LINK\t" + createdLink1.id.toString());
		if (createdLink2 != null)
			messages.add("ADD_LINK\t" + createdLink2.id.toString());
		messages.add("REMOVE_LINK\t" + link.id.toString());
		
		if (reverseLink != null) {
			messages.add("REDIRECT_LINK\t" + reverseLink.id.toString() + "\tVIA\t" + viaNode.id.toString());
			if (createdLink3 != null)
				messages.add("ADD_LINK\t" + createdLink3.id.toString());
			if (createdLink4 != null)
				messages.add("ADD_LINK\t" + createdLink4.id.toString());
			messages.add("REMOVE_LINK\t" + reverseLink.id.toString());
		}
			
		return messages.toArray(new String[0]);
	}

	@Override
	public NetworkEdit[] getAsNetworkEdits() {
		List<NetworkEdit> edits = new ArrayList<>();
		// Collects the two leg ids in order, start-side leg first, whether created or reused; each
		// created leg also gets an AddLink edit placed before the ReplaceLink that refers to it.
		List<Id> replacementLinks = new ArrayList<>();
		
		if (createdLink1 != null) {
			edits.add(new AddLink(createdLink1.id, createdLink1.getFromNode().id, createdLink1.getToNode().id));
			replacementLinks.add(createdLink1.id);
		} else
			replacementLinks.add(replacementLink1.id);
		
		if (createdLink2 != null) {
			edits.add(new AddLink(createdLink2.id, createdLink2.getFromNode().id, createdLink2.getToNode().id));
			replacementLinks.add(createdLink2.id);
		} else
			replacementLinks.add(replacementLink2.id);
		
		edits.add(new com.welrania.via.extensions.netEditor.netEdits.ReplaceLink(link.id, replacementLinks));
		
		// Same construction for the reverse link, giving it its own ReplaceLink after its AddLink
		// edits.
		if (reverseLink != null) {
			List<Id> reverseReplacementLinks = new ArrayList<>();
			if (createdLink3 != null) {
				edits.add(new AddLink(createdLink3.id, createdLink3.getFromNode().id, createdLink3.getToNode().id));
				reverseReplacementLinks.add(createdLink3.id);
			} else
				reverseReplacementLinks.add(replacementLink3.id);
			
			if (createdLink4 != null) {
				edits.add(new AddLink(createdLink4.id, createdLink4.getFromNode().id, createdLink4.getToNode().id));
				reverseReplacementLinks.add(createdLink4.id);
			} else
				reverseReplacementLinks.add(replacementLink4.id);
			
			edits.add(new com.welrania.via.extensions.netEditor.netEdits.ReplaceLink(reverseLink.id, reverseReplacementLinks));
		}
		return edits.toArray(new NetworkEdit[0]);
	}
	
	/**
	 * Returns the first out link of fromNode whose end is toNode, compared by identity, or null
	 * when there is none.
	 */
	private ELink findLink(ENode fromNode, ENode toNode) {
		for (ELink outLink : fromNode.outLinks)
			if (outLink.getToNode() == toNode)
				return outLink;
		return null;
	}

}

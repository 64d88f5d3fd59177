/*
 * Edit action that removes a link in favour of a list of existing replacement links. It also
 * removes the opposite-direction link when replacements for it through the same via node are
 * found. The replacement links are only referenced and are never added or removed, so apply and
 * undo touch only the replaced links, the layer and their endpoint nodes. Log lines and network
 * edits carry each replaced id with its ordered replacement ids.
 */
package com.welrania.via.extensions.netEditor.actions;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.netEditor.layer.ELink;
import com.welrania.via.extensions.netEditor.layer.ENetworkUtils;
import com.welrania.via.extensions.netEditor.layer.ENode;
import com.welrania.via.extensions.netEditor.layer.EditorLayer;
import com.welrania.via.extensions.netEditor.netEdits.NetworkEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplaceLink implements EditAction {

	private static final Logger log = LogManager.getLogger(ReplaceLink.class);
	
	private final ELink link;
	private final List<ELink> replacementLinks;
	private final EditorLayer layer;
	private final ELink reverseLink;
	private final List<ELink> reverseReplacementLinks;
	
	/**
	 * Parses a tab-separated REPLACE_LINK log line: field 1 is the replaced link id and field 3 a
	 * space-separated id list, trimmed first because getLogMessages puts a space before every id.
	 */
	public static ReplaceLink createFromLog(String message, EditorLayer layer) {
		if (message.startsWith("REPLACE_LINK")) {
			String[] parts = message.split("\t");
			ELink link = layer.getLink(Id.create(parts[1]));
			if (link == null)
				log.error("Link with Id " + parts[1] + " not found.");
			String[] linkIds = parts[3].trim().split(" ");
			List<ELink> replacementLinks = new ArrayList<>();
			for (String linkId : linkIds)
				replacementLinks.add(layer.getLink(Id.create(linkId)));
			return new ReplaceLink(link, replacementLinks, layer);
		}
		return null;
	}
	
	public ReplaceLink(ELink link, List<ELink> replacementLinks, EditorLayer layer) {
		this.link = link;
		this.replacementLinks = new ArrayList<ELink>(replacementLinks);
		// Orders the replacements so the first leg does not end at the link's end node; for A→B
		// given [V→B, A→V], the list becomes [A→V, V→B]. An empty list fails at get(0).
		if (this.link.getToNode() == this.replacementLinks.get(0).getToNode())
			Collections.reverse(this.replacementLinks);
		this.layer = layer;
		this.reverseLink = ENetworkUtils.findLink(link.getToNode(), link.getFromNode());
		if (reverseLink == null)
			this.reverseReplacementLinks = null;
		else {
			// The end of the first ordered leg serves as the via node when searching for the
			// reverse link's replacements, which are reordered the same way.
			ENode viaNode = this.replacementLinks.get(0).getToNode();
			this.reverseReplacementLinks = new ArrayList<ELink>(
					ENetworkUtils.findReplacementLinks(layer, reverseLink, viaNode));		
			if (!this.reverseReplacementLinks.isEmpty() && 
					this.reverseLink.getToNode() == this.reverseReplacementLinks.get(0).getToNode())
				Collections.reverse(this.reverseReplacementLinks);
		}
	}
	
	@Override
	public String getName() {
		return "Merge Links";
	}

	@Override
	public void apply() {
		link.getFromNode().outLinks.remove(link);
		link.getToNode().inLinks.remove(link);
		layer.removeLink(link);
		
		// The reverse link is removed only when replacements were found for it; otherwise it stays
		// in place.
		if (this.reverseLink != null && !reverseReplacementLinks.isEmpty()) {
			reverseLink.getFromNode().outLinks.remove(reverseLink);
			reverseLink.getToNode().inLinks.remove(reverseLink);
			layer.removeLink(reverseLink);
		}
	}

	@Override
	public void undo() {
		link.getFromNode().outLinks.add(link);
		link.getToNode().inLinks.add(link);
		layer.addLink(link);
		
		if (reverseLink != null && !reverseReplacementLinks.isEmpty()) {
			reverseLink.getFromNode().outLinks.add(reverseLink);
			reverseLink.getToNode().inLinks.add(reverseLink);
			layer.addLink(reverseLink);			
		}
	}

	@Override
	public String[] getLogMessages() {
		// For link L replaced by P and Q, this builds REPLACE_LINK, L, BY and " P Q" as
		// tab-separated fields, adding a second line only when the reverse link is replaced.
		StringBuilder mainMessage = new StringBuilder();
		mainMessage.append("REPLACE_LINK\t");
		mainMessage.append(link.id.toString());
		mainMessage.append("\tBY\t");
		for (ELink l : replacementLinks) {
			mainMessage.append(" ");
			mainMessage.append(l.id.toString());
		}
		if (reverseLink != null && !reverseReplacementLinks.isEmpty()) {
			StringBuilder reverseMessage = new StringBuilder();
			reverseMessage.append("REPLACE_LINK\t");
			reverseMessage.append(reverseLink.id.toString());
			reverseMessage.append("\tBY\t");
			for (ELink l : reverseReplacementLinks) {
				reverseMessage.append(" ");
				reverseMessage.append(l.id.toString());
			}
			return new String[] {mainMessage.toString(), reverseMessage.toString()};
		} else
			return new String[] {mainMessage.toString()};
	}

	@Override
	public NetworkEdit[] getAsNetworkEdits() {
		// Converts the ordered lists to ids, returning two ReplaceLink edits when the reverse link
		// is replaced and one otherwise.
		List<Id> replacementLinkIds = new ArrayList<>();
		for (ELink link : replacementLinks) {
			replacementLinkIds.add(link.id);
		}
		if (reverseLink != null && !reverseReplacementLinks.isEmpty()) {
			List<Id> reverseReplacementLinkIds = new ArrayList<>();
			for (ELink link : reverseReplacementLinks) {
				reverseReplacementLinkIds.add(link.id);
			}
			return new NetworkEdit[] {new com.welrania.via.extensions.netEditor.netEdits.ReplaceLink(link.id, replacementLinkIds),
					new com.welrania.via.extensions.netEditor.netEdits.ReplaceLink(reverseLink.id, reverseReplacementLinkIds)};			
		} else
			return new NetworkEdit[] {new com.welrania.via.extensions.netEditor.netEdits.ReplaceLink(link.id, replacementLinkIds)};
	}

}

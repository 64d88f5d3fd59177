/*
 * Static helpers that work on the in and out link lists of ENodes. The two replacement searches
 * take a direct link and a via node. They try to follow a chain of links from one end of the
 * direct link, through the via node, to its other end. They search forward along out links from
 * the from-node first, then backward along in links from the to-node. They return the chain, or an
 * empty list when the chain branches, dead-ends or runs too long. findLink looks up a single link
 * between two nodes.
 */
package com.welrania.via.extensions.netEditor.layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ENetworkUtils {

	private ENetworkUtils() { }

    public static List<ELink> findReplacementLinks(EditorLayer layer, ELink directLink, ENode viaNode) {
        List<ELink> replacementLinks = new ArrayList<>();
        // go forward
        ENode startNode = directLink.getFromNode();
        // Only the first out link that reaches the via node is followed; if its chain fails, the
        // method returns the emptied list without trying the backward search.
        for (ELink outLink : startNode.outLinks) {
            // Self-loops are skipped by comparing the two node ids as strings, while the via-node
            // test is by identity.
            if (!outLink.getFromNode().id.toString().equals(outLink.getToNode().id.toString()) && outLink.getToNode() == viaNode) {
                // outlink is interesting
                ENode endNode = directLink.getToNode();
                ENode prevNode = startNode;
                ENode node = outLink.getToNode();
                replacementLinks.add(outLink);
                int cnt = 0;
                while (node != endNode) {
                	cnt++;
                	// Caps the walk at 30 steps, which also ends it when no onward link was found
                	// and node stays where it is.
                	if (cnt > 30) {
                		replacementLinks.clear();
                        System.out.print("(findReplacementLinks;forewardSearch): dirLink=" + directLink.id + "; viaNode=" + viaNode.id + "; outLink=" + outLink.id + "; endNode=" + endNode.id + "; prevNode=" + prevNode.id + "; node=" + node.id);
                        return replacementLinks;
                	}
                    // More than two out links means a branching node, so the chain is rejected.
                    if (node.outLinks.size() > 2) {
                        replacementLinks.clear();
                        return replacementLinks;
                    }
                    for (ELink l : node.outLinks) {
                        // Takes the first non-loop out link that does not lead back: at V with out
                        // links V->A and V->B, coming from A, the walk moves on to B.
                        if (!l.getFromNode().id.toString().equals(l.getToNode().id.toString()) && l.getToNode() != prevNode) {
                            prevNode = node;
                            node = l.getToNode();
                            replacementLinks.add(l);
                            break;
                        }
                    }
                    // Tested on the node just reached, including the end node, so reaching an end
                    // node that has only one out link still yields an empty list.
                    if (node.outLinks.size() <= 1) {
                        replacementLinks.clear();
                        return replacementLinks;
                    }
                }
                return replacementLinks;
            }
        }
        // go backward
        startNode = directLink.getToNode();
        // Mirror of the forward pass, walking in links from the direct link's to-node back toward
        // its from-node.
        for (ELink inLink : startNode.inLinks) {
            if (!inLink.getFromNode().id.toString().equals(inLink.getToNode().id.toString()) && inLink.getFromNode() == viaNode) {
                // inlink is interesting
                ENode endNode = directLink.getFromNode();
                ENode prevNode = startNode;
                ENode node = inLink.getFromNode();
                replacementLinks.add(inLink);
                int cnt = 0;
                while (node != endNode) {
                	cnt++;
                	if (cnt > 30) {
                		replacementLinks.clear();
                        System.out.print("(findReplacementLinks;forewardSearch): dirLink=" + directLink.id + "; viaNode=" + viaNode.id + "; inLink=" + inLink.id + "; endNode=" + endNode.id + "; prevNode=" + prevNode.id + "; node=" + node.id);
                        return replacementLinks;
                	}

                    if (node.inLinks.size() > 2) {
                        replacementLinks.clear();
                        return replacementLinks;
                    }
                    for (ELink l : node.inLinks) {
                        if (!l.getFromNode().id.toString().equals(l.getToNode().id.toString()) && l.getFromNode() != prevNode) {
                            prevNode = node;
                            node = l.getFromNode();
                            replacementLinks.add(l);
                            break;
                        }
                    }
                    if (node.inLinks.size() <= 1) {
                        replacementLinks.clear();
                        return replacementLinks;
                    }
                }
                return replacementLinks;
            }
        }

        // Reached when no out link of the from-node goes to the via node and no in link of the
        // to-node comes from it. This list is immutable, unlike the emptied lists returned
        // elsewhere.
        return Collections.emptyList();
    }

	/**
	 * Same chain search, but only links whose modes contain "train" count. Loops are not excluded;
	 * instead of a step limit, the search gives up where it would take a link a second time.
	 */
	public static List<ELink> findRailReplacementLinks(EditorLayer layer, ELink directLink, ENode viaNode) {
		List<ELink> replacementLinks = new ArrayList<>();
		// go forward
		ENode startNode = directLink.getFromNode();
		for (ELink outLink : startNode.outLinks) {
			if (outLink.getToNode() == viaNode) {
				// outlink is interesting
				ENode endNode = directLink.getToNode();
				ENode prevNode = startNode;
				ENode node = outLink.getToNode();
				replacementLinks.add(outLink);
				while (node != endNode) {
					// Only train links count toward branching and onward steps; links of other
					// modes at the node are ignored.
					List<ELink> railLinks = new ArrayList<ELink>();
					for (ELink l : node.outLinks) {
						if (l.modes.contains("train")) {
							railLinks.add(l);
						}
					}
					if (railLinks.size() > 2) {
						replacementLinks.clear();
						return replacementLinks;
					}
					boolean moved = false;
					for (ELink l : railLinks) {
						if (l.getToNode() != prevNode) {
							// Taking a link already in the chain would mean going round a cycle,
							// so the walk stops with moved still false and the result is cleared
							// below.
							if (replacementLinks.contains(l)) {
								break;
							}
							prevNode = node;
							node = l.getToNode();
							replacementLinks.add(l);
							moved = true;
							break;
						}
					}
					// One rail link or none means the chain ends at this node, as does having no
					// new onward rail link.
					if (!moved || railLinks.size() <= 1) {
						replacementLinks.clear();
						return replacementLinks;
					}
				}
				return replacementLinks;
			}
		}
		// go backward
		startNode = directLink.getToNode();
		for (ELink inLink : startNode.inLinks) {
			if (inLink.getFromNode() == viaNode) {
				// inlink is interesting
				ENode endNode = directLink.getFromNode();
				ENode prevNode = startNode;
				ENode node = inLink.getFromNode();
				replacementLinks.add(inLink);
				while (node != endNode) {
					List<ELink> railLinks = new ArrayList<ELink>();
					for (ELink l : node.inLinks) {
						if (l.modes.contains("train")) {
							railLinks.add(l);
						}
					}
					if (railLinks.size() > 2) {
						replacementLinks.clear();
						return replacementLinks;
					}
					boolean moved = false;
					for (ELink l : railLinks) {
						if (l.getFromNode() != prevNode) {
							if (replacementLinks.contains(l)) {
								break;
							}
							prevNode = node;
							node = l.getFromNode();
							replacementLinks.add(l);
							moved = true;
							break;
						}
					}
					if (!moved || railLinks.size() <= 1) {
						replacementLinks.clear();
						return replacementLinks;
					}
				}
				return replacementLinks;
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Returns the first out link of fromNode whose to-node is toNode by identity, or null when
	 * there is none.
	 */
	public static ELink findLink(final ENode fromNode, final ENode toNode) {
		for (ELink l : fromNode.outLinks) {
			if (l.getToNode() == toNode) return l;
		}
		return null;
	}

}

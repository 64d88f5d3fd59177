package com.welrania.via.queries.spider;

/**
 * Extension of {@link SpiderSettingsPanel} for spiders on links, emphasizes on links instead of facilities
 */
public class NetworkSpiderSettingsPanel extends SpiderSettingsPanel {
	private static final long serialVersionUID = 1L;

	public NetworkSpiderSettingsPanel(SpiderDrawer spider) {
		super(spider, spider.model);
	}


	@Override
	String getProposedName(String shortTimeDesc) {
		// The name and the description both use the link id as the analyzed object instead of a
		// facility id.
		return "Agents on Link " + spider.getAnalyzedObjectId() + shortTimeDesc;
	}
	@Override
	String getDescription(String timeDesc) {
		return "Contains all ids of agents travelling on link " + spider.getAnalyzedObjectId() + timeDesc;
	}
}

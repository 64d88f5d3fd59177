package com.welrania.via.gui.loading;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Shows one running background job: a line of text and a progress bar, which stays indeterminate
 * until the job reports how far it is. Changed only through its {@link LoadingIndicator}.
 */
public class LoadingPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** The bar counts in thousandths, so progress of any size fits an int. */
	static final int STEPS = 1000;

	/**
	 * The single space gives the label its text height before any info arrives, so the bar does
	 * not jump when text is first set.
	 */
	final JLabel lblInfo = new JLabel(" ");
	final JProgressBar progressBar = new JProgressBar(0, STEPS);

	public LoadingPanel()
	{
		super(new BorderLayout(0, 2));
		// Not opaque, so the parent's background shows through.
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));
		progressBar.setIndeterminate(true);
		// Only the height of 8 matters here; BorderLayout CENTER stretches the bar to the panel
		// width.
		progressBar.setPreferredSize(new Dimension(100, 8));
		add(lblInfo, BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
	}
}

package com.welrania.via.gui.loading;

import java.awt.Container;

import javax.swing.SwingUtilities;

/**
 * Lets a background job report its progress in a {@link LoadingPanel}. The methods may be called
 * from any thread; the panel is changed on the event dispatch thread.
 */
public class LoadingIndicator
{
	private final LoadingPanel panel;

	public LoadingIndicator(final LoadingPanel panel)
	{
		this.panel = panel;
	}

	/** Sets the text shown above the progress bar. */
	public void setInfo(final String info)
	{
		SwingUtilities.invokeLater(() -> panel.lblInfo.setText(info));
	}

	/**
	 * Shows that current of total units are done. A total of 0 or less leaves the bar
	 * indeterminate.
	 */
	public void setProgress(final long current, final long total)
	{
		setProgress(current, total, null);
	}

	/**
	 * As {@link #setProgress(long, long)}, with a text shown in the bar (for example a
	 * percentage); null shows no text.
	 */
	public void setProgress(final long current, final long total, final String text)
	{
		// Scaled to thousandths before posting, so the lambda captures a final int. For example,
		// 250 of 1000 gives 250 and 1 of 3 gives 333. Results outside 0..STEPS are clamped.
		final int value = total <= 0 ? 0 : (int) Math.max(0, Math.min(LoadingPanel.STEPS, current * LoadingPanel.STEPS / total));
		SwingUtilities.invokeLater(() -> {
			panel.progressBar.setIndeterminate(total <= 0);
			panel.progressBar.setValue(value);
			panel.progressBar.setStringPainted(text != null);
			panel.progressBar.setString(text);
		});
	}

	/** The job is done: the panel is taken out of the window. */
	public void finishedLoading()
	{
		SwingUtilities.invokeLater(() -> {
			// A panel that was already removed or never added has no parent, so a repeated call
			// does nothing.
			final Container parent = panel.getParent();
			if (parent != null)
			{
				parent.remove(panel);
				// The parent is laid out again and redrawn so the remaining components close the
				// gap left by the panel.
				parent.revalidate();
				parent.repaint();
			}
		});
	}
}

/*
 * A panel for picking a time sub-range with a two-thumb slider whose values snap to bins of
 * timeBinSize. The constructor widens the given bounds outward to whole bins and lays the slider
 * out above three labels. Thumb positions are fractions from 0 to 1 of the bin span, turned into
 * times by the low and high getters and back by the setters. Each slider change and each resize
 * rewrites the labels.
 */
package com.welrania.via.utils;

import com.pump.swing.MultiThumbSlider;
import com.welrania.utils.data.Time;

import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

public class TimeRangeSlider extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String[] THUMBS = { "min", "max" };

	private final MultiThumbSlider<String> slider;

	private int timeBinSize;

	private final int minBin;

	private final int maxBin;

	private final double minTime;

	private final JLabel lblMinTime;
	private final JLabel lblMaxTime;
	private final JLabel lblRange;

	public TimeRangeSlider(double minTime, double maxTime, int timeBinSize) {
		this.timeBinSize = timeBinSize;
		// The bounds are widened outward to whole bins, e.g. minTime 100, maxTime 950 and bin 300
		// give minBin 0 and maxBin 4, so the slider covers 0 to 1200.
		minBin = (int) Math.floor(minTime / timeBinSize);
		maxBin = (int) Math.ceil(maxTime / timeBinSize);
		this.minTime = minBin * timeBinSize;
		// The thumbs start at the two ends, so the whole range is selected at first.
		slider = new MultiThumbSlider<>(new float[] { 0, 1 }, THUMBS);

		// With adding and removing thumbs turned off there are always exactly two thumbs, so index
		// 0 and 1 in the getters and setters stay valid.
		slider.setAutoAdding(false);
		slider.setThumbRemovalAllowed(false);
		slider.setPaintTicks(true);

		Font font = UIManager.getFont("ToolTip.font");

		lblMinTime = new JLabel("MinTime");
		lblMaxTime = new JLabel("MaxTime");
		lblRange = new JLabel("Range");

		lblMinTime.setFont(font);
		lblMaxTime.setFont(font);
		lblRange.setFont(font);
		lblRange.setHorizontalAlignment(SwingConstants.CENTER);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(slider, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).addGroup(groupLayout
								.createSequentialGroup()
								.addComponent(lblMinTime).addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(lblRange, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
								.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(lblMaxTime)));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup()
				.addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblMinTime).addComponent(lblMaxTime).addComponent(lblRange))
				.addContainerGap()));
		setLayout(groupLayout);

		setupComponents();
	}

	@Override
	public void setEnabled(boolean e) {
		slider.setEnabled(e);
		lblMinTime.setEnabled(e);
		lblMaxTime.setEnabled(e);
		lblRange.setEnabled(e);
	}

	private void setupComponents() {
		setOpaque(false);

		// Keeps the labels in step with the thumbs while the user drags them.
		slider.addChangeListener(e -> updateLabels());

		// The width test in updateLabels depends on the panel width, so a resize must recheck it.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
				updateLabels();
			}
		});
		// Fills the labels once before any event arrives; at this point getWidth() is 0, so the
		// min and max labels start blank.
		updateLabels();
	}

	private void updateLabels() {

		String minTime = Time.writeTime(getMinValue(), Time.TimeFormat.HH_MM, ':');
		String maxTime = Time.writeTime(getMaxValue(), Time.TimeFormat.HH_MM, ':');
		String range = Time.writeTime(getLowValue(), Time.TimeFormat.HH_MM, ':') + " - "
				+ Time.writeTime(getHighValue(), Time.TimeFormat.HH_MM, ':');

		int availWidth = getWidth();
		int minWidth = lblMinTime.getFontMetrics(lblMinTime.getFont()).stringWidth(minTime);
		int maxWidth = lblMaxTime.getFontMetrics(lblMaxTime.getFont()).stringWidth(maxTime);
		int rangeWidth = lblRange.getFontMetrics(lblRange.getFont()).stringWidth(range);

		// spacing between components
		boolean showMinMax = minWidth + rangeWidth + maxWidth + 4 * 3 < availWidth;

		// The min and max labels are blanked unless all three texts plus 12 pixels of gaps fit the
		// panel width; the range label is always shown.
		lblMinTime.setText(showMinMax ? minTime : "");
		lblMaxTime.setText(showMinMax ? maxTime : "");
		lblRange.setText(range);
	}

	public void addChangeListener(ChangeListener listener) {
		slider.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		slider.removeChangeListener(listener);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);

		// The superclass constructor can call this before the labels are assigned, hence the null
		// checks.
		if (lblMinTime != null)
			lblMinTime.setFont(font);
		if (lblMaxTime != null)
			lblMaxTime.setFont(font);
		if (lblRange != null)
			lblRange.setFont(font);
	}

	@Override
	public void setOpaque(boolean isOpaque) {
		super.setOpaque(isOpaque);

		// Like setFont, this can run from the superclass constructor while the labels are still
		// null.
		if (lblMinTime != null)
			lblMinTime.setOpaque(isOpaque);
		if (lblMaxTime != null)
			lblMaxTime.setOpaque(isOpaque);
		if (lblRange != null)
			lblRange.setOpaque(isOpaque);
	}

	public double getMinValue() {
		return minBin * timeBinSize;
	}

	public double getMaxValue() {
		return maxBin * timeBinSize;
	}

	public void setLowValue(double lowValue) {
		// The value is floored to its bin and turned into a fraction of the span, e.g. 650 with
		// bin 300 and bins 0 to 4 gives bin 2, which is 0.5; the high thumb keeps its position.
		int timebin = (int) Math.floor(lowValue / timeBinSize);
		float[] values = slider.getThumbPositions();
		slider.setValues(new float[] { (float) (timebin - minBin) / (maxBin - minBin), values[1] }, THUMBS);
	}

	public double getLowValue() {
		// The thumb fraction is rounded back to a whole bin, e.g. 0.5 over 4 bins gives 2, which
		// is 600 when minTime is 0 and the bin is 300.
		return minTime + Math.round((maxBin - minBin) * slider.getThumbPositions()[0]) * timeBinSize;
	}

	public void setHighValue(double highValue) {
		int timebin = (int) Math.floor(highValue / timeBinSize);
		float[] values = slider.getThumbPositions();
		slider.setValues(new float[] { values[0], (float) (timebin - minBin) / (maxBin - minBin) }, THUMBS);
	}

	public double getHighValue() {
		return minTime + Math.round((maxBin - minBin) * slider.getThumbPositions()[1]) * timeBinSize;
	}
}

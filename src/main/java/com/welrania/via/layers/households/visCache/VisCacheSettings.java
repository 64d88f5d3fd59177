/*
 * Holds a fixed set of feature flags, default values and interpolation switches for a VisCache,
 * and works out from the flags how many bytes one cached record needs. Callers get a
 * SettingsBuilder from create(), set its fields through void setters in separate statements, then
 * call get(), which passes the builder's state to the constructor. The constructor stores every
 * value and computes requiredBytes once, so a settings object never changes after it is built.
 * VisPoint reads the default symbol and label values from it when a point is constructed.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;

/**
 * Stores settings for {@link VisCache} - mostly informs about optional features.
 *
 */
public class VisCacheSettings {
	
	/**
	 * Each flag marks an optional per-record feature; the public flags can be read outside the
	 * package, while the defaults and interpolation switches below are package-private.
	 */
	public final boolean hasPainter, hasSize, hasColor, hasRotation;
	public final boolean hasStartTime, hasEndTime;
	public final boolean hasLabel, hasLabelColor, hasLabelBackgroundColor, hasLabelSize, hasLabelPosition;
	
	/**
	 * Fixed at construction and returned by getRequiredBytesForOneRecord(); it ranges from 16 when
	 * none of the counted flags is set to 56 when all ten are set.
	 */
	final int requiredBytes;
	
	/**
	 * Values a VisPoint starts with before any per-record data is applied.
	 */
	final float defaultSymbolSize;
	final int defaultSymbolColor;
	final float defaultSymbolTransparency;
	final float defaultRotation;
	
	final int defaultLabelColor;
	final int defaultLabelBackgroundColor;
	final float defaultLabelSize;
	final LabelPosition defaultLabelPosition;
	
	/**
	 * Switches that are only stored here.
	 */
	final boolean interpolateLocation;
	final boolean interpolateSize;
	final boolean interpolateColor;
	final boolean interpolateTransparency;
	final boolean interpolateRotation;
	final boolean interpolateLabelColor;
	final boolean interpolateLabelTransparency;
	final boolean interpolateLabelSize;
	
	
	/**
	 * Takes every value positionally, so arguments of the same type can be swapped silently; get()
	 * passes them in the matching order.
	 */
	public VisCacheSettings(boolean hasPainter, boolean hasSize, boolean hasColor, boolean hasRotation,
			boolean hasStartTime, boolean hasEndTime, boolean hasLabel, boolean hasLabelColor,
			boolean hasLabelBackgroundColor, boolean hasLabelSize, boolean hasLabelPosition,
			float defaultSymbolSize,
			int defaultSymbolColor, float defaultSymbolTransparency, float defaultRotation,
			int defaultLabelColor, int defaultLabelBackgroundColor, float defaultLabelSize, LabelPosition defaultLabelPosition,
			boolean interpolateLocation, boolean interpolateSize, boolean interpolateColor,
			boolean interpolateTransparency, boolean interpolateRotation,
			boolean interpolateLabelColor, boolean interpolateLabelTransparency, boolean interpolateLabelSize) {

		this.hasPainter = hasPainter;
		this.hasSize = hasSize;
		this.hasColor = hasColor;
		this.hasRotation = hasRotation;

		this.hasStartTime = hasStartTime;
		this.hasEndTime = hasEndTime;

		this.hasLabel = hasLabel;
		this.hasLabelColor = hasLabelColor;
		this.hasLabelBackgroundColor = hasLabelBackgroundColor;
		this.hasLabelSize = hasLabelSize;
		this.hasLabelPosition = hasLabelPosition;

		this.defaultSymbolSize = defaultSymbolSize;
		this.defaultSymbolColor = defaultSymbolColor;
		this.defaultSymbolTransparency=defaultSymbolTransparency;
		this.defaultRotation=defaultRotation;

		this.defaultLabelColor = defaultLabelColor;
		this.defaultLabelBackgroundColor = defaultLabelBackgroundColor;
		this.defaultLabelSize=defaultLabelSize;
		this.defaultLabelPosition=defaultLabelPosition;

		this.interpolateLocation = interpolateLocation;
		this.interpolateSize = interpolateSize;
		this.interpolateColor = interpolateColor;
		this.interpolateTransparency=interpolateTransparency;
		this.interpolateRotation=interpolateRotation;
		this.interpolateLabelColor=interpolateLabelColor;
		this.interpolateLabelTransparency=interpolateLabelTransparency;
		this.interpolateLabelSize=interpolateLabelSize;

		// A base of 16 bytes plus 4 for each of the ten flags listed that is true, e.g.
		// hasPainter, hasSize and hasLabel set gives 16 + 12 = 28 bytes.
		requiredBytes = 16 +
				(this.hasPainter ? 4 : 0) +
				(this.hasSize ? 4 : 0) +
				(this.hasColor ? 4 : 0) +
				(this.hasRotation ? 4 : 0) +
				(this.hasStartTime ? 4 : 0) +
				(this.hasEndTime ? 4: 0) + 
				(this.hasLabel ? 4 : 0) +
				(this.hasLabelColor ? 4 : 0) +
				(this.hasLabelSize ? 4 : 0) +
				(this.hasLabelPosition? 4 : 0);
	}

	/**
	 * Returns the size computed in the constructor without recomputing it.
	 */
	int getRequiredBytesForOneRecord() {
		return requiredBytes;
	}
	
	
	/**
	 * Each call returns a fresh builder with Java defaults: false flags, zero numbers and a null
	 * label position.
	 */
	public static SettingsBuilder create() {
		return new SettingsBuilder();
	}
	
	
	// Builder for the builder pattern
	public static class SettingsBuilder {
		/**
		 * Mutable copies of the settings fields; they keep whatever was last set and can be reused
		 * for several get() calls.
		 */
		private boolean hasPainter;
		private boolean hasSize;
		private boolean hasColor;
		private boolean hasRotation;
		
		private boolean hasStartTime;
		private boolean hasEndTime;
		
		private boolean hasLabel;
		private boolean hasLabelColor;
		private boolean hasLabelBackgroundColor;
		private boolean hasLabelSize;
		private boolean hasLabelPosition;
		
		private float defaultSymbolSize;
		private int defaultSymbolColor;
		private float defaultSymbolTransparency;
		private float defaultRotation;

		private int defaultLabelColor;
		private int defaultLabelBackgroundColor;
		private float defaultLabelSize;
		private LabelPosition defaultLabelPosition;

		private boolean interpolateLocation;
		private boolean interpolateSize;
		private boolean interpolateColor;
		private boolean interpolateTransparency;
		private boolean interpolateRotation;
		private boolean interpolateLabelColor;
		private boolean interpolateLabelTransparency;
		private boolean interpolateLabelSize;
		
		
		/**
		 * Builds a new settings object from the current builder state; the label color,
		 * background, size and position flags are ANDed with hasLabel, so they come out false, and
		 * add no bytes, unless setHasLabel(true) was also called.
		 */
		public VisCacheSettings get() {
			return new VisCacheSettings(
					hasPainter, hasSize, hasColor, hasRotation,
					hasStartTime, hasEndTime,
					hasLabel, hasLabel && hasLabelColor,
					hasLabel && hasLabelBackgroundColor,
					hasLabel && hasLabelSize,
					hasLabel && hasLabelPosition,
					defaultSymbolSize, defaultSymbolColor, defaultSymbolTransparency, defaultRotation,
					defaultLabelColor, defaultLabelBackgroundColor, defaultLabelSize, defaultLabelPosition,
					interpolateLocation, interpolateSize, interpolateColor,
					interpolateTransparency, interpolateRotation,
					interpolateLabelColor, interpolateLabelTransparency, interpolateLabelSize);
		}
		
		
		public void setHasPainter(boolean hasPainter) {
			this.hasPainter = hasPainter;
		}
		
		public void setHasSize(boolean hasSize) {
			this.hasSize = hasSize;
		}
		
		public void setHasColor(boolean hasColor) {
			this.hasColor = hasColor;
		}
		
		public void setHasRotation(boolean hasRotation) {
			this.hasRotation = hasRotation;
		}
		
		public void setHasStartTime(boolean hasStartTime) {
			this.hasStartTime = hasStartTime;
		}
		
		public void setHasEndTime(boolean hasEndTime) {
			this.hasEndTime = hasEndTime;
		}
		
		/**
		 * Gates the four label sub-flags in get(); setting those alone has no effect.
		 */
		public void setHasLabel(boolean hasLabel) {
			this.hasLabel = hasLabel;
		}
		
		public void setHasLabelColor(boolean hasLabelColor) {
			this.hasLabelColor = hasLabelColor;
		}
		
		public void setHasLabelSize(boolean hasLabelSize) {
			this.hasLabelSize=hasLabelSize;
		}
		
		/**
		 * Sets hasLabelBackgroundColor, which VisPoint copies into its hasLabelBackground field.
		 */
		public void setHasLabelBackground(boolean hasLabelBackground) {
			this.hasLabelBackgroundColor=hasLabelBackground;
		}
		
		public void setDefaultLabelBackgroundColor(int labelBackgroundColor) {
			this.defaultLabelBackgroundColor=labelBackgroundColor;
		}
		
		public void setHasLabelPosition(boolean hasLabelPosition) {
			this.hasLabelPosition = hasLabelPosition;
		}
		
		public void setDefaultSymbolSize(float defaultSymbolSize) {
			this.defaultSymbolSize = defaultSymbolSize;
		}
		
		public void setDefaultSymbolColor(int defaultSymbolColor) {
			this.defaultSymbolColor = defaultSymbolColor;
		}
		
		public void setDefaultSymbolTransparency(float defaultSymbolTransparency) {
			this.defaultSymbolTransparency = defaultSymbolTransparency;
		}
		
		public void setDefaultSymbolRotation(float defaultRotation) {
			this.defaultRotation = defaultRotation;
		}
		
		public void setDefaultLabelColor(int defaultLabelColor) {
			this.defaultLabelColor = defaultLabelColor;
		}
		
		public void setDefaultLabelSize(float defaultLabelSize) {
			this.defaultLabelSize = defaultLabelSize;
		}
		
		/**
		 * If never called, the settings carry a null label position, which VisPoint copies as is.
		 */
		public void setDefaultLabelPosition(LabelPosition defaultLabelPosition) {
			this.defaultLabelPosition = defaultLabelPosition;
		}

		public void setInterpolateLocation(boolean interpolateLocation) {
			this.interpolateLocation = interpolateLocation;
		}

		public void setInterpolateSize(boolean interpolateSize) {
			this.interpolateSize = interpolateSize;
		}

		public void setInterpolateColor(boolean interpolateColor) {
			this.interpolateColor = interpolateColor;
		}

		public void setInterpolateTransparency(boolean interpolateTransparency) {
			this.interpolateTransparency = interpolateTransparency;
		}
		
		public void setInterpolateRotation(boolean interpolateRotation)	{
			this.interpolateRotation=interpolateRotation;
		}
		
		public void setInterpolateLabelColor(boolean interpolateLabelColor) {
			this.interpolateLabelColor=interpolateLabelColor;
		}
		
		public void setInterpolateLabelTransparency(boolean interpolateLabelTransparency) {
			this.interpolateLabelTransparency=interpolateLabelTransparency;
		}
		
		public void setInterpolateLabelSize(boolean interpolateLabelSize) {
			this.interpolateLabelSize=interpolateLabelSize;
		}

	}
	
}

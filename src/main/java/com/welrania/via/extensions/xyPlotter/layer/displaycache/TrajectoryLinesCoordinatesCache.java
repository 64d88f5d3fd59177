/*
 * Stores each trajectory polyline as a packed binary record in one growing byte buffer and indexes
 * the records in a quad tree, so the lines inside a region can be found and decoded again. add
 * serializes a line with write and stores its buffer offset in positions under the line's index.
 * It then registers that index in the tree, whose adaptor calls back into load for bounds and
 * distances, so the record must exist before the index is put. forEachInRegion decodes the lines
 * that overlap a view region. getCurrentState picks or interpolates the state to show at a given
 * time.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.ScalableByteBuffer;
import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.TrajectoryLine.TrajectoryLineState;
import com.welrania.via.layers.AbstractLayer;

import java.util.List;
import java.util.function.Consumer;

import processing.core.PGraphics;

public class TrajectoryLinesCoordinatesCache extends XyLinesCache
{
	/**
	 * Buffer offset of each line's record, looked up by line index; the array has pointCount
	 * slots, so indices must lie in 0..pointCount-1.
	 */
	private final long[] positions;
	private final VisualIntAreaQuadTree quadTree;
	private final ScalableByteBuffer byteData;
	
	final XyDisplaySettingsData displaySettings;
	
	TrajectoryLinesCoordinatesCache(XyLayer layer, final int pointCount, AbstractLayer.Extent e, Preferences.KnownCrs targetCrs)
	{
		super(layer);
		
		this.displaySettings = layer.getDisplaySettingsData();
		
		positions = new long[pointCount];
		
		// The product is taken in long so a large count cannot overflow int before the cap
		// applies; for example 52 bytes times 1,000,000 lines gives 52,000,000, which is below the
		// cap and used unchanged.
		long requiredRowSize = dataSettings.getRequiredBytesForOneRecord();
		
		// initial buffer size is capped at 64 MB
		byteData = new ScalableByteBuffer((int)Math.min(requiredRowSize* (long)pointCount, 67108864L));

		// The adaptor decodes lines from the buffer on demand, so the tree holds only int indices
		// and never line objects.
		quadTree = new VisualIntAreaQuadTree(e.minX, e.minY, e.maxX, e.maxY, new VisualIntAreaQuadTree.ObjectAdaptor()
		{
			// One reused line plus the index it currently holds, so a getBounds followed by
			// calcDistance for the same index decodes the record only once; -1 means nothing is
			// loaded yet.
			TrajectoryLine line = new TrajectoryLine();
			
			int currentlyLoadedLine = -1;
			
			@Override
			public VisualIntAreaQuadTree.Rect getBounds(int index)
			{
				loadLine(index);
				
				return new VisualIntAreaQuadTree.Rect(line.minX,line.minY,line.maxX,line.maxY);
			}

			@Override
			public double calcDistance(double x, double y, int index)
			{
				loadLine(index);
				
				// Starts at positive infinity so any finite segment distance replaces it; a line
				// with no states returns infinity.
				double minDistance = Double.POSITIVE_INFINITY;
				
				// prevX and prevY carry over between states, so the last point of one state and
				// the first point of the next are also measured as a segment.
				double prevX = Double.NaN;
				double prevY = Double.NaN;
				
				for (TrajectoryLineState state : line.getStates())
				{
					// go through all states of polyline 
					for (int pos = 0; pos < state.xys.length; pos+=2)
					{
						double xx = state.xys[pos];
						double yy = state.xys[pos+1];
						
						// and calculate the distance from each line segment to x/y
						double dist = CoordUtils.calcDistanceToLineSegment(x,y,prevX,prevY,xx,yy);
						if (dist < minDistance)
						{
							minDistance = dist;
						}
						prevX = xx;
						prevY = yy;
					}
				}
				
				return minDistance;
			}
			
			
			private void loadLine(int index)
			{
				if (currentlyLoadedLine != index)
				{
					TrajectoryLinesCoordinatesCache.this.load(index,line);
					currentlyLoadedLine = index;
				}
			}
		}, 100);
	}
	
	
	public void add(int index, TrajectoryLine line)
	{
		// The record is written and its offset stored before put, because put makes the tree query
		// this line's bounds through load.
		long position = write(line);
		positions[index] = position;
		quadTree.put(index);
	}
	
	
	/**
	 * Writes four bound floats and the state count. Each state then gets its time, the line color,
	 * line width and fill color only where the settings mark them as varying, and its coordinate
	 * floats. The end time follows when time dependent. loadLine must read fields in exactly this
	 * order, and the returned value is the record's start offset.
	 */
	private long write(TrajectoryLine line)
	{
		List<TrajectoryLineState> states = line.getStates();

		// header is 20 bytes : 4 values + 1 size
		// followed by one record per state, plus the end time if time dependent
		int reqSize = 20 + states.size() * dataSettings.getRequiredBytesForOneState() + (dataSettings.hasTime ? 4 : 0);

		// The buffer position is shared, so reserving space, seeking and writing all happen
		// between lock and unlock.
		byteData.lock();

		long position = byteData.getPositionForCapacity(reqSize);

		byteData.position(position);

		byteData.putFloat(line.minX);
		byteData.putFloat(line.minY);
		byteData.putFloat(line.maxX);
		byteData.putFloat(line.maxY);

		byteData.putInt(states.size());
		for (TrajectoryLineState state : states)
		{
			byteData.putFloat(state.time);

			if (dataSettings.hasLineColor)
			{
				byteData.putInt(state.lineColor);
			}

			if (dataSettings.hasLineWidth)
			{
				byteData.putFloat(state.lineWidth);
			}

			if (dataSettings.hasFillColor)
			{
				byteData.putInt(state.fillColor);
			}

			for (float v : state.xys)
				byteData.putFloat(v);
		}

		if (dataSettings.hasTime)
			byteData.putFloat(line.endTime);

		byteData.unlock();

		return position;
	}
	
	
	/**
	 * Decodes the record of the given index into l, replacing its states, and stamps the index on
	 * it.
	 */
	public void load(int index, TrajectoryLine l)
	{
		loadLine(positions[index],l);
		l.setIndex(index);
	}
	
	
	/**
	 * Mirrors write field for field. Optional fields absent from the record keep the values from
	 * setDefaults. Each state reads getPointCount()*2 coordinates, so every written state must
	 * carry exactly that many.
	 */
	private void loadLine(long position, TrajectoryLine line)
	{
		// Clearing first lets callers reuse one line object for many records.
		line.getStates().clear();

		byteData.lock();

		byteData.position(position);

		line.minX = byteData.getFloat();
		line.minY = byteData.getFloat();
		line.maxX = byteData.getFloat();
		line.maxY = byteData.getFloat();

		int statesCount = byteData.getInt();
		for (int i = 0; i < statesCount; i++)
		{
			TrajectoryLineState state = new TrajectoryLineState();
			
			dataSettings.setDefaults(state);
			
			state.time = byteData.getFloat();
			if (dataSettings.hasLineColor)
			{
				state.lineColor = byteData.getInt();
			}
			if (dataSettings.hasLineWidth)
			{
				state.lineWidth = byteData.getFloat();
			}
			if (dataSettings.hasFillColor)
			{
				state.fillColor = byteData.getInt();
			}
			state.xys = new float[dataSettings.getPointCount()*2];
			for (int j = 0; j < state.xys.length; j++)
			{
				state.xys[j] = byteData.getFloat();
			}
			line.addState(state);
		}
		if (dataSettings.hasTime)
		{
			line.endTime = byteData.getFloat();
		}

		byteData.unlock();
	}
	

	void forEachInRegion(double minX, double minY, double maxX, double maxY, Consumer<TrajectoryLine> consumer)
	{
		// Every visited line is decoded into this same object, so the consumer must copy what it
		// needs before returning; the next visit overwrites it.
		TrajectoryLine line = new TrajectoryLine();
		
		quadTree.forEachInRegion(minX, minY, maxX, maxY, new VisualIntAreaQuadTree.Visitor()
		{
			@Override
			public void visit(int index)
			{
				TrajectoryLinesCoordinatesCache.this.load(index,line);
				consumer.accept(line);
			}
		});
	}


	/**
	 * Returns the last state at or before time, or the first state if all are later, or else a
	 * blend of the two states around time; null only when the line has no states. Example: states
	 * at 10 and 20 with time 15 give amount 0.5, so a width going from 2 to 4 becomes 3.
	 */
	TrajectoryLineState getCurrentState(TrajectoryLine line, float time)
	{
		TrajectoryLineState stateBefore = null;
		TrajectoryLineState stateAfter = null;
		
		// TODO: this relies on the states being in correct, sorted order.
		for (TrajectoryLineState state : line.getStates())
		{
			if (state.time <= time)
			{
				stateBefore = state;
			}
			else
			{
				stateAfter = state;
				break;
			}
		}
		
		if (stateBefore != null && stateAfter == null)
		{
			return stateBefore; // only the before
		}
		else if (stateBefore == null && stateAfter != null)
		{
			return stateAfter; // only the after
		}
		else if (stateBefore != null)
		{
			// take the same properties from each, interpolate
			double amount = (time-stateBefore.time) / (double)(stateAfter.time-stateBefore.time);
			
			TrajectoryLineState state = new TrajectoryLineState();
			
			state.time = time;
			
			// Each property is interpolated only when its flag is set; otherwise the earlier
			// state's value is kept.
			state.lineColor = dataSettings.interpolateLineColor ? PGraphics.lerpColor(stateBefore.lineColor, stateAfter.lineColor, (float)amount,PGraphics.RGB) : stateBefore.lineColor;
			state.lineWidth = dataSettings.interpolateLineWidth ? interpolate(stateBefore.lineWidth, stateAfter.lineWidth, amount) : stateBefore.lineWidth;
			state.fillColor = dataSettings.interpolateFillColor ? PGraphics.lerpColor(stateBefore.fillColor, stateAfter.fillColor, (float)amount,PGraphics.RGB) : stateBefore.fillColor;
			
			if (dataSettings.interpolateLocation)
			{
				state.xys = new float[stateBefore.xys.length];
				
				for (int i = 0; i < stateBefore.xys.length; i++)
					state.xys[i] = interpolate(stateBefore.xys[i], stateAfter.xys[i], amount);
			}
			else
			{
				// Without location interpolation the earlier state's array is shared rather than
				// copied.
				state.xys = stateBefore.xys;
			}
			
			return state;
		}
		
		return null;
	}


	/**
	 * Linear blend: amount 0 gives fromValue and 1 gives toValue; amounts outside 0..1
	 * extrapolate.
	 */
	private static float interpolate(float fromValue, float toValue, double amount)
	{
		float offset = (float)(amount * (toValue-fromValue));

		return fromValue + offset;
	}
}

/*
 * A plan element for travel with a mode and the vehicles used along the way. Vehicle usages are
 * stored in two fields: a single usage field while there is only one, and a list once there are
 * more. Time lookups check both.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Leg extends PlanElement
{
	private String legMode = null;

	/**
	 * Holds the only usage while there is just one; it is cleared when the list takes over.
	 */
	private VehicleUsage vehicleUsage = null;
	/**
	 * Created at the second usage, which is when the single usage moves into it.
	 */
	private List<VehicleUsage> vehicleUsages = null;

	public Leg(float startTime, float endTime, String legMode)
	{
		super(startTime, endTime);
		this.legMode = legMode;
	}

	public void addVehicleUsage(float startTime, float endTime, Id vehicleId)
	{
		VehicleUsage usage = new VehicleUsage(startTime, endTime, vehicleId);

		if (this.vehicleUsages != null)
		{
			this.vehicleUsages.add(usage);
		}
		else
		{
			if (this.vehicleUsage == null)
			{
				this.vehicleUsage = usage;
			}
			else
			{
				this.vehicleUsages = new ArrayList<>(2);
				this.vehicleUsages.add(this.vehicleUsage);
				this.vehicleUsages.add(usage);
				this.vehicleUsage = null;
			}
		}
	}

	public List<VehicleUsage> getVehicleUsages()
	{
		if (this.vehicleUsages != null)
		{
			// Returns the live list when there are several usages, but an unmodifiable one
			// otherwise.
			return this.vehicleUsages;
		}
		else if (this.vehicleUsage != null)
		{
			return Collections.singletonList(this.vehicleUsage);
		}
		else
		{
			return Collections.emptyList();
		}
	}

	public VehicleUsage getVehicleUsage(float time)
	{
		// The single field and the list are never both set after addVehicleUsage, so at most one
		// of these branches can match.
		if (this.vehicleUsage != null)
		{
			if (TimeUtils.isTimeInTimewindow(this.vehicleUsage.getStartTime(), time, this.vehicleUsage.getEndTime()))
			{
				return this.vehicleUsage;
			}
		}
		if (this.vehicleUsages != null)
		{
			for (VehicleUsage usage : this.vehicleUsages)
			{
				if (TimeUtils.isTimeInTimewindow(usage.getStartTime(), time, usage.getEndTime()))
				{
					return usage;
				}
			}
		}
		return null;
	}

	public String getLegMode()
	{
		return this.legMode;
	}

	public static class VehicleUsage extends PlanElement
	{
		private final Id vehicleId;

		/**
		 * Private, so usages come only from addVehicleUsage.
		 */
		private VehicleUsage(float startTime, float endTime, Id vehicleId)
		{
			super(startTime, endTime);
			this.vehicleId = vehicleId;
		}

		public Id getVehicleId()
		{
			return this.vehicleId;
		}
	}

	@Override
	public String toString()
	{
		return "[Leg: " + this.startTime + "-" + this.endTime + " " + this.legMode + "]";
	}
}

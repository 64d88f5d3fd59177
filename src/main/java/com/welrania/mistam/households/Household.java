package com.welrania.mistam.households;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;

public class Household {

	/**
	 * The period the income is earned in. {@code undefined} goes with a household whose file gives
	 * no income. The ordinal is stored in saved data, so constants may only be added at the end.
	 */
	public enum IncomePeriod {
		hour, day, week, month, year, undefined
	}

	private final Id id;
	private final List<Id> members = new ArrayList<>();
	/**
	 * NaN, not 0, marks an unknown income, so a real income of zero stays distinct. Test it with
	 * Double.isNaN.
	 */
	private double income = Double.NaN;
	private IncomePeriod incomePeriod = IncomePeriod.undefined;
	private final Attributes attributes = new Attributes();

	public Household(final Id id) {
		this.id = id;
	}

	public Id getId() {
		return this.id;
	}

	public void addMember(final Id personId) {
		this.members.add(personId);
	}

	/**
	 * The ids of the member persons, in the order they were added.
	 */
	public List<Id> getMembers() {
		// Returns the live list, not a copy. Changes made by the caller change the household.
		return this.members;
	}

	public int membersCount() {
		return this.members.size();
	}

	/**
	 * Amount and period are set together, so the income is never read against another period.
	 */
	public void setIncome(final double income, final IncomePeriod period) {
		this.income = income;
		this.incomePeriod = period;
	}

	/**
	 * The income per {@link #getIncomePeriod()}, NaN if none is known.
	 */
	public double getIncome() {
		return this.income;
	}

	public IncomePeriod getIncomePeriod() {
		return this.incomePeriod;
	}

	public Attributes attributes() {
		return this.attributes;
	}

}

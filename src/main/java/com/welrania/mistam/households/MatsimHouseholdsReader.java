package com.welrania.mistam.households;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Reads a households file (households_v1.0), plain or compressed: each household's members, its
 * income and its attributes. Vehicles of households are not read.
 */
public class MatsimHouseholdsReader {

	/**
	 * @param reporter is told how far the file has been read; may be null
	 * @throws UncheckedIOException if the file cannot be read or is no well-formed XML
	 */
	public Households readFile(final String filename, final FilePositionReporter reporter)
			throws UncheckedIOException {
		Households households = new Households();
		new HouseholdsXmlParser(households).parse(filename, reporter);
		return households;
	}

	private static class HouseholdsXmlParser extends FastAbstractXmlParser {
		private final Households households;
		private final Converter converter = new Converter();

		private Household currentHousehold = null;
		private String incomePeriod = null;
		private String attributeName = null;
		private String attributeClass = null;

		HouseholdsXmlParser(final Households households) {
			this.households = households;
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			switch (name) {
				case "household":
					// Households do not nest, so one current household is enough. It is stored
					// only at its end tag, with its members and income filled in.
					this.currentHousehold = new Household(IdCache.get(atts.getValue("id")));
					break;
				case "personId":
					this.currentHousehold.addMember(IdCache.get(atts.getValue("refId")));
					break;
				case "income":
					// The period is kept until the income end tag, since the amount arrives only
					// then, as content.
					this.incomePeriod = atts.getValue("period");
					break;
				case "attribute":
					this.attributeName = atts.getValue("name");
					this.attributeClass = atts.getValue("class");
					break;
				default:
					break;
			}
		}

		/**
		 * An income period other than hour, day, week, month or year throws
		 * IllegalArgumentException. Attributes of a class the {@link Converter} does not know are
		 * left out.
		 */
		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			switch (name) {
				case "household":
					this.households.addHousehold(this.currentHousehold);
					this.currentHousehold = null;
					break;
				case "income":
					// A missing period reaches valueOf(null), which throws NullPointerException.
					// An amount that is no number throws NumberFormatException.
					this.currentHousehold.setIncome(Double.parseDouble(content),
							Household.IncomePeriod.valueOf(this.incomePeriod));
					break;
				case "attribute":
					// Attributes outside a household, and those without a class, are skipped.
					if (this.currentHousehold != null && this.attributeClass != null) {
						Object value = this.converter.convert(this.attributeClass, content);
						// A null from the converter means the class is unknown, so the attribute
						// is dropped rather than stored as null.
						if (value != null) {
							this.currentHousehold.attributes().putAttribute(this.attributeName, value);
						}
					}
					break;
				default:
					break;
			}
		}
	}

}

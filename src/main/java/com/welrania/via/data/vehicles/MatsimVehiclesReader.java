/*
 * Parses a vehicle-definitions XML file or stream into a new VehiclesImpl, which readFile and
 * readStream create, fill and return. VehiclesXmlReader tokenizes the XML and forwards every start
 * and end tag to one version handler, chosen once from the version number passed in: 2 selects the
 * V2 handler and 1 the V1 handler. Each handler gathers one vehicle type's values in its own
 * scratch fields between the vehicleType start and end tags, then builds and stores the
 * VehicleType at the end tag. A vehicle element looks up its type in the same container straight
 * away. So a type's definition must be closed before any vehicle that names it, or that vehicle is
 * stored with a null type.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;

public class MatsimVehiclesReader {

	/**
	 * The container is filled as a side effect of parse, and the reporter is handed to the parser
	 * together with the filename; if parse throws an IOException, no container is returned.
	 */
	public final VehiclesImpl readFile(final String filename, FilePositionReporter reporter, long readerVersion) throws IOException {
		final VehiclesImpl vehs = new VehiclesImpl();
			new VehiclesXmlReader(vehs, readerVersion).parse(filename, reporter);
		return vehs;
	}
	
	/**
	 * Works like readFile but on a stream that is already open and with no position reporter; the
	 * stream is not closed here.
	 */
	public final VehiclesImpl readStream(final InputStream stream, long readerVersion) throws IOException {
	    final VehiclesImpl vehs = new VehiclesImpl();
	        new VehiclesXmlReader(vehs, readerVersion).parse(stream);
	    return vehs;
	}

	/**
	 * This is intended to allow multiple versions of the VehicleDefinition XML
	 * format without having to write two tokenizers.
	 */
	private static class VehiclesXmlReader extends FastAbstractXmlParser {

		/**
		 * Set only for versions 1 and 2; for any other version number it stays null.
		 */
		private FastXmlTagHandler delegate = null;
		private final VehiclesImpl vehs;

		/**
		 * Both handlers write into the same container this reader was given, so whichever one is
		 * chosen fills the object the caller gets back.
		 */
		public VehiclesXmlReader(final VehiclesImpl targetVehiclesInstance, long reader) {
			this.vehs = targetVehiclesInstance;
			if (reader == 2L) {
			    delegate = new VehiclesXmlV2Reader(this, this.vehs);
			} else if (reader == 1L) {
			    delegate = new VehiclesXmlV1Reader(this, this.vehs);
			}
		}

		public void startTag(final String name, final Attributes atts,
				final Stack<String> context) {

			// Forwards the tag unchanged; all state for the element lives in the handler.
			delegate.startTag(name, atts, context);
		}

		public void endTag(final String name, final String content,
				final Stack<String> context) {
			delegate.endTag(name, content, context);
		}
	}

	/**
	 * Handler for version 1.0 of the vehicle definitions format.
	 */
	private static class VehiclesXmlV1Reader extends FastAbstractXmlParser.FastXmlTagHandler {

		private final VehiclesImpl vehs;

		/**
		 * Scratch values for the vehicleType element being read: -1 and NaN mean no value has been
		 * read, and every field is reset at each vehicleType start tag.
		 */
		private Id currentVehicleTypeId = null;
		private String typeDescription = null;
		private int seats = -1;
		private int standingRoom = -1;
		private double freightVolume = Double.NaN;
		private double maxVelocity = Double.NaN;
		private double length = Double.NaN;
		private double width = Double.NaN;
		private double pce = Double.NaN;

		public VehiclesXmlV1Reader(final FastAbstractXmlParser parser, final VehiclesImpl vehs) {
			super(parser);
			this.vehs = vehs;
		}

		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			if ("vehicle".equals(name)) {
				// The type attribute is looked up among types already stored by endTag, so the
				// vehicleType element must come earlier in the document.
				final Id vehTypeId = IdCache.get(Id.create(atts.getValue("type")));
				final Id id = IdCache.get(Id.create(atts.getValue("id")));
				final VehicleType vehType = this.vehs.getVehicleType(vehTypeId);
				final Vehicle veh = new Vehicle(id, vehType);
				this.vehs.addVehicle(veh);
			} else if ("vehicleType".equals(name)) {
				// reset temp data fields
				this.typeDescription = null;
				// The reset is needed because these fields outlive a single element; without it, a
				// type that has no width element would inherit the previous type's width.
				this.seats = -1;
				this.standingRoom = -1;
				this.freightVolume = Double.NaN;
				this.maxVelocity = Double.NaN;
				this.length = Double.NaN;
				this.width = Double.NaN;
				this.pce = Double.NaN;
				this.currentVehicleTypeId = IdCache.get(Id.create(atts.getValue("id")));
			} else if ("seats".equals(name)) {
				// Each child element sets one field from its attribute; if that attribute is
				// missing, the parse call throws instead of leaving the default.
				this.seats = Integer.parseInt(atts.getValue("persons"));
			} else if ("standingRoom".equals(name)) {
				this.standingRoom = Integer.parseInt(atts.getValue("persons"));
			} else if ("volume".equals(name)) {
				this.freightVolume = Double.parseDouble(atts.getValue("cubicMeters"));
			} else if ("maximumVelocity".equals(name)) {
				this.maxVelocity = Double.parseDouble(atts.getValue("meterPerSecond"));
			} else if ("length".equals(name)) {
				this.length = Double.parseDouble(atts.getValue("meter"));
			} else if ("width".equals(name)) {
				this.width = Double.parseDouble(atts.getValue("meter"));
			} else if ("passengerCarEquivalents".equals(name)) {
				this.pce = Double.parseDouble(atts.getValue("pce"));
			}
		}

		public void endTag(final String name, final String content, final Stack<String> context) {
			// The type is built only at the end tag, because its child elements and description
			// arrive after the vehicleType start tag.
			if ("vehicleType".equals(name)) {
				// create and store a new vehicle type
				final VehicleType vehType = new VehicleType(this.currentVehicleTypeId, this.typeDescription, this.seats, this.standingRoom);
				// Only values that were actually read are set, so unread ones keep VehicleType's
				// NaN defaults, while seats and standing room are passed as read, so a missing
				// count stays -1.
				if (!Double.isNaN(this.freightVolume)) {
					vehType.setFreightVolume(this.freightVolume);
				}
				if (!Double.isNaN(this.maxVelocity)) {
					vehType.setMaxVelocity(this.maxVelocity);
				}
				if (!Double.isNaN(this.length)) {
					vehType.setLength(this.length);
				}
				if (!Double.isNaN(this.width)) {
					vehType.setWidth(this.width);
				}
				if (!Double.isNaN(this.pce)) {
					vehType.setPce(this.pce);
				}
				this.vehs.addVehicleType(vehType);
				// Cleared once the type is stored; the next vehicleType start sets it again.
				this.currentVehicleTypeId = null;
			} else if ("description".equals(name)) {
				// The description is element text, which is only available as content at the end
				// tag, so it is captured here and not in startTag.
				this.typeDescription = content;
			}
		}
	}

	/**
	 * Handler for version 2.0 of the vehicle definitions format.
	 */
	private static class VehiclesXmlV2Reader extends FastAbstractXmlParser.FastXmlTagHandler {

		private final VehiclesImpl vehs;

		/**
		 * The same scratch fields and reset rules as in V1, filled from the version 2 element
		 * layout.
		 */
		private Id currentVehicleTypeId = null;
		private String typeDescription = null;
		private int seats = -1;
		private int standingRoom = -1;
		private double freightVolume = Double.NaN;
		private double maxVelocity = Double.NaN;
		private double length = Double.NaN;
		private double width = Double.NaN;
		private double pce = Double.NaN;

		public VehiclesXmlV2Reader(final FastAbstractXmlParser parser, final VehiclesImpl vehs) {
			super(parser);
			this.vehs = vehs;
		}

		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			if ("vehicle".equals(name)) {
				final Id vehTypeId = IdCache.get(Id.create(atts.getValue("type")));
				final Id id = IdCache.get(Id.create(atts.getValue("id")));
				final VehicleType vehType = this.vehs.getVehicleType(vehTypeId);
				final Vehicle veh = new Vehicle(id, vehType);
				this.vehs.addVehicle(veh);
			} else if ("vehicleType".equals(name)) {
				// reset temp data fields
				this.typeDescription = null;
				this.seats = -1;
				this.standingRoom = -1;
				this.freightVolume = Double.NaN;
				this.maxVelocity = Double.NaN;
				this.length = Double.NaN;
				this.width = Double.NaN;
				this.pce = Double.NaN;
				this.currentVehicleTypeId = IdCache.get(Id.create(atts.getValue("id")));
				/*
				 * Subtle differences. Intervening node "capacity". persons -->
				 * seats. standingRoomInPersons --> standingRoom cubicMeters -->
				 * volumeInCubicMeters
				 */
			} else if ("capacity".equals(name)) {
				// In version 2, the counts and volume are optional attributes of a single capacity
				// element, and only attributes that are present override the reset defaults; for
				// example, a capacity with seats="4" alone sets seats to 4 and leaves standingRoom
				// at -1.
				if (atts.getValue("seats") != null) {
					this.seats = Integer.parseInt(atts.getValue("seats"));
				}
				if (atts.getValue("standingRoomInPersons") != null) {
					this.standingRoom = Integer.parseInt(atts.getValue("standingRoomInPersons"));
				}
				if (atts.getValue("volumeInCubicMeters") != null) {
					this.freightVolume = Double.parseDouble(atts
							.getValue("volumeInCubicMeters"));
				}
			} else if ("volume".equals(name)) {
				// A separate volume element is still accepted; whichever comes later, this element
				// or capacity's volumeInCubicMeters, sets freightVolume.
				this.freightVolume = Double.parseDouble(atts.getValue("cubicMeters"));
			} else if ("maximumVelocity".equals(name)) {
				this.maxVelocity = Double.parseDouble(atts.getValue("meterPerSecond"));
			} else if ("length".equals(name)) {
				this.length = Double.parseDouble(atts.getValue("meter"));
			} else if ("width".equals(name)) {
				this.width = Double.parseDouble(atts.getValue("meter"));
			} else if ("passengerCarEquivalents".equals(name)) {
				this.pce = Double.parseDouble(atts.getValue("pce"));
			}

		}

		public void endTag(final String name, final String content, final Stack<String> context) {
			// Builds and stores the type exactly as the version 1 handler does.
			if ("vehicleType".equals(name)) {
				// create and store a new vehicle type
				final VehicleType vehType = new VehicleType(this.currentVehicleTypeId, this.typeDescription, this.seats, this.standingRoom);
				if (!Double.isNaN(this.freightVolume)) {
					vehType.setFreightVolume(this.freightVolume);
				}
				if (!Double.isNaN(this.maxVelocity)) {
					vehType.setMaxVelocity(this.maxVelocity);
				}
				if (!Double.isNaN(this.length)) {
					vehType.setLength(this.length);
				}
				if (!Double.isNaN(this.width)) {
					vehType.setWidth(this.width);
				}
				if (!Double.isNaN(this.pce)) {
					vehType.setPce(this.pce);
				}
				this.vehs.addVehicleType(vehType);
				this.currentVehicleTypeId = null;
			} else if ("description".equals(name)) {
				this.typeDescription = content;
			}
		}
	}
}

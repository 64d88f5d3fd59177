/*
 * Saves and restores households in a binary project stream: the writer emits a household count and
 * then each household's id, members, income, income period and attributes, and the reader reads
 * the same fields back in the same order into a given collection. Any change to the field order on
 * one side must be made on the other side too.
 */
package com.welrania.via.data.households;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.attributes.AttributesUtils;
import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.Id;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.attributes.AttributesStreamReader;
import com.welrania.via.data.attributes.AttributesStreamWriter;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class HouseholdsDatasetIO {
    private HouseholdsDatasetIO() {
    }

    public static class HouseholdsReader_v1 implements DataReader {
        private final Households households;

        public HouseholdsReader_v1(final Households households) {
            this.households = households;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            AttributesStreamReader attrReader = new AttributesStreamReader(stream);

            // The writer puts this count first; a count of zero skips the loop and adds nothing.
            final int maxPos = stream.readInt();
            for (int pos = 0; pos < maxPos; pos++) {
                progress.statusUpdate(pos, maxPos);

                String hhId = stream.readUTF();
                Household hh = new Household(Id.create(hhId));
                // For a household with members a and b, the stream holds 2, then "a", then "b".
                int membersCount = stream.readInt();
                for (int i = 0; i < membersCount; i++) {
                    String agentId = stream.readUTF();
                    hh.addMember(Id.create(agentId));
                }
                double incomeAmount = stream.readDouble();
                // The period is stored as its enum ordinal, so reordering Household.IncomePeriod
                // changes what saved files mean; a stored value outside 0 to values().length-1
                // throws ArrayIndexOutOfBoundsException.
                Household.IncomePeriod period = Household.IncomePeriod.values()[stream.readInt()];
                hh.setIncome(incomeAmount, period);

                Attributes attributes = hh.attributes();
                // Each name and value is decoded by the attributes reader built on this same
                // stream, mirroring the AttributesStreamWriter used when writing.
                int attributesCount = stream.readInt();
                for (int i = 0; i < attributesCount; i++) {
                    String name = attrReader.readAttributeName();
                    Object value = attrReader.readAttributeValue();
                    attributes.putAttribute(name, value);
                }

                this.households.addHousehold(hh);
            }
        }
    }

    public static class HouseholdsWriter_v1 implements DataWriter {
        private final Households households;

        public HouseholdsWriter_v1(final Households households) {
            this.households = households;
        }

        @Override
        public long getVersion() {
            return 1L;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws java.io.IOException {
            int pos = 0;
            final int maxPos = this.households.householdCount();

            AttributesStreamWriter attrWriter = new AttributesStreamWriter(stream);
            stream.writeInt(this.households.householdCount());
            for (Household hh : this.households.households()) {
                pos++;
                // pos is counted up before reporting, so progress runs from 1 to maxPos here,
                // while the reader reports 0 to maxPos-1.
                progress.statusUpdate(pos, maxPos);

                // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form
                // exceeds 65535 bytes.
                stream.writeUTF(hh.getId().toString());
                stream.writeInt(hh.membersCount());
                for (Id agentId : hh.getMembers()) {
                    stream.writeUTF(agentId.toString());
                }
                stream.writeDouble(hh.getIncome());
                stream.writeInt(hh.getIncomePeriod().ordinal());

                Attributes attributes = hh.attributes();
                stream.writeInt(attributes.size());
                // The count written just above must match the pairs written here, because the
                // reader reads exactly that many name/value pairs.
                AttributesUtils.forEachIO(attributes, (name, value) -> attrWriter.writeAttribute(name, value));
            }
        }
    }
}

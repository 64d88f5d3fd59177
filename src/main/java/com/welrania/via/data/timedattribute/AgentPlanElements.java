/*
 * Stores agents' plan activities and legs as 24-byte records in the block store, with agent ids,
 * vehicle ids, activity types and leg modes replaced by enumerator indices. addActivity and addLeg
 * append records keyed by the agent's index. After lock has grouped the records per agent,
 * iterateEntries decodes one agent's records and passes each to a PlanElementsIterator callback.
 * Strict ordering is requested, so each agent's elements come back in the order they were added.
 */
package com.welrania.via.data.timedattribute;

import com.welrania.utils.data.Enumerator;
import com.welrania.utils.data.Id;

import java.nio.ByteBuffer;

public class AgentPlanElements extends BlockStoredAttribute {

    final Enumerator<Id> agentIds = new Enumerator<>();

    final Enumerator<Id> vehicleIds = new Enumerator<>();
    final Enumerator<String> actTypes = new Enumerator<>();
    final Enumerator<String> legModes = new Enumerator<>();

    public AgentPlanElements() {
        // 24 bytes per record: a header int plus five 4-byte fields. Strict order keeps each
        // agent's elements in insertion order through lock.
        super(24, true);
    }

    // writing
    protected void addActivity(Id id, String actType, float startTime, float endTime, float x, float y) {
        int idIdx = agentIds.get(id);
        int type = actTypes.get(actType);
        ByteBuffer block = super.add(idIdx);

        // header: element kind in the upper 8 bits, type index in the lower 24 bits
        block.putInt(0x01000000 | (type & 0xffffff));
        block.putFloat(startTime);
        block.putFloat(endTime);
        block.putFloat(x);
        // Only 20 bytes are written here. loadData reads the trailing four as facilityIdx, and
        // they stay zero because new blocks are zero-filled.
        block.putFloat(y);


    }

    protected void addLeg(Id agentId, String legMode, float startTime, float endTime, Id vehicleId) {
        int idIdx = agentIds.get(agentId);
        int type = legModes.get(legMode);
        ByteBuffer block = super.add(idIdx);

        // Kind 2 marks a leg; e.g. mode index 5 gives header 0x02000005.
        block.putInt(0x02000000 | (type & 0xffffff));
        block.putFloat(startTime);
        block.putFloat(endTime);

        if(vehicleId != null) {
            int vehIdx = vehicleIds.get(vehicleId);
            block.putInt(vehIdx);
        }
        else {
            // A leg without a vehicle writes index -1 here.
            block.putInt(-1);
        }

        // The trip number slot is written as 0 here.
        block.putInt(0);
    }

    /**
     * Plain value iteration is not offered; iterateEntries does the decoding and the name lookups
     * instead.
     */
    @Override
    public ValueIterator iterator(int id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only valid after lock, since the iterator reads the per-id start and length maps built
     * there. idx is the agent's enumerator index as passed to add. Iteration stops early when a
     * callback returns false.
     */
    public void iterateEntries(int idx, PlanElementsIterator iterator) {

        System.out.println("ITERATE ID = " + agentIds.get(idx));

        PlanElementValueIterator iter = new PlanElementValueIterator(idx, this);
        boolean proceed = true;
        while(iter.hasNext() && proceed) {
            iter.next();
            if (iter.type == 1) {
                proceed = iterator.activity(iter.startTime,iter.endTime,actTypes.get(iter.stringIndex),iter.x,iter.y,null);
            }
            else if (iter.type == 2) {
                // A negative vehicle index, written for legs without a vehicle, is reported as
                // null.
                proceed = iterator.leg(iter.startTime,iter.endTime,legModes.get(iter.stringIndex),iter.vehIdx < 0 ? null : vehicleIds.get(iter.vehIdx),iter.tripNumber);
            }

            else {
                System.err.println("unknown plan elements type: " + iter.type);
            }
        }
    }

    /**
     * Calls series functions for all plans elements of an agent.
     */
    public interface PlanElementsIterator {

        boolean activity(float startTime, float endTime, String actType, float x, float y, Id facilityId);
        boolean leg(float startTime, float endTime, String mode, Id vehicleId, int tripNumber);

    }

    private static class PlanElementValueIterator extends ValueIterator {

        int type;
        int stringIndex;
        float startTime;
        float endTime;


        float x;
        float y;
        int facilityIdx;
        int vehIdx;
        int tripNumber;

        public PlanElementValueIterator(int id, AgentPlanElements container) {
            super(id, container);
        }

        @Override
        public void loadData(ByteBuffer bblock) {
            int header = bblock.getInt();
            // The unsigned shift yields the kind byte as 0–255; e.g. 0x02000005 gives type 2 and
            // stringIndex 5.
            type = (header >>> 24);
            stringIndex = (0xffffff & header);
            startTime = bblock.getFloat();
            endTime = bblock.getFloat();

            // Each branch reads exactly 24 bytes, matching the record size.
            if(type == 1) {
                // activity
                x = bblock.getFloat();
                y = bblock.getFloat();
                facilityIdx = bblock.getInt();
            }
            else if(type == 2) {
                // leg
                vehIdx = bblock.getInt();
                tripNumber = bblock.getInt();
                bblock.getInt();
            }
            else {
                // unknown type, skip the remaining fields
                bblock.getInt();
                bblock.getInt();
                bblock.getInt();
            }

        }
    }
}

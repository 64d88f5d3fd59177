/*
 * Serializes an emissions layer's cold and warm per-link data to a tagged binary stream and loads
 * it back, in two formats. Each writer emits EM_HEAD with the total link count, EM_COLD and
 * EM_WARM sections, then EM_END; the reader of the same version checks each tag in that order and
 * throws on any mismatch. Format 1 stores a fixed list of nine pollutants by position, while
 * format 2 stores every pollutant with its name. Readers fill the layer's own data containers in
 * place.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StreamUtils;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EmissionsIO {

  private static final Logger LOG = LogManager.getLogger(EmissionsIO.class);

  private EmissionsIO() {
  }

  /**
   * Writes format 1, in which pollutant arrays carry no name, so their order here must match the
   * order DataReader_V1 reads them in.
   */
  static class DataWriter_V1 implements LayerDataWriter {
    private final EmissionsLayer layer;

    public DataWriter_V1(final EmissionsLayer layer) {
      this.layer = layer;
    }

    @Override
    public long getVersion() {
      return 1;
    }

    @Override
    public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
      LinkEmissionData coldData = layer.getColdEmissionData();
      LinkEmissionData warmData = layer.getWarmEmissionData();
      // The total number of links across both sections is the progress maximum, and it is stored
      // in the header so a reader can report progress the same way.
      int sum = coldData.data.size() + warmData.data.size();

      stream.writeUTF("EM_HEAD");
      stream.writeInt(sum);

      stream.writeUTF("EM_COLD");
      writeEmissionsData(stream, coldData, progress, 0, sum);

      stream.writeUTF("EM_WARM");
      // The warm section's progress count continues from the cold one; with 3 cold and 5 warm
      // links, cold reports 1 to 3 of 8 and warm reports 4 to 8 of 8.
      writeEmissionsData(stream, warmData, progress, coldData.data.size(), sum);

      stream.writeUTF("EM_END");
    }

    /**
     * Writes one section: the entry count, then per link its id as text, its positions, its
     * distances and its pollutant arrays, reporting progress after each link.
     */
    private void writeEmissionsData(DataOutputStream stream, LinkEmissionData data,
        ProgressObserver progress, int baseCount, int max) throws IOException {
      int cnt = baseCount;
      stream.writeInt(data.data.size());
      for (Map.Entry<Id, SparseEmissionsDataArray> e : data.data.entrySet()) {
        Id linkId = e.getKey();
        SparseEmissionsDataArray emissions = e.getValue();
        stream.writeUTF(linkId.toString());
        // Only positions is written with the flag true; readers take every following double
        // array's length from positions, so distance and each pollutant array must have exactly
        // that length or the stream goes out of step.
        StreamUtils.writeIntArray(stream, emissions.positions, true);
        StreamUtils.writeDoubleArray(stream, emissions.distance, false);
        // Only these nine pollutants are stored in this format, in this fixed order; values of any
        // other pollutant are dropped.
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.CO.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.CO2_TOTAL.ordinal()],
            false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.FC.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.HC.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.NMHC.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.NOX.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.NO2.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.PM.ordinal()], false);
        StreamUtils.writeDoubleArray(stream, emissions.values[Pollutant.SO2.ordinal()], false);
        cnt++;
        progress.statusUpdate(cnt, max);
      }
    }

    @Override
    public Map<String, Dataset> getDataDependencies() {
      return null;
    }
  }

  /**
   * Writes format 2, which differs from format 1 only in how pollutants are stored: a count, then
   * each pollutant's name followed by its array.
   */
  static class DataWriter_V2 implements LayerDataWriter {
    private final EmissionsLayer layer;

    public DataWriter_V2(final EmissionsLayer layer) {
      this.layer = layer;
    }

    @Override
    public long getVersion() {
      return 2;
    }

    @Override
    public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
      LinkEmissionData coldData = layer.getColdEmissionData();
      LinkEmissionData warmData = layer.getWarmEmissionData();
      int sum = coldData.data.size() + warmData.data.size();

      stream.writeUTF("EM_HEAD");
      stream.writeInt(sum);

      stream.writeUTF("EM_COLD");
      writeEmissionsData(stream, coldData, progress, 0, sum);

      stream.writeUTF("EM_WARM");
      writeEmissionsData(stream, warmData, progress, coldData.data.size(), sum);

      stream.writeUTF("EM_END");
    }

    private void writeEmissionsData(DataOutputStream stream, LinkEmissionData data,
        ProgressObserver progress, int baseCount, int max) throws IOException {
      int cnt = baseCount;
      stream.writeInt(data.data.size());
      for (Map.Entry<Id, SparseEmissionsDataArray> e : data.data.entrySet()) {
        Id linkId = e.getKey();
        SparseEmissionsDataArray emissions = e.getValue();
        stream.writeUTF(linkId.toString());
        StreamUtils.writeIntArray(stream, emissions.positions, true);
        StreamUtils.writeDoubleArray(stream, emissions.distance, false);
        // Every pollutant of the enum is written, and its name goes before its values so a reader
        // whose enum differs can still match or skip each array.
        stream.writeInt(Pollutant.values().length);
        for (Pollutant p : Pollutant.values()) {
          stream.writeUTF(p.name());
          StreamUtils.writeDoubleArray(stream, emissions.values[p.ordinal()], false);
        }
        cnt++;
        progress.statusUpdate(cnt, max);
      }
    }

    @Override
    public Map<String, Dataset> getDataDependencies() {
      return null;
    }
  }

  /**
   * Reads format 1 into the layer's existing cold and warm containers, adding entries to them
   * rather than clearing them first.
   */
  static class DataReader_V1 implements LayerDataReader {
    private final EmissionsLayer layer;

    public DataReader_V1(final EmissionsLayer layer) {
      this.layer = layer;
    }

    @Override
    public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
      LinkEmissionData coldData = layer.getColdEmissionData();
      LinkEmissionData warmData = layer.getWarmEmissionData();
      String part = stream.readUTF();
      int sum = 0;
      // The tags must come in the order written; any other text ends loading with a
      // RuntimeException, leaving whatever sections were read before it in the containers.
      if ("EM_HEAD".equals(part)) {
        sum = stream.readInt();
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
      part = stream.readUTF();
      if ("EM_COLD".equals(part)) {
        readEmissionsData(stream, coldData, progress, 0, sum);
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
      part = stream.readUTF();
      if ("EM_WARM".equals(part)) {
        // The warm base count is the cold map's size after loading, which equals the written cold
        // count only if the map started empty and the ids were distinct.
        readEmissionsData(stream, warmData, progress, coldData.data.size(), sum);
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
      part = stream.readUTF();
      if ("EM_END".equals(part)) {
        // The current network layer is set again only after both sections are loaded, so whatever
        // the setter does with the data sees the complete cold and warm sets.
        layer.setNetworkLayer(layer.getNetworkLayer());
        return;
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
    }

    private void readEmissionsData(DataInputStream stream, LinkEmissionData data,
        ProgressObserver progress, int baseCount, int max) throws IOException {
      int cnt = baseCount;
      int nOfEntries = stream.readInt();
      for (int i=0; i<nOfEntries; i++) {
        String linkId = stream.readUTF();
        SparseEmissionsDataArray emissions = new SparseEmissionsDataArray();
        emissions.positions = StreamUtils.readIntArray(stream);
        // The double arrays are stored without their length; it is that of positions.
        emissions.distance = StreamUtils.readDoubleArray(stream, emissions.positions.length);
        // Pollutant arrays are read in the same fixed order as the format 1 writer; changing
        // either order swaps pollutants silently.
        emissions.values[Pollutant.CO.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.CO2_TOTAL.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.FC.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.HC.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.NMHC.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.NOX.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.NO2.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.PM.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        emissions.values[Pollutant.SO2.ordinal()] = StreamUtils.readDoubleArray(stream,
            emissions.distance.length);
        // A link id that already has an entry, from an earlier load or a duplicate in the stream,
        // replaces that entry.
        data.data.put(IdCache.get(Id.create(linkId)), emissions);
        cnt++;
        progress.statusUpdate(cnt, max);
      }
    }

    @Override
    public void setDataDependencies(Map<String, Dataset> dependencies) {

    }
  }

  /**
   * Reads format 2; apart from how each link's pollutant arrays are read, it follows the same
   * steps as DataReader_V1.
   */
  static class DataReader_V2 implements LayerDataReader {
    private final EmissionsLayer layer;

    public DataReader_V2(final EmissionsLayer layer) {
      this.layer = layer;
    }

    @Override
    public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
      LinkEmissionData coldData = layer.getColdEmissionData();
      LinkEmissionData warmData = layer.getWarmEmissionData();
      String part = stream.readUTF();
      int sum = 0;
      if ("EM_HEAD".equals(part)) {
        sum = stream.readInt();
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
      part = stream.readUTF();
      if ("EM_COLD".equals(part)) {
        readEmissionsData(stream, coldData, progress, 0, sum);
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
      part = stream.readUTF();
      if ("EM_WARM".equals(part)) {
        readEmissionsData(stream, warmData, progress, coldData.data.size(), sum);
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
      part = stream.readUTF();
      if ("EM_END".equals(part)) {
        layer.setNetworkLayer(layer.getNetworkLayer());
        return;
      } else {
        throw new RuntimeException("Unexpected data part.");
      }
    }

    /**
     * Reads one section written by DataWriter_V2; pollutants are matched by name, so their order
     * and count in the stream may differ from the enum.
     */
    private void readEmissionsData(DataInputStream stream, LinkEmissionData data,
        ProgressObserver progress, int baseCount, int max) throws IOException {
      int cnt = baseCount;
      int nOfEntries = stream.readInt();
      for (int i=0; i<nOfEntries; i++) {
        String linkId = stream.readUTF();
        SparseEmissionsDataArray emissions = new SparseEmissionsDataArray();
        emissions.positions = StreamUtils.readIntArray(stream);
        emissions.distance = StreamUtils.readDoubleArray(stream, emissions.positions.length);
        int pollutantCount = stream.readInt();
        for (int p=0; p<pollutantCount; p++) {
          String pollutantName = stream.readUTF();
          // The array is read before the name is looked up so that the stream stays aligned even
          // when the name is unknown.
          double[] values = StreamUtils.readDoubleArray(stream, emissions.distance.length);
          try {
            Pollutant pollutant = Pollutant.valueOf(pollutantName);
            emissions.values[pollutant.ordinal()] = values;
          } catch (IllegalArgumentException e) {
            LOG.warn("Cannot find pollutant with name " + pollutantName);
          }
        }

        // Pollutants in the enum but absent from the stream keep the value the new
        // SparseEmissionsDataArray starts with.
        data.data.put(IdCache.get(Id.create(linkId)), emissions);
        cnt++;
        progress.statusUpdate(cnt, max);
      }
    }

    @Override
    public void setDataDependencies(Map<String, Dataset> dependencies) {

    }
  }
}

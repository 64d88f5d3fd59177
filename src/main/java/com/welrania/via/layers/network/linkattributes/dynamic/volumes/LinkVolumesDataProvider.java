/*
 * Builds a JTable listing each link in a LinkVolumesData that the network layer knows: its id, its
 * capacity and its volume in each MINUTES_30 bin over one day. Only the table is offered; the
 * settings panel and the chart are null.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.volumes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.gui.ViaChartProvider;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;

import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.jfree.chart.JFreeChart;

public class LinkVolumesDataProvider implements ViaChartProvider {

    private final JTable table;

    public LinkVolumesDataProvider(LinkVolumesData data, NetworkLayer network) {
        TimeBinSize binSize = TimeBinSize.MINUTES_30;
        // One column per bin over 86400 seconds, plus the link and capacity columns.
        int nOfBins = 3600 * 24 / binSize.binSize;
        if (binSize == TimeBinSize.ALL)
            nOfBins = 1;
        table = new JTable(data.volumes.size(), 2+nOfBins);
        CopyPasteEnabler.enable(table, true, false);
        TableColumnModel model = table.getTableHeader().getColumnModel();
        model.getColumn(0).setHeaderValue("Link");
        model.getColumn(0).setMinWidth(100);
        model.getColumn(1).setHeaderValue("Capacity");
        model.getColumn(1).setMinWidth(100);
        double time = 0.0;
        for (int i = 2; i < 2+nOfBins; i++) {
            // Each bin column is headed by its start time in HH:MM, starting at 0 and stepping by
            // the bin size.
            model.getColumn(i).setHeaderValue(Time.writeTime(time, Time.TimeFormat.HH_MM));
            model.getColumn(i).setMinWidth(100);
            time += binSize.binSize;
        }
        int cnt = 0;
        for (Map.Entry<Id, SparseDoubleArray> e : data.volumes.entrySet()) {
            Id linkId = e.getKey();
            table.setValueAt(linkId, cnt, 0);
            // The row counter advances only for links the layer knows, so an unknown link's id is
            // written to a row that the next known link overwrites.
            Link link = network.getLink(linkId);
            if (link != null) {
                table.setValueAt(link.getCapacity(), cnt, 1);
                time = 0.0;
                for (int i = 2; i < 2+nOfBins; i++) {
                    // Each cell holds the bin's volume scaled by that bin's hour multiplier, as
                    // computed by getVolume.
                    table.setValueAt(data.getVolume(linkId, binSize, time), cnt, i);
                    time += binSize.binSize;
                }
                cnt++;
            }
        }
    }

    @Override
    public JTable getDataTable() {
        return this.table;
    }
    @Override
    public JPanel getSettingsPanel() {
        return null;
    }
    @Override
    public JFreeChart getChart() {
        return null;
    }
}

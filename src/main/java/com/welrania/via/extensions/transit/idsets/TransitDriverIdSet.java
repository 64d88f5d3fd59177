/*
 * Builds an id set of transit drivers by streaming an events file on a background thread started
 * from the constructor. While it runs, the settings panel shows a busy label, a running event
 * count and the read position as a percentage. A collector gathers the driver ids, and a
 * first-event handler attaches a position observer to the reporter that the reader then updates.
 * After streaming, the ids are copied into the set and the loaded flag is raised; until then
 * containsId answers false and getAllIds returns an empty list. The panel is then rebuilt on the
 * Swing event thread to show the entry count.
 */
package com.welrania.via.extensions.transit.idsets;

import com.welrania.mistam.events.EventsDistributor;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionObserver;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idSets.IdSet;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXBusyLabel;

public class TransitDriverIdSet implements IdSet {

	private static final Logger log = LogManager.getLogger(TransitDriverIdSet.class);

	private final Set<Id> idSet = new HashSet<Id>(1000);
	/**
	 * Volatile so a reader on another thread sees the loader's write, which happens only after
	 * idSet has been filled.
	 */
	private volatile boolean loaded = false;
	private String name = "Transit Driver Ids";
	private JPanel settingsPanel = new JPanel();

	public TransitDriverIdSet(ViaModel model, final String filename) {
		final JXBusyLabel busyLbl = new JXBusyLabel(new Dimension(16, 16));
		busyLbl.setBusy(true);
		settingsPanel.add(busyLbl);
		final JLabel statusLbl = new JLabel();
		settingsPanel.add(statusLbl);
		final JLabel progressLbl = new JLabel();
		settingsPanel.add(progressLbl);

		new Thread(new Runnable() {
			public void run() {

				TransitDriverIdCollector c = new TransitDriverIdCollector();

				EventsDistributor distr = new EventsDistributorImpl();
				distr.addEventHandler(c);
				distr.addEventHandler(new FirstEventHandler() {

					public void reset() {
						// nothing to do.
					}

					public void handleEvent(FirstEvent event) {
						event.getFilePositionReporter().addObserver(
								new FilePositionObserver() {

									public void filePosition(long position,
											long fileLength, boolean isOpen) {
										// Shows the position with one decimal place: position 1234
										// of 10000 gives 123.4, which rounds to 123 and is divided
										// by 10.0 to show (12.3%).
										if (isOpen) {
											progressLbl.setText("("
													+ (int) Math.round(position
															/ (double) fileLength * 1000)
													/ 10.0 + "%)");
										} else {
											progressLbl.setText("");
										}
									}
								});
					}
				});

				try {
					log.info("loading transit driver ids from events.");
					MatsimEventsReader er = new MatsimEventsReader();
					er.setProgressObserver(new ProgressObserver() {
						@Override
						public void statusUpdate(double current, double max) {
							// Shows the count in millions, so 2500000 appears as 2.5m.
							statusLbl.setText(current / 1000000 + "m");
						}						
					});
					FilePositionReporter reporter = new FilePositionReporter(500);
					// The FirstEvent is sent before streaming starts, so the handler above
					// attaches its observer to the same reporter that streamEventsFromFile
					// advances.
					distr.handleEvent(new FirstEvent(null, reporter));
					er.streamEventsFromFile(filename, distr, reporter);
					idSet.addAll(c.ids);
					log.info("done loading transit driver ids from events. # ids: "
							+ c.ids.size());
					// Raised only after addAll, so no caller sees a partly filled set through
					// containsId or getAllIds.
					loaded = true;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							settingsPanel.remove(statusLbl);
							settingsPanel.remove(progressLbl);
							settingsPanel.remove(busyLbl);
							busyLbl.setBusy(false);
							settingsPanel.add(new JLabel(idSet.size()
									+ " entries."));
							settingsPanel.revalidate();
						}
					});
				} catch (UncheckedIOException e) {
					// On this failure, loaded stays false and the busy panel is never replaced, so
					// the set stays empty to callers.
					log.error("Problem loading transit driver ids.", e);
				}
			}
		}).start();

	}

	public boolean containsId(Id id) {
		if (loaded) {
			return idSet.contains(id);
		} else {
			return false;
		}
	}

	public int size() {
		return idSet.size();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return null;
	}

	public Collection<Id> getAllIds() {
		if (loaded) {
			return Collections.unmodifiableCollection(idSet);
		} else {
			return Collections.emptyList();
		}
	}

	public JPanel getSettingPanel() {
		return settingsPanel;
	}
}

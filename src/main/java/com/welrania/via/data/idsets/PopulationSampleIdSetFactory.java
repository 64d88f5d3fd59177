/*
 * Builds a person Id set by reading a population XML file and keeping each person with a chosen
 * probability. createIdSet shows SamplerDialog, where the user enters a percentage and picks a
 * file. OK starts PersonIdSampler on its own thread; it drives PersonIdLoader, which passes each
 * person element's id to a handler that draws a random number and collects the hits. A second
 * thread waits for the loader and hides the dialog once the run completes, after which createIdSet
 * wraps the sampled ids, the file name and the full path in a FileBasedIdSet. Cancel during a run
 * interrupts the loader thread and drops the sampler, so nothing is returned unless OK is pressed
 * again.
 */
package com.welrania.via.data.idsets;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXBusyLabel;
import org.xml.sax.Attributes;

/**
 * Creates a person Id set by sampling a population file.
 */
public class PopulationSampleIdSetFactory implements IdSetFactory {
	
	@Override
	public IdSet createIdSet() {
		
		SamplerDialog d = new SamplerDialog(null);
		
		d.setVisible(true);
		
		// sampler is null if OK was never pressed or the last run was cancelled, and successfull
		// is set only at the end of a run that parsed the whole file; any other close yields null.
		if (d.sampler != null && d.sampler.successfull) {
			return new FileBasedIdSet(d.sampler.ids, d.filename, d.fullpath);
		}
		
		return null;
	}
	
	@Override
	public String getName() {
		return "Sample from Population File";
	}
	
	private static class SamplerDialog extends EscapeDialog {
		private static final long serialVersionUID = 1L;
		private boolean isLoading = false;
		private PersonIdSampler sampler = null;
		private Thread loaderThread = null;
		private String filename = null;
		private String fullpath = null;
		
		public SamplerDialog(Frame frame) {
			super(frame, "Build Sample of Population", true);
			super.setLayout(new BorderLayout());
			// The window's close control does nothing here, so the dialog is hidden by the Cancel
			// button (and whatever EscapeDialog binds to it) or by the watcher thread after a
			// successful load.
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			
			// main view components
			JLabel sampleSizeLabel = new JLabel("Sample size");
			final JTextField sampleSizeText = new JTextField(4);
			sampleSizeText.setMinimumSize(sampleSizeText.getSize());
			JLabel percentLabel = new JLabel("%");
			
			JPanel samplePanel = new JPanel();
			samplePanel.setLayout(new BoxLayout(samplePanel, BoxLayout.LINE_AXIS));
			samplePanel.add(sampleSizeLabel);
			samplePanel.add(sampleSizeText);
			samplePanel.add(percentLabel);
			
			JLabel fileLabel = new JLabel("File: ");
			final JButton fileButton = new JButton("Choose...");
			final JLabel filenameLabel = new JLabel("-");
			
			JPanel filePanel = new JPanel();
			filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.LINE_AXIS));
			filePanel.add(fileLabel);
			filePanel.add(fileButton);
			filePanel.add(filenameLabel);
			
			// progress components
			final JXBusyLabel busyIndicator = new JXBusyLabel(new Dimension(16, 16));
			final JLabel progressLabel = new JLabel("");
			
			JPanel progressPanel = new JPanel();
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.LINE_AXIS));
			progressPanel.add(busyIndicator);
			progressPanel.add(progressLabel);
			
			// buttons
			final JButton cancelButton = new JButton("Cancel");
			final JButton okButton = new JButton("OK");
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
			
			JPanel mainPanel = new JPanel();
			mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
			mainPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.weightx = 1;
			c.anchor = GridBagConstraints.LINE_START;
			mainPanel.add(samplePanel, c);
			// One constraints object is reused, so weightx and LINE_START carry over and only the
			// row changes, until the button row switches to LINE_END.
			c.gridy = 1;
			mainPanel.add(filePanel, c);
			c.gridy = 2;
			mainPanel.add(progressPanel, c);
			c.gridy = 3;
			c.anchor = GridBagConstraints.LINE_END;
			mainPanel.add(buttonPanel, c);
			super.getContentPane().add(mainPanel, BorderLayout.CENTER);
			super.pack();
			super.setSize(super.getWidth() * 2, super.getHeight());
			
			// Connect buttons and enter keys to dialog
			getRootPane().setDefaultButton(okButton);
			setCancelButton(cancelButton);
			
			// button listeners
			fileButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FileDialog fd = new FileDialog((JFrame)null, "Select a MATSim population file", FileDialog.LOAD);
					fd.setLocation(50, 50);
					fd.setVisible(true);
					// getFile is null when the chooser is closed without a file, which leaves the
					// previous choice in place.
					if (fd.getFile() != null) {
						String filename = fd.getDirectory() + fd.getFile();
						filenameLabel.setText(fd.getFile());
						fullpath = filename;
						// The local variable filename shadows the field, so the field is reached
						// through SamplerDialog.this; it keeps only the bare name, while fullpath
						// holds directory plus name.
						SamplerDialog.this.filename = fd.getFile();
					}
				}
			});
			
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// While loading, Cancel interrupts the loader thread; the handler notices at
					// the next person and throws, so run ends before setting successfull and the
					// watcher leaves the dialog open, with the inputs enabled again here.
					if (isLoading) {
						loaderThread.interrupt();
						sampler = null;
						isLoading = false;
						sampleSizeText.setEnabled(true);
						fileButton.setEnabled(true);
						okButton.setEnabled(true);
						busyIndicator.setBusy(false);
					} else {
						SamplerDialog.this.setVisible(false);
					}
				}
			});
			
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The text is a percentage, so 10 becomes a sampling rate of 0.1; non-numeric
					// text throws NumberFormatException before any state changes or thread starts.
					final double rate = Double.parseDouble(sampleSizeText.getText()) / 100.0;
					isLoading = true;
					sampleSizeText.setEnabled(false);
					fileButton.setEnabled(false);
					okButton.setEnabled(false);
					busyIndicator.setBusy(true);
					sampler = new PersonIdSampler(fullpath, rate, progressLabel);
					loaderThread = new Thread(sampler);
					loaderThread.start();
					
					// Local copies are needed because Cancel can null the fields and a later OK
					// can replace them; the watcher must join and test the run it started.
					final PersonIdSampler saveSampler = sampler;
					final Thread saveThread = loaderThread;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								saveThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (saveSampler.successfull) {
								SamplerDialog.this.setVisible(false);
							}
						}
					}).start();
				}
			});
		}
	}
	
	private static class PersonIdSampler implements Runnable {
		/**
		 * Fixed seed, so the same file and rate give the same sample on every run.
		 */
		private final Random r = new Random(2011);
		private final Set<Id> ids = new HashSet<Id>();
		private final String filename;
		private final double sampleSize;
		/**
		 * loaded counts accepted draws and total counts person elements seen; a repeated id counts
		 * twice in both but is stored once in ids.
		 */
		private int loaded = 0, total = 0;
		private final JLabel progressLabel;
		private boolean successfull = false;
		
		public PersonIdSampler(final String filename, final double sampleSize, final JLabel progressLabel) {
			this.filename = filename;
			this.sampleSize = sampleSize;
			this.progressLabel = progressLabel;
		}
		
		@Override
		public void run() {
			PersonIdHandler handler = new PersonIdHandler() {
				@Override
				public void handlePersonId(Id id) {
					if (Thread.interrupted()) {
						throw new RuntimeException(new InterruptedException());
					}
					total++;
					// nextDouble is in [0, 1), so with rate 0.1 each person is kept with
					// probability 0.1 (about 50 of 500); a rate of 1 or more keeps everyone, 0 or
					// less keeps no one.
					if (r.nextDouble() < sampleSize) {
						ids.add(id);
						loaded++;
					}
					// The label changes only at multiples of 100, e.g. " 9 / 100" after the first
					// hundred with 9 kept, so counts after the last full hundred are not shown.
					if (total % 100 == 0) {
						progressLabel.setText(" " + loaded + " / " + total);
					}
				}
			};
			PersonIdLoader loader = new PersonIdLoader(handler);
			loader.parse(filename);
			// Reached only when parse returns normally; the exception thrown on interrupt skips
			// it.
			this.successfull = true;
		}
		
	}
	
	/**
	 * Handler for person ids.
	 */
	private static interface PersonIdHandler {
		
		/**
		 * Handle the id.
		 */
		public void handlePersonId(Id id);
	}
	
	/**
	 * Loads person Ids from a population XML file and passes each of them to a handler.
	 */
	private static class PersonIdLoader extends FastAbstractXmlParser {
		private final static String PERSON = "person";
		private final PersonIdHandler handler;
		
		public PersonIdLoader(final PersonIdHandler handler) {
			this.handler = handler;
		}
		
		/**
		 * Ids come from an attribute of the person start tag, so end tags need no handling.
		 */
		@Override
		public void endTag(String name, String content, Stack<String> context) {
		}
		
		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			// Each start tag named person yields one id, taken from its id attribute and looked up
			// through IdCache.
			if (PERSON.equals(name)) {
				Id pid = IdCache.get(atts.getValue("id"));
				handler.handlePersonId(pid);
			}
		}
		
	}
	
}

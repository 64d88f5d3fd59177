/*
 * Saves and loads a model as a ZIP archive whose entries sit under a via directory. The archive
 * holds a plain UTF-8 XML table of contents listing every stored item, a compressed XML
 * configuration, and compressed data files for datasets, id sets, layers and, when they write one,
 * tools and overlays. saveModel and loadModel each start a worker (Saver or Opener) plus a watcher
 * thread that keeps an OS activity open and closes the progress monitor once the worker ends.
 * Saving fills the shared entries list and Configuration while writing data files, and writes the
 * table of contents and configuration last. Loading reads the table of contents first to learn the
 * stream compression, then reads the configuration, then restores items one type at a time. Each
 * worker unmounts the TrueZIP file system at the end so the archive is flushed and released.
 */
package com.welrania.via.io;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.Tuple;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.xml.AbstractXmlParser;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;
import com.welrania.via.ViaModel;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idsets.FileBasedIdSet;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.io.config.Configuration;
import com.welrania.via.io.config.ConfigurationReader;
import com.welrania.via.io.config.ConfigurationWriter;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.tools.ViaTool;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One instance is bound to one archive path. The add methods fill entries and config, and the
 * Opener fills config; no method in this class clears either of them.
 */
public class ViaFileImpl implements ViaFile {
	static final Logger log = LogManager.getLogger(ViaFileImpl.class);

	/**
	 * Entry paths are appended straight to the archive path, e.g. "/home/u/m.via" +
	 * "/via/toc.xml". The archive detector set up in the static block makes TrueZIP treat that as
	 * an entry inside m.via.
	 */
	private static final String ROOT_DIR = "/via";
	private static final String TOC_NAME = ROOT_DIR + "/toc.xml";
	private static final String CONFIG_NAME = ROOT_DIR + "/config.xml";

	/**
	 * Items in the order they were written; TOCWriter lists them in this same order, and the
	 * Opener walks them in that order within each type.
	 */
	private final List<ViaFileEntry> entries = new LinkedList<>();
	/**
	 * Top-level groups are settings, tools, overlays, querySettings, presets and idSets, plus one
	 * group per layer named by its index ("1", "2", ...). Named and numbered groups therefore
	 * never share a name.
	 */
	private final Configuration config = new Configuration();
	private final File file;
	/**
	 * True only during a save over an existing file, when data goes to a sibling temp archive
	 * first.
	 */
	private boolean useTempFile;
	/**
	 * The archive path that is actually read or written: the real file path unless saveModel has
	 * switched it to the temp name.
	 */
	private String tmpFilename;
	private final Frame mainWindow;

	public static enum StreamCompression {
		NONE, LZ4, ZSTD4
	}

	private ProgressObserver minorObserver = null;
	/**
	 * Used for every data file and for the configuration when saving; loadModel and extractDump
	 * replace it with the type named in the table of contents, so reading always decodes with the
	 * writer's setting.
	 */
	private StreamCompression streamCompression = StreamCompression.ZSTD4;

	static {
		// Entries are stored without ZIP deflation, because getOutputStream already compresses
		// every stream except the table of contents.
		final JarDriver jarDriver = new JarDriver(
				IOPoolLocator.SINGLETON) {
			@Override
			@SuppressWarnings("override")
			public int getMethod() {
				return ZipEntry.STORED;
			}

			@Override
			@SuppressWarnings("override")
			public int getLevel() {
				return 4;
			}
		};
		// Any path segment ending in .via or .pvis is then handled by TrueZIP as an archive with
		// this driver, which lets TFile streams address the entries inside it.
		TConfig.get().setArchiveDetector(
				new TArchiveDetector("via|pvis", jarDriver));
	}

	public ViaFileImpl(String filename, Frame mainWindow) {
		this(new File(filename), mainWindow);
	}

	public ViaFileImpl(File file, Frame mainWindow) {
		this.file = file;
		useTempFile = false;
		// With no temp file, reads and writes go straight to the real file.
		tmpFilename = file.getAbsolutePath();
		this.mainWindow = mainWindow;
	}

	public ViaFileImpl(File file, Frame mainWindow,
			StreamCompression compression) {
		this.file = file;
		useTempFile = false;
		tmpFilename = file.getAbsolutePath();
		this.mainWindow = mainWindow;
		streamCompression = compression;
	}

	public Thread saveModel(final ViaModel model) {
		// An existing file is never written in place; the new archive is built beside it and
		// swapped in only after a successful save.
		useTempFile = file.exists();
		if (useTempFile) {
			String filename = file.getAbsolutePath();
			// The last four characters are dropped before the suffix is appended, e.g.
			// "/home/u/model.via" becomes "/home/u/model.tmp.via".
			tmpFilename = filename.substring(0, filename.length() - 4)
					+ ".tmp.via";
		}
		final String name = file.getName();
		// The maximum set here is only provisional; Saver resets it once it knows how many
		// datasets, id sets, layers and tools there are.
		final MyProgressMonitor monitor = new MyProgressMonitor(mainWindow,
				"Writing data to " + name, "", 0,
				model.getLayers().size() + 1);
		// Converts raw progress to a whole percentage and forwards it only when that percentage
		// changes, e.g. 250 of 1000 gives 25, and 251 of 1000 sends nothing.
		minorObserver = new ProgressObserver() {
			int lastValue = -1;

			@Override
			public void statusUpdate(double current, double max) {
				int newValue = (int) (current * 100.0 / max);
				if (newValue != lastValue) {
					monitor.setMinorProgress(newValue);
					lastValue = newValue;
				}
			}
		};
		
		 Thread saver = new Thread(new Saver(model, monitor));
		 // Any exception that escapes Saver.run ends up here, including the RuntimeExceptions
		 // thrown for write and unmount failures.
		 saver.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			 
			 @Override
			 public void uncaughtException(Thread t, Throwable e) {
				 log.error("Error while saving file " + tmpFilename, e);
				 e.printStackTrace();
				 JOptionPane.showMessageDialog(null,
						 "There was an error saving the file.\r\nThe file was not saved.\r\n" + e.getMessage(),
						 "Error while saving file",
						 JOptionPane.ERROR_MESSAGE);	

				 // let's delete the corrupt temp file
				 File tmpFile = new File(tmpFilename);
				 // When no earlier file existed, tmpFilename is the target path itself, so this
				 // removes the partly written target.
				 tmpFile.delete();
			 }

	 });
		saver.start();
		
		// The watcher keeps an OS "file-save" activity open for as long as the saver runs, and
		// returning it lets the caller wait for the whole save, monitor close included.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Object actReference = null;
				OSHelper osHelper = model.registry().find(
						OSHelper.class);
				try {
					actReference = osHelper.startActivity("file-save");
					saver.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs whether the save succeeded, failed or was interrupted, so the dialog
					// and the activity are always released.
					monitor.close();
					osHelper.stopActivity(actReference);
				}
			}

		});
		t.start();
		return t;
	}

	/**
	 * Writes everything into the archive at tmpFilename. Data files and config groups come first,
	 * then the table of contents and configuration, then the unmount, and last the temp archive
	 * replaces the real file.
	 */
	private class Saver implements Runnable {

		private final ViaModel model;
		private final MyProgressMonitor monitor;

		Saver(ViaModel model, MyProgressMonitor monitor) {
			this.model = model;
			this.monitor = monitor;
		}

		@Override
		public void run() {
			boolean success = false;
			try {
				// A temp archive left over from an earlier failed save would otherwise be opened
				// and added to by TrueZIP instead of being started fresh.
				if (useTempFile) {
					File tmpFile = new File(tmpFilename);
					if (tmpFile.exists()) {
						log.info("temp file already exists, try deleting it.");
						log.info("delete temp file:  " + tmpFile.delete());
					}
				}
				List<LayerInfo> layerInfos = new ArrayList<ViaFileImpl.LayerInfo>(
						model.getLayers().size());
				Group gCfg;
				gCfg = config.addGroup("settings");
				// NaN means no custom bound is set, so the parameter is left out; the Opener
				// restores NaN when the parameter is missing.
				if (!Float.isNaN(model.timeModel().getCustomMinTime()))
					gCfg.addParam("customMinTime",
							Float.toString(model.timeModel()
									.getCustomMinTime()));
				if (!Float.isNaN(model.timeModel().getCustomMaxTime()))
					gCfg.addParam("customMaxTime",
							Float.toString(model.timeModel()
									.getCustomMaxTime()));
				Set<Dataset> datasetsToStore = model.getDataManager()
						.getAllDataSets();
				// Writers and their dataset dependencies are collected for every layer before any
				// data is written.
				for (Layer layer : model.getLayers()) {
					LayerDataWriter writer = layer.getDataWriter();
					Map<String, Dataset> dependencies = null;
					if (writer != null)
						dependencies = writer.getDataDependencies();
					layerInfos.add(new LayerInfo(layer, writer, dependencies));
				}

				Collection<? extends IdSet> idSets = model.registry().findAll(
						IdSet.class);
				Collection<? extends ViaTool> tools = model.registry().findAll(
						ViaTool.class);

				// One step per dataset, id set, layer and tool, plus one. The count includes
				// events datasets, which are skipped below, and overlays are not counted.
				monitor.setMaximum(1 + datasetsToStore.size() + idSets.size()
						+ layerInfos.size() + tools.size());
				int cnt = 0;
				Map<Dataset, Integer> datasetIndex = new HashMap<Dataset, Integer>();
				int datasetCnt = 0;
				// Dataset indices start at 1 in iteration order and skip events datasets, e.g.
				// [events, B, C] gives B index 1 (/via/data/1.bin) and C index 2.
				for (Dataset d : datasetsToStore) {
					if (d instanceof EventsDataset)
						// don't store events datasets
						continue;
					cnt++;
					monitor.setMinorProgress((Double) null);
					monitor.setNote(d.getName());
					monitor.setProgress(cnt);
					datasetCnt++;
					// addLayer later looks up dependencies in this map, so datasets have to be
					// written before layers.
					datasetIndex.put(d, datasetCnt);
					addDataSet(d, datasetCnt);
				}
				int idSetCnt = 0;
				for (IdSet idSet : idSets) {
					cnt++;
					monitor.setMinorProgress((Double) null);
					monitor.setNote(idSet.getName());
					monitor.setProgress(cnt);
					idSetCnt++;
					addIdSet(idSet, idSetCnt);
				}
				int layerCnt = 0;
				// Layer indices also start at 1 and name both the data file and the top-level
				// config group of each layer.
				for (LayerInfo layerInfo : layerInfos) {
					cnt++;
					monitor.setMinorProgress((Double) null);
					monitor.setNote(layerInfo.layer.getName());
					monitor.setProgress(cnt);
					layerCnt++;
					addLayer(layerInfo, layerCnt, datasetIndex);
				}
				// Each tool gets a numbered subgroup here, whether or not it stores anything.
				Group cfg = config.addGroup("tools");
				int toolCnt = 0;
				monitor.setMinorProgress((Double) null);
				monitor.setNote("Tool Settings");
				for (ViaTool tool : tools) {
					cnt++;
					monitor.setProgress(cnt);
					toolCnt++;
					addTool(tool, toolCnt, cfg);
				}
				Group overlaysCfg = config.addGroup("overlays");
				int overlayCnt = 0;
				monitor.setMinorProgress((Double) null);
				monitor.setNote("Overlay Settings");
				// Overlays only advance the note, not the progress count.
				for (Overlay overlay : model.getOverlays()) {
					overlayCnt++;
					addOverlay(overlay, overlayCnt, overlaysCfg);
				}
				Group querySettingsCfg = config.addGroup("querySettings");
				model.queryResults().saveConfiguration(querySettingsCfg);

				Group presetsCfg = config.addGroup("presets");
				model.presets().save(presetsCfg);

				// Both are written after every item so that the entries list and the config groups
				// are complete.
				try {
					writeToc();
					writeConfiguration();
					success = true;
				} catch (IOException e) {
					log.error(e);
					throw new RuntimeException(e);
				}

			} finally {
				try {
					// Unmounting commits the archive to disk. It sits in finally so the archive is
					// also released after a failed write, and its own failure propagates to the
					// uncaught-exception handler.
					TVFS.umount(new TFile(tmpFilename));
				} catch (FsSyncException e) {
					log.error("Error when closing file.", e);
					throw new RuntimeException("Error when closing the file", e);
				}
				monitor.close();
			}
			// The old file is deleted before the move because Files.move without options fails
			// when the target exists. If the move fails anyway, the saved model stays under the
			// temp name and the dialog reports that path.
			if (success && useTempFile) {
				File tmpFile = new File(tmpFilename);
				if (!file.delete()) {
					log.error("Could not delete old file "
							+ file.getAbsolutePath());
				}
				try {
					Files.move(tmpFile.toPath(), file.toPath());
				} catch (IOException e) {
					log.error("Could not rename tmp file to real file: ", e);
					JOptionPane.showMessageDialog(null,
							"The existing file could not be replaced.\r\nThe model was saved as " + tmpFilename,
							"Error while saving file",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * A layer captured together with its writer and that writer's dependencies, both null when the
	 * layer has no writer.
	 */
	private static class LayerInfo {
		public final Layer layer;
		public final LayerDataWriter writer;
		public final Map<String, Dataset> dependencies;

		LayerInfo(Layer layer, LayerDataWriter writer,
				Map<String, Dataset> dependencies) {
			this.layer = layer;
			this.writer = writer;
			this.dependencies = dependencies;
		}
	}

	/**
	 * The table of contents is read on the calling thread, so a missing or unparsable one is
	 * thrown from here; everything after it runs on the Opener thread.
	 */
	public Thread loadModel(final ViaModel model) throws IOException {

		List<ViaFileEntry> loadEntries = new LinkedList<ViaFileEntry>();
		// Archives saved under the older layout use "pvis" in the internal path; only that part of
		// the name is replaced, not a "via" in the file path.
		String fullname = tmpFilename + TOC_NAME;
		if (!new TFile(fullname).exists())
			fullname = tmpFilename + TOC_NAME.replace("via", "pvis");

		IOException exception = null;
		// The first attempt hands the raw bytes to the parser. An UncheckedIOException from it
		// triggers a single retry that decodes the same bytes as ISO-8859-1, and a second failure
		// is thrown as an IOException.
		try (InputStream s = new BufferedInputStream(new TFileInputStream(
				fullname))) {
			TOCReader reader = new TOCReader(loadEntries);			
			reader.parse(s);
			
			if (reader.streamCompression != null)
				streamCompression = reader.streamCompression;
		} catch (UncheckedIOException e) {
			exception = new IOException(e);
		}
		if (exception != null) {
			// retry reading with ISO-8859-1

			exception = null;
			loadEntries.clear();
			try (InputStream s = new BufferedInputStream(new TFileInputStream(
					fullname))) {
				TOCReader reader = new TOCReader(loadEntries);
				reader.parse(new InputStreamReader(s, StandardCharsets.ISO_8859_1));
				
				if (reader.streamCompression != null)
					streamCompression = reader.streamCompression;
			} catch (UncheckedIOException e) {
				throw new IOException(e);
			}
		}

		// Text after the last "/", e.g. "/a/b/m.via" gives "m.via"; with no "/" the whole path is
		// kept.
		String name = tmpFilename
				.substring(tmpFilename.lastIndexOf("/") + 1);
		// One step for the configuration plus one for each dataset, id set, layer and tool entry;
		// overlays do not advance the count.
		final MyProgressMonitor monitor = new MyProgressMonitor(mainWindow,
				"Reading data from " + name, "", 0, loadEntries.size() + 2);
		
		Thread opener = new Thread(new Opener(model, loadEntries, monitor));
		opener.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

			 @Override
			 public void uncaughtException(Thread t, Throwable e) {
				 log.error("Error while loading file " + tmpFilename, e);
				 e.printStackTrace();
				 JOptionPane.showMessageDialog(null,
						 "There was an error loading the file.\r\n" + e.getMessage(),
						 "Error while loading file",
						 JOptionPane.ERROR_MESSAGE);			
			 }

	 });
		opener.start();
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Object actReference = null;
				OSHelper osHelper = model.registry().find(
						OSHelper.class);
				try {
					actReference = osHelper.startActivity("file-open");
					opener.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					monitor.close();
					osHelper.stopActivity(actReference);
				}
			}

		});
		t.start();
		return t;
	}

	/**
	 * Rebuilds the model from the parsed entries in a fixed order: configuration, datasets, id
	 * sets, layers, tools, overlays, query settings, layer configurations, time range and presets.
	 */
	private class Opener implements Runnable {

		private final ViaModel model;
		private final List<ViaFileEntry> loadEntries;
		private final MyProgressMonitor monitor;
		private ProgressObserver minorObserver;

		public Opener(ViaModel model, final List<ViaFileEntry> loadEntries,
				final MyProgressMonitor monitor) {
			this.model = model;
			this.loadEntries = loadEntries;
			this.monitor = monitor;

			// A separate observer instance with its own last-percentage state, tied to this load's
			// monitor.
			minorObserver = new ProgressObserver() {
				int lastValue = -1;

				@Override
				public void statusUpdate(double current, double max) {
					int newValue = (int) (current * 100.0 / max);
					if (newValue != lastValue) {
						monitor.setMinorProgress(newValue);
						lastValue = newValue;
					}
				}
			};
		}

		@Override
		public void run() {
			// Layer failures are recorded rather than thrown so the rest of the file still loads;
			// only the first one is shown to the user at the end.
			Exception firstException = null;
			try {
				int cnt = 0;
				// load configuration
				cnt++;
				monitor.setMinorProgress((Double) null);
				monitor.setNote("configuration");
				monitor.setProgress(cnt);
				String fullname = tmpFilename + CONFIG_NAME;
				if (!new TFile(fullname).exists())
					fullname = tmpFilename + CONFIG_NAME.replace("via", "pvis");

				// A configuration that cannot be read is only logged; the later steps then work
				// with whatever the Configuration holds.
				try (InputStream configStream = getInputStream(fullname, streamCompression)) {
					new ConfigurationReader(config).parse(configStream);
				} catch (IOException | ParserConfigurationException
						| SAXException e) {
					log.warn("Could not load configuration.", e);
				}

				// Model change events are held back while datasets and layers are added and are
				// released after the unmount below.
				model.deferChangeEvents(true);
				
				// Keyed by the TOC entry id, which equals the index addDataSet assigned, so layer
				// dependency ids resolve to the datasets loaded here.
				Map<Integer, Dataset> datasetIndexes = new HashMap<Integer, Dataset>();
				for (ViaFileEntry entry : loadEntries) {
					if ("dataset".equals(entry.type)) {
						// decode data item
						monitor.setMinorProgress((Double) null);
						monitor.setNote(entry.name);
						cnt++;
						monitor.setProgress(cnt);
						log.info("Loading data: " + entry.classname);
						boolean datasetCreated = false;

						// decode data
						for (DatasetCreator c : model.registry().findAll(
								DatasetCreator.class)) {
							Dataset ds = c.getDatasetForReader(entry.classname,
									entry.writerVersion);
							if (ds != null) {
								ds.setName(entry.name);
								datasetIndexes.put(entry.entryId, ds);
								datasetCreated = true;
								if (entry.datafile != null) {
									DataReader reader = ds.getDataReader(entry.writerVersion);
									if (reader != null) {
										try (DataInputStream stream = new DataInputStream(
												getInputStream(tmpFilename
														+ "/" + entry.datafile, streamCompression))) {
											reader.loadData(stream,
													minorObserver);
										} catch (IOException e) {
											log.warn("Could not load data.", e);
										}
									}
								}
								// Scenario datasets are indexed for layer dependencies but are not
								// registered as model data sources.
								if (!(ds instanceof ScenarioDataset)) {
									model.addDataSource(ds, false);
								}
							}
						}
						// Entries without a data file produce no error when no creator recognises
						// them.
						if (!datasetCreated && entry.datafile != null) {
							log.error("Data is not supported. "
									+ entry.classname + " / "
									+ entry.writerVersion);
						}
					}
				}

				// restore IdSets
				monitor.setMinorProgress((Double) null);
				monitor.setNote("IdSets");

				// Id sets are restored only when the configuration has an idSets group, because
				// their names and descriptions are stored there.
				Group idSetsCfg = (Group) config.get("idSets");
				if (idSetsCfg != null) {
					for (ViaFileEntry entry : loadEntries) {
						if ("idSet".equals(entry.type)) {

							cnt++;
							monitor.setProgress(cnt);

							Set<Id> ids = new HashSet<Id>();
							// Each line of the data file becomes one Id, matching the
							// one-id-per-line UTF-8 format written by addIdSet.
							try (BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(tmpFilename + "/" + entry.datafile, streamCompression), StandardCharsets.UTF_8));) {
			                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			                        ids.add(IdCache.get(line));
			                    }
			                } catch (IOException e) {
			                	log.warn("Could not read data from " + entry.datafile, e);
			                }
							// The subgroup is found by entry id, the same index addIdSet used as
							// the group name.
							Group g = (Group) idSetsCfg.get(Integer.toString(entry.entryId));
							String name = g.getParamValue("name");
							String description = g.getParamValue("desc");

							IdSet idSet = new FileBasedIdSet(ids, name, description);
							model.registry().register(idSet);
						}
					}
				}

				// restore layers
				List<Tuple<ViaFileEntry, Layer>> createdLayers = new ArrayList<Tuple<ViaFileEntry, Layer>>();
				for (ViaFileEntry entry : loadEntries) {
					if ("layer".equals(entry.type)) {
						monitor.setMinorProgress((Double) null);
						monitor.setNote(entry.name);
						cnt++;
						monitor.setProgress(cnt);
						// decode data item
						try {
							// A null result means no factory knew the type, and that layer is
							// simply left out.
							Layer layer = loadLayer(entry, datasetIndexes);
							if (layer != null)
								createdLayers
										.add(new Tuple<ViaFileEntry, Layer>(
												entry, layer));
						} catch (Exception e) {
							log.error("An error occurred when reading the file "
									+ tmpFilename
									+ " while reading entry "
									+ entry.name + " (" + entry.type + ")", e);
							if (firstException == null)
								firstException = e;
						}
					}
				}

				// set Tool values
				monitor.setMinorProgress((Double) null);
				monitor.setNote("Tools");

				// Tool subgroups are numbered by the tool index, so the entry id selects this
				// tool's saved settings.
				Group toolsCfg = (Group) config.get("tools");
				if (toolsCfg != null) {
					for (ViaFileEntry entry : loadEntries) {
						if ("tool".equals(entry.type)) {

							cnt++;
							monitor.setProgress(cnt);

							ViaTool tool = null;
							// Saved tools are matched to registered instances by canonical class
							// name; a tool that is no longer registered is skipped.
							for (ViaTool t : model.registry().findAll(
									ViaTool.class)) {
								if (t.getClass().getCanonicalName()
										.equals(entry.classname)) {
									tool = t;
									break;
								}
							}
							if (tool != null) {
								// The helper reads settings from the tool's group and binary data
								// from the tool's data file, and it is closed right after the tool
								// has read from it.
								LoadHelperImpl loadHelper = new LoadHelperImpl(
										(Group) toolsCfg.get(Integer
												.toString(entry.entryId)),
										tmpFilename + "/" + entry.datafile, streamCompression);
								tool.load(loadHelper);
								loadHelper.close();
							}
						}
					}
				}

				// set Overlays
				monitor.setMinorProgress((Double) null);
				monitor.setNote("Overlays");

				Group overlaysCfg = (Group) config.get("overlays");
				if (overlaysCfg != null) {
					for (ViaFileEntry entry : loadEntries) {
						if ("overlay".equals(entry.type)) {

							Overlay overlay = null;
							String clazz = entry.classname;

							// fix legacy overlay references
							if (entry.classname.equals("com.senozon.via.overlay.time.TimeOverlay"))
								clazz = "com.welrania.via.overlay.time.ClockOverlay";
							if (entry.classname.equals("com.senozon.via.overlay.time.ClockOverlay"))
								clazz = "com.welrania.via.overlay.time.ClockOverlay";
							for (Overlay o : model.getOverlays()) {
								if (o.getClass().getCanonicalName()
										.equals(clazz)) {
									overlay = o;
									break;
								}
							}
							if (overlay != null) {
								// The overlay's numbered group holds the active flag and a
								// settings subgroup, the layout written by addOverlay.
								Group cfg = (Group) overlaysCfg.get(Integer
										.toString(entry.entryId));
								String value = cfg.getParamValue("active");
								if (value != null) {
									overlay.setActive(Boolean
											.parseBoolean(value));
								}
								Group settings = (Group) cfg.get("settings");
								LoadHelperImpl loadHelper = new LoadHelperImpl(
										settings, tmpFilename + "/"
												+ entry.datafile, streamCompression);
								overlay.load(loadHelper);
								loadHelper.close();
							}
						}
					}
				}

				monitor.setMinorProgress((Double) null);
				monitor.setNote("Query Settings");
				Group querysettingsCfg = (Group) config.get("querySettings");
				if (querysettingsCfg != null) {
					model.queryResults().loadConfiguration(querysettingsCfg);
				}
				// Layer configurations are applied only after all layers, tools, overlays and
				// query settings are restored, and a failure here is recorded like a layer load
				// failure.
				for (Tuple<ViaFileEntry, Layer> t : createdLayers) {
					ViaFileEntry entry = t.getFirst();
					Layer layer = t.getSecond();
					Element e = config.get(Integer.toString(entry.entryId));
					if (e instanceof Group) {
						try {
							layer.loadConfiguration((Group) e);
						} catch (Exception ex) {
							log.error("Error while loading file " + tmpFilename,
									ex);
							if (firstException == null)
								firstException = ex;
						}
					}
				}

				// Missing bounds stay NaN, which the save side uses for an unset custom bound.
				Group globalCfg = (Group) config.get("settings");
				if (globalCfg != null) {
					float minTime = Float.NaN;
					float maxTime = Float.NaN;
					String val = globalCfg.getParamValue("customMinTime");
					if (val != null)
						minTime = Float.parseFloat(val);
					val = globalCfg.getParamValue("customMaxTime");
					if (val != null)
						maxTime = Float.parseFloat(val);
					model.timeModel().setCustomTimeRange(minTime, maxTime);
				}

				Group presetsCfg = (Group) config.get("presets");
				if (presetsCfg != null) {
					model.presets().load(presetsCfg);
				}
			} finally {
				try {
					// As in Saver, the unmount releases the archive even when loading failed; a
					// failure to unmount is rethrown to the uncaught-exception handler.
					TVFS.umount(new TFile(tmpFilename));
				} catch (FsSyncException e) {
					log.error("Error when closing file.", e);
					throw new RuntimeException("Error when closing the file", e);
				}
			}			
			// Reached only when the unmount succeeds; the collected first error is shown after
			// change events resume.
			model.deferChangeEvents(false);
			if (firstException != null) {
				JOptionPane.showMessageDialog(null,
						"There was an error loading the file.\r\n" + firstException.getMessage(),
						"Error while loading file",
						JOptionPane.ERROR_MESSAGE);			
			}
		}

		/**
		 * Load a layer from a via file.
		 * 
		 * @param entry
		 *            Information about the layer
		 * @param datasetIndexes
		 *            Loaded datasets by their entry id
		 * @return Created layer or <code>null</code> if no layer factory
		 *         supports the layer type
		 */
		private Layer loadLayer(ViaFileEntry entry,
				Map<Integer, Dataset> datasetIndexes) {
			// The entry class name is the layer type name stored by addLayer.
			String typeName = entry.classname;
			log.info("Loading layer: " + typeName);

			// backwards compatible loading of BackgroundLayer
			if (typeName.equals("Background")
					|| typeName
							.equals("com.welrania.via.layers.background.BackgroundLayer")
					|| typeName
							.equals("com.senozon.via.layers.background.BackgroundLayer")
					|| typeName
							.equals("com.senozon.via.layers.BackgroundLayer")) {
				// load background layer configuration
				Element e = config.get(Integer.toString(entry.entryId));
				BackgroundLayer bgLayer = model
						.getLayer(BackgroundLayer.class);
				if (e instanceof Group) {
					bgLayer.loadConfiguration((Group) e);
				}
				if (entry.uuid != null)
					bgLayer.setUUID(entry.uuid);
			}
			boolean layerCreated = false;
			// find a layer factory for the given type
			for (LayerFactory factory : model.registry().findAll(
					LayerFactory.class)) {
				// The first factory that returns a layer wins; its data, name and UUID are set
				// before the layer is added to the model.
				AbstractLayer layer = factory.createLayer(typeName,
						entry.writerVersion);
				if (layer != null) {
					if (entry.datafile != null) {
						// Dependency names map to datasets through their entry ids; an id that is
						// not in datasetIndexes maps to null.
						Map<String, Dataset> dependencies = new HashMap<String, Dataset>();
						for (DependencyInfo d : entry.dependencies) {
							dependencies.put(d.name, datasetIndexes.get(d.entryId));
						}
						LayerDataReader reader = layer.getDataReader(entry.writerVersion);
						if (reader != null) {
							reader.setDataDependencies(dependencies);
							try (DataInputStream stream = new DataInputStream(
									getInputStream(tmpFilename
											+ "/" + entry.datafile, streamCompression))) {
								reader.loadData(stream, minorObserver);
							} catch (IOException e) {
								log.warn("Could not load data.", e);
								// Unlike dataset data, a layer data failure aborts this layer, and
								// the Opener records it as a load error.
								throw new RuntimeException(
										"Error loading layer.", e);
							}
						}
					}
					String layerName = entry.name;
					layer.setName(layerName);
					if (entry.uuid != null)
						layer.setUUID(entry.uuid);
					model.addLayer(layer);
					layerCreated = true;
					return layer;
				}
			}
			if (!layerCreated && entry.datafile != null) {
				log.error("Data is not supported. " + typeName);
			}
			return null;
		}

	}

	/**
	 * Writes one dataset's data under its index and records the entry. Without a writer no data is
	 * written, the version stays -1 and dataFilename stays empty.
	 */
	private void addDataSet(Dataset d, int index) {
		DataWriter writer = d.getDataWriter();
		long writerVersion = -1;
		String dataFilename = "";
		if (writer != null) {
			writerVersion = writer.getVersion();
			// For example, index 3 writes tmpFilename + "/via/data/3.bin", and that relative path
			// is what the table of contents records.
			dataFilename = ROOT_DIR + "/data/" + index + ".bin";
			try (DataOutputStream stream = new DataOutputStream(
					getOutputStream(tmpFilename + dataFilename, streamCompression))) {
				writer.writeData(stream, minorObserver);
			} catch (IOException e) {
				log.warn("Could not write data.", e);
				throw new RuntimeException("Could not write data of " + d.getName(), e);
			}
		}
		ViaFileEntry entry = new ViaFileEntry("dataset", null, index,
				d.getName(), dataFilename, d.getClass().getCanonicalName(),
				writerVersion);
		entries.add(entry);
	}

	/**
	 * Writes each id as one UTF-8 line and stores the name and description in a numbered subgroup
	 * of the idSets group.
	 */
	private void addIdSet(IdSet idSet, int index) {
		String dataFilename = ROOT_DIR + "/idSet/" + index + ".bin";		
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(getOutputStream(tmpFilename + dataFilename, streamCompression), StandardCharsets.UTF_8));) {
			for (Id id : idSet.getAllIds()) {
				writer.write(id.toString());
				writer.write('\n');
			}
		} catch (IOException e) {
        	log.warn("Could not write data.", e);
        	throw new RuntimeException("Could not write data of id set " + idSet.getName(), e);
        }
		Group cfg;
		Group g = (Group) config.get("idSets");
		// The idSets group is created only on the first id set, so a model without id sets has no
		// such group and the Opener skips id-set restoring.
		if (g == null) 
			g = config.addGroup("idSets");
		cfg = g.addGroup(Integer.toString(index));
		cfg.addParam("name", idSet.getName());
		cfg.addParam("desc", idSet.getDescription());
		
		// The class name and version are fixed values, because id sets are always rebuilt as
		// FileBasedIdSet.
		ViaFileEntry entry = new ViaFileEntry("idSet", null, index,
				idSet.getName(), dataFilename, "unused",
				1);
		entries.add(entry);
	}

	/**
	 * The tool writes through a SaveHelperImpl that writes settings into numbered subgroup g and
	 * opens the data file only when the tool asks for a stream.
	 */
	private void addTool(ViaTool tool, int index, Group cfg) {
		String dataFilename = ROOT_DIR + "/tools/" + index + ".bin";
		Group g = cfg.addGroup(Integer.toString(index));
		SaveHelperImpl helper = new SaveHelperImpl(g, tmpFilename
				+ dataFilename, streamCompression);
		tool.save(helper);
		helper.close();
		// An entry is recorded only when the tool wrote data or used its config group; when it
		// wrote no data the datafile is null, so no data file is listed.
		if ((helper.outStream != null) || helper.configGroupUsed) {
			if (helper.outStream == null)
				dataFilename = null;
			// The name is the binary class name, while the class field holds the canonical name
			// used for matching on load; for nested classes the two differ.
			ViaFileEntry entry = new ViaFileEntry("tool", null, index, tool.getClass().getName(), dataFilename, tool.getClass().getCanonicalName(), 1);
			entries.add(entry);
		}
	}

	/**
	 * Unlike tools, every overlay gets an entry, along with its active flag and a settings
	 * subgroup.
	 */
	private void addOverlay(Overlay overlay, int index, Group cfg) {
		String dataFilename = ROOT_DIR + "/overlay/" + index + ".bin";
		Group g = cfg.addGroup(Integer.toString(index));
		g.addParam("active", Boolean.toString(overlay.isActive()));
		Group settings = g.addGroup("settings");
		SaveHelperImpl helper = new SaveHelperImpl(settings, tmpFilename
				+ dataFilename, streamCompression);
		overlay.save(helper);
		helper.close();
		if (helper.outStream == null)
			dataFilename = null;
		ViaFileEntry entry = new ViaFileEntry("overlay", null, index, overlay
				.getClass().getName(), dataFilename, overlay.getClass()
				.getCanonicalName(), 1);
		entries.add(entry);
	}

	/**
	 * Stores the layer's configuration in a top-level group named by its index, writes its data
	 * when it has a writer, and records the dependencies as dataset indices.
	 */
	private void addLayer(LayerInfo layerInfo, int index,
			Map<Dataset, Integer> datasetIndexes) {
		LayerDataWriter writer = layerInfo.writer;
		String dataFilename = null;
		Group cfg = config.addGroup(Integer.toString(index));
		layerInfo.layer.storeConfiguration(cfg);
		long writerVersion = -1;
		if (writer != null) {
			writerVersion = writer.getVersion();
			dataFilename = ROOT_DIR + "/layer/" + index + ".bin";
			try (DataOutputStream stream = new DataOutputStream(
					getOutputStream(tmpFilename + dataFilename, streamCompression))) {
				writer.writeData(stream, minorObserver);
			} catch (IOException e) {
				log.warn("Could not write data.", e);
				throw new RuntimeException("Could not write data of layer " + layerInfo.layer.getName(), e);
			}
		}
		ViaFileEntry entry = new ViaFileEntry("layer",
				layerInfo.layer.getUUID(), index, layerInfo.layer.getName(),
				dataFilename, layerInfo.layer.getTypeName(), writerVersion);
		// Each dependency's dataset needs an index in datasetIndexes, because the Integer looked
		// up here is unboxed to the int id.
		if (layerInfo.dependencies != null)
			for (Map.Entry<String, Dataset> e : layerInfo.dependencies
					.entrySet()) {
				entry.dependencies.add(new DependencyInfo(e.getKey(),
						"dataset", datasetIndexes.get(e.getValue())));
			}
		entries.add(entry);
	}

	/**
	 * The table of contents is written without stream compression, so a reader can parse it before
	 * it knows which compression the other entries use.
	 */
	private void writeToc() throws IOException {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				new TFileOutputStream(tmpFilename + TOC_NAME), StandardCharsets.UTF_8))) {
			new TOCWriter(out).write(streamCompression, entries);
		}
	}

	/**
	 * The configuration uses the stream compression, which is why the Opener reads the table of
	 * contents first.
	 */
	private void writeConfiguration() throws IOException {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				getOutputStream(tmpFilename + CONFIG_NAME, streamCompression), StandardCharsets.UTF_8))) {
			new ConfigurationWriter(out).write(config);
		}
	}
	
	/**
	 * Wraps a TrueZIP entry stream in the chosen encoder; each case must match its counterpart in
	 * getInputStream.
	 */
	static OutputStream getOutputStream(String filename, StreamCompression compression) throws IOException {		
		switch(compression){
		
		case NONE:
			return new BufferedOutputStream(new TFileOutputStream(filename));
			
		case LZ4:
			// LZ4 block format with 1 MiB blocks.
			return new LZ4BlockOutputStream(new TFileOutputStream(filename), 1024 *1024); 
			
		case ZSTD4:
			// Zstandard at compression level 4.
			return new ZstdOutputStream(new TFileOutputStream(filename), 4);
			
		default:
			throw new RuntimeException("Unsupported compression type: " + compression.toString());
		}
	}
	
	/**
	 * Decodes streams written by getOutputStream with the same compression type; a mismatch yields
	 * undecodable data.
	 */
	static InputStream getInputStream(String filename, StreamCompression compression) throws IOException {		
		switch(compression){
		
		case NONE:
			return new BufferedInputStream(new TFileInputStream(filename));
			
		case LZ4:
			return new LZ4BlockInputStream(new BufferedInputStream(new TFileInputStream(filename)));
			
		case ZSTD4:
			return new BufferedInputStream(new ZstdInputStream(new TFileInputStream(filename)));
			
		default:
			throw new RuntimeException("Unsupported compression type: " + compression.toString());
		}
	}

	@Override
	public void extractDump(File directory) throws IOException {
		log.info("Extracting " + tmpFilename + " to "
				+ directory.getAbsolutePath());
		List<ViaFileEntry> loadEntries = new LinkedList<ViaFileEntry>();
		String fullname = tmpFilename + TOC_NAME;
		if (!new TFile(fullname).exists())
			fullname = tmpFilename + TOC_NAME.replace("via", "pvis");

		IOException exception = null;
		try (InputStream s = new BufferedInputStream(new TFileInputStream(
				fullname))) {
			TOCReader reader = new TOCReader(loadEntries);			
			reader.parse(s);
			if (reader.streamCompression != null)
				streamCompression = reader.streamCompression;
			
		} catch (UncheckedIOException e) {
			exception = new IOException(e);
		}
		if (exception != null) {
			// retry reading with ISO-8859-1

			exception = null;
			loadEntries.clear();
			try (InputStream s = new BufferedInputStream(new TFileInputStream(
					fullname))) {
				TOCReader reader = new TOCReader(loadEntries);
				reader.parse(new InputStreamReader(s, StandardCharsets.ISO_8859_1));
				if (reader.streamCompression != null)
					streamCompression = reader.streamCompression;
			} catch (UncheckedIOException e) {
				throw new IOException(e);
			}
		}

		log.info("Extracting " + TOC_NAME);
		// The table of contents is copied byte for byte since it was never compressed.
		InputStream stream = new BufferedInputStream(new TFileInputStream(
				fullname));
		// The two-argument File constructor resolves the leading-slash name beneath directory,
		// e.g. out + "/via/toc.xml".
		File outFile = new File(directory, TOC_NAME);
		File outDir = outFile.getParentFile();
		if (!outDir.exists())
			outDir.mkdirs();
		BufferedOutputStream outStream = IOUtils.getBufferedOutputStream(outFile.getAbsolutePath());
		IOUtils.copyStream(stream, outStream);
		stream.close();
		outStream.close();

		log.info("Extracting " + CONFIG_NAME);
		fullname = tmpFilename + CONFIG_NAME;
		if (!new TFile(fullname).exists())
			fullname = tmpFilename + CONFIG_NAME.replace("via", "pvis");
		
		// The configuration is decompressed with the type taken from the table of contents, so the
		// dump holds plain XML.
		stream = getInputStream(fullname, streamCompression);
		outFile = new File(directory, CONFIG_NAME);
		outDir = outFile.getParentFile();
		if (!outDir.exists())
			outDir.mkdirs();
		outStream = IOUtils.getBufferedOutputStream(outFile.getAbsolutePath());
		IOUtils.copyStream(stream, outStream);
		stream.close();
		outStream.close();

		for (ViaFileEntry entry : loadEntries) {
			log.info("Extracting " + entry.datafile + " (" + entry.type + " / "
					+ entry.name + " / " + entry.classname + " / " + entry.uuid
					+ ")");
			if (entry.datafile != null) {
				// Data file names come from the archive's table of contents, so each one is
				// resolved and checked before anything is written.
				outFile = resolveInside(directory, entry.datafile);
				stream = new DataInputStream(getInputStream(
						tmpFilename + "/" + entry.datafile, streamCompression));
				outDir = outFile.getParentFile();
				if (!outDir.exists())
					outDir.mkdirs();
				outStream = IOUtils.getBufferedOutputStream(outFile.getAbsolutePath());
				IOUtils.copyStream(stream, outStream);
				stream.close();
				outStream.close();
			}
		}
	}

	/**
	 * Both paths are made canonical, which removes ".." and symbolic links, and then compared
	 * element by element. For example, "../x.bin" under /out resolves to /x.bin and is rejected,
	 * and /out2 does not count as inside /out.
	 */
	private static File resolveInside(File directory, String name) throws IOException {
		File base = directory.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Entry " + name + " lies outside of " + base.getPath());
		return target;
	}

	/**
	 * One item listed in the table of contents. Ids are numbered separately per type, so a dataset
	 * and a layer can both have id 1, and lookups always combine the id with the type's own config
	 * group or index.
	 */
	static class ViaFileEntry {
		final int entryId;
		final String uuid;
		final String datafile;
		final String name;
		final String classname;
		final long writerVersion;
		final String type;
		/**
		 * Datasets the layer's reader needs, by the name its writer used.
		 */
		final List<DependencyInfo> dependencies = new ArrayList<DependencyInfo>();

		ViaFileEntry(String type, String uuid, int entryId, String name,
				String datafile, String classname, long writerVersion) {
			this.type = type;
			this.entryId = entryId;
			this.uuid = uuid;
			this.name = name;
			this.datafile = datafile;
			this.classname = classname;
			this.writerVersion = writerVersion;
		}
	}

	/**
	 * Entries written here always have the type "dataset", and the id is the dataset's entry id.
	 */
	private static class DependencyInfo {
		public final String name;
		public final String type;
		final int entryId;

		DependencyInfo(String name, String type, int entryId) {
			this.name = name;
			this.type = type;
			this.entryId = entryId;
		}
	}

	/**
	 * Writes a toc root holding a compression element and an entries list. Each entry carries
	 * type, id, class, name and an optional uuid, an optional datafile element holding its
	 * writerVersion and path, and one dependency element per dependency.
	 */
	private static class TOCWriter extends AbstractXmlWriter {
		TOCWriter(BufferedWriter writer) {
			this.writer = writer;
		}

		public void write(StreamCompression streamCompression, List<ViaFileEntry> entries) throws IOException {
			super.writeXmlHead();
			super.writeStartTag("toc", null);
			
			super.writeStartTag("compression", new XmlAttributes().add("type", streamCompression.toString()), true);
			
			super.writeStartTag("entries", null);			
			for (ViaFileEntry entry : entries) {
				XmlAttributes attributes = new XmlAttributes()
						.add("type", entry.type)
						.add("id", Integer.toString(entry.entryId))
						.add("class", entry.classname).add("name", entry.name);
				if (entry.uuid != null)
					attributes.add("uuid", entry.uuid);
				super.writeStartTag("entry", attributes);
				if (entry.datafile != null) {
					super.writeStartTag("datafile", new XmlAttributes().add(
							"writerVersion",
							Long.toString(entry.writerVersion)));
					super.writeContent(entry.datafile, false);
					super.writeEndTag("datafile");
				}
				if (!entry.dependencies.isEmpty()) {
					for (DependencyInfo di : entry.dependencies) {
						super.writeStartTag("dependency",
								new XmlAttributes().add("type", di.type).add("name", di.name).add("id", Integer.toString(di.entryId)),
								true);
					}
				}
				super.writeEndTag("entry");
			}
			super.writeEndTag("entries");
			super.writeEndTag("toc");
		}
	}

	/**
	 * Rebuilds ViaFileEntry objects from the table of contents. Attributes are captured when an
	 * entry opens, the data file path when its datafile element closes, and the finished entry is
	 * appended when the entry element closes.
	 */
	private static class TOCReader extends AbstractXmlParser {

		private final List<ViaFileEntry> entries;
		private int currentEntryId = -1;
		private String currentUuid = null;
		private String currentName = null;
		private String currentEntryType = null;
		private String currentLayerClassName = null;
		private String currentDatafile = null;
		private String currentWriterVersion = null;
		private List<DependencyInfo> currentDependencies = null;
		/**
		 * Stays NONE for a table of contents without a compression element, so such archives are
		 * read uncompressed.
		 */
		private StreamCompression streamCompression = StreamCompression.NONE;

		TOCReader(List<ViaFileEntry> entries) {
			this.entries = entries;

			super.setValidating(false);
			super.setNamespaceAware(false);
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {
			if ("entry".equals(name)) {
				// A missing or non-numeric id makes parseInt throw NumberFormatException.
				currentEntryId = Integer.parseInt(atts.getValue("id"));
				currentUuid = atts.getValue("uuid");
				currentName = atts.getValue("name");
				currentEntryType = atts.getValue("type");
				currentLayerClassName = atts.getValue("class");
				currentDependencies = new ArrayList<ViaFileImpl.DependencyInfo>();
			} else if ("datafile".equals(name)) {
				currentWriterVersion = atts.getValue("writerVersion");
			} else if ("dependency".equals(name)) {
				currentDependencies.add(new DependencyInfo(atts
						.getValue("name"), atts.getValue("type"), Integer
						.parseInt(atts.getValue("id"))));
			} else if ("compression".equals(name)) {
				// An unknown or missing type is ignored, which leaves the previous value in place.
				try {
					streamCompression = StreamCompression.valueOf(atts.getValue("type"));
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {
			if ("datafile".equals(name)) {
				// The path is the element's text content, which is only available at the end tag.
				currentDatafile = content;
			} else if ("entry".equals(name)) {
				ViaFileEntry e = new ViaFileEntry(currentEntryType,
						currentUuid, currentEntryId, currentName,
						currentDatafile, currentLayerClassName,
						currentWriterVersion == null ? 0L : Long
								.parseLong(currentWriterVersion));
				e.dependencies.addAll(currentDependencies);
				entries.add(e);
				// The per-entry state is cleared so the next entry starts fresh; the entry type is
				// not reset because every entry tag sets it again.
				currentEntryId = -1;
				currentUuid = null;
				currentName = null;
				currentLayerClassName = null;
				currentDatafile = null;
				currentWriterVersion = null;
				currentDependencies = null;
			}
		}
	}
}

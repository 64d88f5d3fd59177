/*
 * Collects a folder of frame images and movie settings from the user, then passes the files to
 * MovieWriter.batchConvert. A folder can come from the text field, the Choose button or a file
 * drop. Drop and Choose go through setImageDirectory, which writes the text field. Any change to
 * that text rescans the folder into imgFiles, and updateInfoLabel then shows the frame count and
 * length and enables Convert. Convert asks for an output file, maps the selected format and combo
 * indices to an Encoding and a quality float, and configures the writer. The conversion runs
 * inside an OS activity, and the window is then hidden. Input and output folders persist through
 * RecorderPrefs, and window state is kept under DIALOG_ID.
 */
package com.welrania.via.extensions.movieCreator.converter;

import com.welrania.utils.swing.FileDrop;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.app.OSHelper;
import com.welrania.via.extensions.movieCreator.MovieWriter;
import com.welrania.via.extensions.movieCreator.MovieWriter.Encoding;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefs;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

/**
 * A frame built entirely in the constructor; the component fields exist so listeners and helper
 * methods can read widget state after construction.
 */
public class ConverterDialog extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * The key under which window state is saved when Convert is clicked and loaded at the end of
	 * the constructor.
	 */
	private static final String DIALOG_ID = "movie:converter:dlg";

	private final ViaModel model;
	private final RecorderPrefs prefs;
	
	private final JTextField imageDir;
	/**
	 * Null means the text field does not name a readable directory. Otherwise it holds the
	 * folder's regular, non-hidden files in sorted order. Only checkPath writes it;
	 * updateInfoLabel and the Convert handler read it.
	 */
	private File[] imgFiles = null;
	private final JLabel infoLabel;
	/**
	 * Mirrors fpsSlider's value; the initial text "30" matches the slider's initial setValue(30).
	 */
	private final JLabel lblFps;
	private final JSlider fpsSlider;
	private final JButton btnConvert;

	private final JRadioButton qtFormat;
	private final JRadioButton aviFormat;
	private final JRadioButton mp4Format;
	private final JRadioButton proresFormat;
	private final JRadioButton gifFormat;
	private final JRadioButton vp9Format;
	private final JRadioButton av1Format;

	private final JLabel qtQualityLabel;
	private final JComboBox<String> qtQuality;
	private final JLabel aviQualityLabel;
	private final JComboBox<String> aviQuality;
	private final JLabel proresQualityLabel;
	private final JComboBox<String> proresQuality;
	private final JLabel mp4QualityLabel;
	private final JComboBox<String> mp4Quality;
	private final JLabel vp9QualityLabel;
	private final JComboBox<String> vp9Quality;
	private final JLabel av1QualityLabel;
	private final JComboBox<String> av1Quality;

	/**
	 * Seeded from prefs only if the stored path exists, then updated by setImageDirectory; used as
	 * the start folder of both choosers.
	 */
	private File lastOpenDirectory = null;
	/**
	 * Seeded from prefs like lastOpenDirectory and replaced by the parent of each chosen output
	 * file.
	 */
	private File lastSaveDirectory = null;

	/**
	 * Builds all widgets, lays them out, wires the listeners and finally restores window state;
	 * nothing here scans a folder until the text field changes.
	 */
	ConverterDialog(final ViaModel model, final RecorderPrefs prefs) {
		this.model = model;
		this.prefs = prefs;

		setTitle("Create Movie");
		setResizable(false);
		SwingUtils.addCloseMenu(this);
		setIconImages(ViaResource.getWindowIcons());

		// Preferences
		String dir = prefs.getConvertInputDir();
		// An empty stored path means no folder was saved. A stored folder that no longer exists is
		// ignored, so the choosers fall back to their own default start.
		if (! dir.isEmpty()) {
			File f = new File(dir);
			if (f.exists()) {
				lastOpenDirectory = f;
			}
		}
		dir = prefs.getConvertOutputDir();
		if (! dir.isEmpty()) {
			File f = new File(dir);
			if (f.exists()) {
				lastSaveDirectory = f;
			}
		}
		
		final JLabel lblConvertsASeries = new JLabel("Converts a series of images to a movie file");
		
		final JPanel formatPanel = new JPanel();
		formatPanel.setBorder(new TitledBorder("Movie Format"));
		
		final JPanel optionsPanel = new JPanel();
		optionsPanel.setBorder(new TitledBorder("Movie Options"));

		final JLabel lblImageFolder = new JLabel("Image Folder:");
		
		imageDir = new JTextField();
		imageDir.setColumns(10);

		final JButton chooseImgDir = new JButton("Choose…");

		btnConvert = new JButton("Convert…");
		// Stays disabled until updateInfoLabel sees a non-null imgFiles.
		btnConvert.setEnabled(false);
		
		infoLabel = new JLabel("");
		infoLabel.setFont(UIManager.getFont("ToolTip.font"));
		infoLabel.setText("Please choose a directory containing image files.");
		
		// The content pane stacks, top to bottom, the caption, the format panel, the options
		// panel, the folder row and the info/Convert row.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(formatPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblImageFolder)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(imageDir, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(chooseImgDir))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(infoLabel)
							.addPreferredGap(ComponentPlacement.RELATED, 271, Short.MAX_VALUE)
							.addComponent(btnConvert))
						.addComponent(lblConvertsASeries, GroupLayout.PREFERRED_SIZE, 438, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblConvertsASeries)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(formatPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(optionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblImageFolder)
						.addComponent(imageDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(chooseImgDir))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnConvert)
						.addComponent(infoLabel))
					.addContainerGap())
		);
		
		final JCheckBox chckbxScaleImages = new JCheckBox("Scale Images");
		final JCheckBox chckbxAddBackground = new JCheckBox("Add color background to transparent images");
		final ColorButton transparencyColor = new ColorButton("Color", -1, false);
		
		// Scale factors in percent
		final JComboBox<String> scaleChooser = new JComboBox<>();
		// Entries are percentages as text. Because the box is editable, any typed value is also
		// accepted; Convert parses it and divides by 100, so "66.7" becomes a factor of 0.667.
		scaleChooser.setModel(new DefaultComboBoxModel<>(new String[] {"80.0", "75.0", "66.7", "50.0", "33.3", "25.0", "10.0"}));
		scaleChooser.setMaximumRowCount(12);
		scaleChooser.setEditable(true);
		// Scaling controls start disabled and follow chckbxScaleImages through its action
		// listener.
		scaleChooser.setEnabled(false);
		final JLabel percentLabel = new JLabel("%");
		percentLabel.setEnabled(false);
		GroupLayout gl_optionsPanel = new GroupLayout(optionsPanel);
		gl_optionsPanel.setHorizontalGroup(
			gl_optionsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_optionsPanel.createSequentialGroup()
					.addComponent(chckbxScaleImages)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scaleChooser, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(percentLabel)
					.addContainerGap(10, Short.MAX_VALUE))
				.addGroup(gl_optionsPanel.createSequentialGroup()
					.addComponent(chckbxAddBackground)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(transparencyColor, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(10, Short.MAX_VALUE))
		);
		gl_optionsPanel.setVerticalGroup(
			gl_optionsPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_optionsPanel.createSequentialGroup()
					.addGroup(gl_optionsPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxScaleImages)
						.addComponent(scaleChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(percentLabel))
					.addGroup(gl_optionsPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxAddBackground)
						.addComponent(transparencyColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		optionsPanel.setLayout(gl_optionsPanel);

		qtFormat = new JRadioButton("MOV (QuickTime)");
		// QuickTime is preselected, which is why its encoding and quality controls start enabled
		// while every other format's controls are created disabled.
		qtFormat.setSelected(true);
		// The group makes the seven format buttons mutually exclusive. With qtFormat preselected,
		// exactly one stays selected, which the Convert handler relies on when each format block
		// overwrites enc.
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(qtFormat);
		
		aviFormat = new JRadioButton("AVI");
		buttonGroup.add(aviFormat);

		mp4Format = new JRadioButton("MP4");
		buttonGroup.add(mp4Format);

		proresFormat = new JRadioButton("Apple ProRes");
		buttonGroup.add(proresFormat);

		gifFormat = new JRadioButton("GIF");
		buttonGroup.add(gifFormat);
		
		vp9Format = new JRadioButton("VP9");
		buttonGroup.add(vp9Format);

		av1Format = new JRadioButton("AV1");
		buttonGroup.add(av1Format);

		final JComboBox<String> qtEncoding = new JComboBox<>();
		// The item order is significant: Convert maps index 0 to MOV_JPEG, 1 to MOV_PNG and 2 to
		// MOV_ANIMATION. Only index 0 takes a quality value.
		qtEncoding.setModel(new DefaultComboBoxModel<>(new String[] { "JPEG", "PNG", "Animation (RLE)" }));
		
		final JComboBox<String> aviEncoding = new JComboBox<>();
		aviEncoding.setEnabled(false);
		aviEncoding.setModel(new DefaultComboBoxModel<>(new String[] { "JPEG", "PNG" }));

		final JComboBox<String> mp4Encoding = new JComboBox<>();
		mp4Encoding.setEnabled(false);
		// Index 0 maps to FFMPEG_H264 with a quality value, and index 1 maps to JCODEC_H264
		// without one.
		mp4Encoding.setModel(new DefaultComboBoxModel<>(new String[] { "OpenH264", "JCodec" }));

		final JLabel lblMp4Encoding = new JLabel("Encoding:");
		lblMp4Encoding.setEnabled(false);

		final JLabel lblQtEncoding = new JLabel("Encoding:");
		
		final JLabel lblAviEncoding = new JLabel("Encoding:");
		lblAviEncoding.setEnabled(false);
		
		qtQualityLabel = new JLabel("Quality:");
		
		aviQualityLabel = new JLabel("Quality:");
		aviQualityLabel.setEnabled(false);
		
		proresQualityLabel = new JLabel("Quality:");
		proresQualityLabel.setEnabled(false);
		
		mp4QualityLabel = new JLabel("Quality:");
		mp4QualityLabel.setEnabled(false);
		
		vp9QualityLabel = new JLabel("Quality:");
		vp9QualityLabel.setEnabled(false);
		
		av1QualityLabel = new JLabel("Quality:");
		av1QualityLabel.setEnabled(false);
		
		// Index 2 ("Medium") is the default here and in the other five-step quality boxes;
		// getQualityJpeg turns it into 0.55.
		qtQuality = new JComboBox<>(new DefaultComboBoxModel<>(new String[] {"Very Low", "Low", "Medium", "High", "Highest"}));
		qtQuality.setSelectedIndex(2);
		
		// The four ProRes levels map through getQualityProRes, so the default index 2 yields 0.66.
		proresQuality = new JComboBox<>(new DefaultComboBoxModel<>(new String[] {"ProRes 422 Proxy (Low)", "ProRes 422 LT (Medium)", "ProRes 422 (High)", "ProRes 422 HQ (Highest)"}));
		proresQuality.setEnabled(false);
		proresQuality.setSelectedIndex(2);

		aviQuality = new JComboBox<>(new DefaultComboBoxModel<>(new String[] {"Very Low", "Low", "Medium", "High", "Highest"}));
		aviQuality.setEnabled(false);
		aviQuality.setSelectedIndex(2);
		
		mp4Quality = new JComboBox<>(new DefaultComboBoxModel<>(new String[] {"Very Low", "Low", "Medium", "High", "Highest"}));
		mp4Quality.setEnabled(false);
		mp4Quality.setSelectedIndex(2);

		vp9Quality = new JComboBox<>(new DefaultComboBoxModel<>(new String[] {"Very Low", "Low", "Medium", "High", "Highest"}));
		vp9Quality.setEnabled(false);
		vp9Quality.setSelectedIndex(2);

		av1Quality = new JComboBox<>(new DefaultComboBoxModel<>(new String[] {"Very Low", "Low", "Medium", "High", "Highest"}));
		av1Quality.setEnabled(false);
		av1Quality.setSelectedIndex(2);

		final JLabel lblFramesPerSecond = new JLabel("Frames per Second:");
		
		// The range is 1 to 60 with snapping to whole ticks. The minimum of 1 keeps the length
		// calculation in updateInfoLabel from dividing by zero.
		fpsSlider = new JSlider();
		fpsSlider.setSnapToTicks(true);
		fpsSlider.setMajorTickSpacing(1);
		fpsSlider.setPaintTicks(true);
		fpsSlider.setMinimum(1);
		fpsSlider.setMaximum(60);
		fpsSlider.setValue(30);
		
		lblFps = new JLabel("30");
		
		// The left column holds the format buttons and the fps label. The right column holds the
		// encoding combos beside the quality combos, with the slider row beneath them.
		GroupLayout gl_formatPanel = new GroupLayout(formatPanel);
		gl_formatPanel.setHorizontalGroup(
			gl_formatPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_formatPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(qtFormat)
						.addComponent(aviFormat)
						.addComponent(mp4Format)
						.addComponent(proresFormat)
						.addComponent(gifFormat)
						.addComponent(vp9Format)
						.addComponent(av1Format)

						.addComponent(lblFramesPerSecond))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_formatPanel.createSequentialGroup()
							.addComponent(fpsSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblFps))
						.addGroup(gl_formatPanel.createSequentialGroup()
							.addGroup(gl_formatPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(lblQtEncoding)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(qtEncoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(lblAviEncoding)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(aviEncoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
									.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(lblMp4Encoding)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(mp4Encoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_formatPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(aviQualityLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(aviQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(qtQualityLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(qtQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
									.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(proresQualityLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(proresQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(mp4QualityLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(mp4Quality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(vp9QualityLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(vp9Quality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(gl_formatPanel.createSequentialGroup()
									.addComponent(av1QualityLabel)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(av1Quality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
									)))
					.addContainerGap(169, Short.MAX_VALUE))
		);
		// Each vertical row puts a format button on a shared baseline with its own encoding and
		// quality controls. The GIF row has only its button because GIF takes no options.
		gl_formatPanel.setVerticalGroup(
			gl_formatPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_formatPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(qtFormat)
						.addComponent(qtEncoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblQtEncoding)
						.addComponent(qtQualityLabel)
						.addComponent(qtQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(aviFormat)
						.addComponent(aviEncoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblAviEncoding)
						.addComponent(aviQualityLabel)
						.addComponent(aviQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(mp4Format)
						.addComponent(lblMp4Encoding)
						.addComponent(mp4Encoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(mp4Encoding)
						.addComponent(mp4QualityLabel)
						.addComponent(mp4Quality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(proresFormat)
						.addComponent(proresQualityLabel)
						.addComponent(proresQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(gifFormat))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(vp9Format)
						.addComponent(vp9QualityLabel)
						.addComponent(vp9Quality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(av1Format)
						.addComponent(av1QualityLabel)
						.addComponent(av1Quality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_formatPanel.createParallelGroup(Alignment.LEADING, false)
						.addComponent(lblFps, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(lblFramesPerSecond, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(fpsSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		formatPanel.setLayout(gl_formatPanel);
		getContentPane().setLayout(groupLayout);
		
		// Packing happens before the drop target and listeners are added, so the frame is sized
		// from the layout's preferred sizes.
		pack();
		((JComponent)getContentPane()).setBorder(new EmptyBorder(2, 2, 2, 2));
		// Only the first dropped item is used. Dropping a file picks its parent folder, so
		// dropping …/frames/img001.png selects …/frames.
		new FileDrop(getContentPane(), files -> {
			if (files.length > 0) {
				File file = files[0];
				if (file.isDirectory()) {
					setImageDirectory(file);
				}
				else {
					setImageDirectory(file.getParentFile());
				}
			}
		});

		// Listeners
		qtFormat.addChangeListener(e -> {
			lblQtEncoding.setEnabled(qtFormat.isSelected());
			qtEncoding.setEnabled(qtFormat.isSelected());
			qtQualityLabel.setEnabled(qtFormat.isSelected() && qtEncoding.getSelectedIndex() == 0);
			qtQuality.setEnabled(qtFormat.isSelected() && qtEncoding.getSelectedIndex() == 0);
		});
		
		aviFormat.addChangeListener(e -> {
			lblAviEncoding.setEnabled(aviFormat.isSelected());
			aviEncoding.setEnabled(aviFormat.isSelected());
			aviQualityLabel.setEnabled(aviFormat.isSelected() && aviEncoding.getSelectedIndex() == 0);
			aviQuality.setEnabled(aviFormat.isSelected() && aviEncoding.getSelectedIndex() == 0);
		});
		
		// ProRes has no encoding choice, so its quality controls follow the button selection
		// alone; VP9 and AV1 below work the same way.
		proresFormat.addChangeListener(e -> {
			proresQualityLabel.setEnabled(proresFormat.isSelected());
			proresQuality.setEnabled(proresFormat.isSelected());
		});
		mp4Format.addChangeListener(e -> {
			lblMp4Encoding.setEnabled(mp4Format.isSelected());
			mp4Encoding.setEnabled(mp4Format.isSelected());
			mp4QualityLabel.setEnabled(mp4Format.isSelected() && mp4Encoding.getSelectedIndex() == 0);
			mp4Quality.setEnabled(mp4Format.isSelected() && mp4Encoding.getSelectedIndex() == 0);
		});
		vp9Format.addChangeListener(e -> {
			vp9QualityLabel.setEnabled(vp9Format.isSelected());
			vp9Quality.setEnabled(vp9Format.isSelected());
		});
		av1Format.addChangeListener(e -> {
			av1QualityLabel.setEnabled(av1Format.isSelected());
			av1Quality.setEnabled(av1Format.isSelected());
		});
		
		// This listener also checks the format selection, so switching the encoding never enables
		// quality for an unselected format.
		mp4Encoding.addActionListener(e -> {
			mp4QualityLabel.setEnabled(mp4Format.isSelected() && mp4Encoding.getSelectedIndex() == 0);
			mp4Quality.setEnabled(mp4Format.isSelected() && mp4Encoding.getSelectedIndex() == 0);
		});
		// This tests only the index. The combo can be changed by the user only while enabled,
		// which is only while QuickTime is selected; the AVI listener relies on the same
		// condition.
		qtEncoding.addActionListener(e -> {
			qtQualityLabel.setEnabled(qtEncoding.getSelectedIndex() == 0);
			qtQuality.setEnabled(qtEncoding.getSelectedIndex() == 0);
		});
		aviEncoding.addActionListener(e -> {
			aviQualityLabel.setEnabled(aviEncoding.getSelectedIndex() == 0);
			aviQuality.setEnabled(aviEncoding.getSelectedIndex() == 0);
		});

		// Recomputes the estimated length on every fps change, since that estimate depends on both
		// frame count and rate.
		fpsSlider.addChangeListener(e -> {
			lblFps.setText(Integer.toString(fpsSlider.getValue()));
			updateInfoLabel();
		});
		
		// Every edit triggers a full rescan, including the setText from setImageDirectory. setText
		// can fire a remove and then an insert, so the scan may run twice, each run starting from
		// scratch.
		imageDir.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				checkPath();
			}
			
			@Override
			public void insertUpdate(final DocumentEvent e) {
				checkPath();
			}
			
			@Override
			public void changedUpdate(final DocumentEvent e) {
				checkPath();
			}
			
			private void checkPath() {
				// Runs on each keystroke. A partial path such as a half-typed folder name is not
				// an existing directory, so imgFiles drops to null and Convert disables.
				File dir = new File(imageDir.getText());
				if (dir.exists() && dir.isDirectory()) {
					// Only regular files count as frames. Hidden files and "Thumbs.db" (any letter
					// case) are left out. Any other non-image file in the folder is still passed
					// on, and the movie writer skips it.
					imgFiles = dir.listFiles( new FileFilter() {
						FileSystemView fsv = FileSystemView.getFileSystemView();
						@Override
						public boolean accept(File f) {
							return f.isFile() && ! fsv.isHiddenFile(f) && ! f.getName().equalsIgnoreCase("Thumbs.db");
						}
					});
					// listFiles returns null if the directory cannot be read, in which case
					// imgFiles stays null. File sorting is by pathname text, so img10.png comes
					// before img2.png; only zero-padded names like img002 keep numeric frame
					// order.
					if (imgFiles != null) {
						Arrays.sort(imgFiles);
					}
				}
				else {
					imgFiles = null;
				}
				updateInfoLabel();
			}
		});

		chooseImgDir.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser starts in the last image folder if there is one. Cancelling returns
				// null and leaves everything unchanged.
				ViaFileChooser fileChooser = new ViaFileChooser();
				if (lastOpenDirectory != null) {
					fileChooser.setInitialDirectory(lastOpenDirectory);
				}
				File f = fileChooser.selectDirectory();
				if (f != null) {
					setImageDirectory(f);
				}
			}
		});

		// Enables the percent box and label only while scaling is ticked; the value is read only
		// at Convert time.
		chckbxScaleImages.addActionListener(e -> {
			boolean enabled = chckbxScaleImages.isSelected();
			percentLabel.setEnabled(enabled);
			scaleChooser.setEnabled(enabled);
		});
		
		// Only enables the color button; the color is applied at Convert time and only if the box
		// is still ticked.
		chckbxAddBackground.addActionListener(e -> {
			boolean enabled = chckbxAddBackground.isSelected();
			transparencyColor.setEnabled(enabled);
		});
		
		btnConvert.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Window state is saved at the moment Convert is clicked, before the save dialog
				// opens.
				WindowPosition.saveWindowState(DIALOG_ID, ConverterDialog.this);

				// Because one format is selected, exactly one filter is added. MP4 accepts both
				// .mp4 and .m4v, while VP9 and AV1 both write .webm under different filter ids.
				ViaFileChooser dlg = new ViaFileChooser();
				if (qtFormat.isSelected()) {
					dlg.addFileFilter("mov", "QuickTime movie files,  *.mov", new String[] {"mov"});
				}
				if (aviFormat.isSelected()) {
					dlg.addFileFilter("avi", "AVI movie files,  *.avi", new String[] {"avi"});
				}
				if (mp4Format.isSelected()) {
					dlg.addFileFilter("mp4", "MP4 movie files,  *.mp4", new String[] {"mp4", "m4v"});
				}
				if (proresFormat.isSelected()) {
					dlg.addFileFilter("mov", "ProRes / QuickTime movie files,  *.mov", new String[] {"mov"});
				}
				if (gifFormat.isSelected()) {
					dlg.addFileFilter("gif", "GIF files,  *.gif", new String[] {"gif"});
				}
				if (vp9Format.isSelected()) {
					dlg.addFileFilter("vp9", "VP9 files,  *.webm", new String[] {"webm"});
				}
				if (av1Format.isSelected()) {
					dlg.addFileFilter("av1", "AV1 files,  *.webm", new String[] {"webm"});
				}

				// The save dialog prefers the last output folder. Failing that, it opens one level
				// above the image folder, or in the image folder itself when it has no parent, as
				// with a drive root.
				if (lastSaveDirectory != null) {
					dlg.setInitialDirectory(lastSaveDirectory.getAbsolutePath());
				}
				else if (lastOpenDirectory != null) {
					File parent = lastOpenDirectory.getParentFile();
					dlg.setInitialDirectory((parent != null ? parent : lastOpenDirectory).getAbsolutePath());
				}

				File outputFile = dlg.saveFile();
				// A cancelled save returns null; the frame then stays open with all settings
				// intact.
				if (outputFile != null) {
					lastSaveDirectory = outputFile.getParentFile();
					// The output folder is stored before conversion starts, so it is remembered
					// even if the conversion later fails.
					prefs.setConvertOutputDir(lastSaveDirectory.getAbsolutePath());

					// The -1 quality marks "no quality setting". It survives only for MOV PNG, MOV
					// Animation, AVI PNG, JCodec and GIF, so setQuality below is skipped for
					// those.
					Encoding enc = null;
					float quality = -1.0f;
					if (qtFormat.isSelected()) {
						switch(qtEncoding.getSelectedIndex()) {
						case 0:
							enc = Encoding.MOV_JPEG;
							quality = getQualityJpeg(qtQuality);
							break;
						case 1:
							enc = Encoding.MOV_PNG;
							break;
						case 2:
							enc = Encoding.MOV_ANIMATION;
							break;
						// An index outside 0..2, such as -1 when nothing is selected, falls back
						// to JPEG with its quality, as do the AVI and MP4 defaults below.
						default:
							enc = Encoding.MOV_JPEG;
							quality = getQualityJpeg(qtQuality);
							break;
						}
					}
					if (aviFormat.isSelected()) {
						switch(aviEncoding.getSelectedIndex()) {
						case 0:
							enc = Encoding.AVI_JPEG;
							quality = getQualityJpeg(aviQuality);
							break;
						case 1:
							enc = Encoding.AVI_PNG;
							break;
						default:
							enc = Encoding.AVI_JPEG;
							quality = getQualityJpeg(aviQuality);
							break;
						}
					}
					if (mp4Format.isSelected()) {
						switch(mp4Encoding.getSelectedIndex()) {
						case 0:
							enc = Encoding.FFMPEG_H264;
							quality = getQualityFfmpeg(mp4Quality);
							break;
						case 1:
							enc = Encoding.JCODEC_H264;
							break;
						default:
							enc = Encoding.FFMPEG_H264;
							quality = getQualityFfmpeg(mp4Quality);
							break;
						}
					}
					if (proresFormat.isSelected()) {
						enc = Encoding.PRORES;
						quality = getQualityProRes(proresQuality);
					}
					if (gifFormat.isSelected()) {
						enc = Encoding.GIF;
					}
					if (vp9Format.isSelected()) {
						enc = Encoding.FFMPEG_VP9;
						quality = getQualityFfmpeg(vp9Quality);
					}
					if (av1Format.isSelected()) {
						enc = Encoding.FFMPEG_AV1;
						quality = getQualityFfmpeg(av1Quality);
					}

					// The frame rate comes straight from the slider. The sorted imgFiles array is
					// passed unchanged, including any non-image files that survived the filter.
					MovieWriter mw = new MovieWriter(enc, fpsSlider.getValue(), outputFile);
					// Zero is a valid quality, since the FFmpeg and ProRes lowest levels are 0.0,
					// which is why the test is >= 0 rather than > 0.
					if (quality >= 0) {
						mw.setQuality(quality);
					}

					if (chckbxScaleImages.isSelected()) {
						try {
							// For an editable box the selected item is the entered text. "50.0"
							// gives 0.5, while text such as "abc" throws and leaves scaling unset.
							double scale = Double.parseDouble(scaleChooser.getModel().getSelectedItem().toString());
							scale = scale / 100;
							mw.setScaling(scale);
						}
						catch (Exception ex) {
							// invalid scale value, images are not scaled
						}
					}

					if (chckbxAddBackground.isSelected()) {
						// ColorButton reports its color as an int, which ColorUtils converts
						// before it is handed to the writer.
						mw.setAddBackgroundForTransparency(ColorUtils.int2color(transparencyColor.getColor()));
					}

					// The reference starts as null so the finally block still has a value to pass
					// if startActivity itself throws.
					Object actReference = null;
					OSHelper osHelper = model.registry().find(OSHelper.class);
					try {
						actReference = osHelper.startActivity("img2movie");
						// The conversion runs between startActivity and stopActivity. The finally
						// block ensures the activity is stopped even if batchConvert throws.
						mw.batchConvert(ConverterDialog.this, imgFiles);
					}
					finally {
						osHelper.stopActivity(actReference);
					}
					
					// The frame is hidden, not disposed, so its widgets, folders and imgFiles
					// remain if it is shown again.
					setVisible(false);
				}
			}
		});

		// Runs last, once all components exist and the frame is packed, so stored state is applied
		// to the finished window.
		WindowPosition.loadWindowState(DIALOG_ID, this);
	}

	/**
	 * Five evenly spaced JPEG qualities 0.2 apart, from 0.15 to 0.95. No selection (-1) falls back
	 * to the Medium value 0.55.
	 */
	private float getQualityJpeg(final JComboBox<String> comboBox) {
		switch(comboBox.getSelectedIndex()) {
		case 0: return 0.15f;
		case 1: return 0.35f;
		case 2: return 0.55f;
		case 3: return 0.75f;
		case 4: return 0.95f;
		default: return 0.55f;
		}
	}

	/**
	 * Four ProRes levels spread across 0 to 1 in thirds (0, 0.33, 0.66, 1.0). No selection falls
	 * back to 0.66, which matches the default index 2.
	 */
	private float getQualityProRes(final JComboBox<String> comboBox) {
		switch(comboBox.getSelectedIndex()) {
		case 0: return 0.0f;
		case 1: return 0.33f;
		case 2: return 0.66f;
		case 3: return 1.0f;
		default: return 0.66f;
		}
	}

	/**
	 * Shared by H.264, VP9 and AV1: five levels from 0.0 to 1.0 in steps of 0.25, with 0.5 when
	 * nothing is selected.
	 */
	private float getQualityFfmpeg(final JComboBox<String> comboBox) {
		switch (comboBox.getSelectedIndex()) {
		case 0:
			return 0.0f;
		case 1:
			return 0.25f;
		case 2:
			return 0.5f;
		case 3:
			return 0.75f;
		case 4:
			return 1.0f;
		default: return 0.5f;
		}
	}
	
	// *** Methods ***

	private void setImageDirectory(File dir) {
		// The order matters only for state. The folder is remembered and persisted first, then
		// setText triggers checkPath, which rescans and refreshes the label and button.
		lastOpenDirectory = dir;
		prefs.setConvertInputDir(dir.getAbsolutePath());
		imageDir.setText(dir.getAbsolutePath());
	}

	private void updateInfoLabel() {
		// The isEnabled checks skip redundant setEnabled calls, so the button is toggled only when
		// its state actually changes.
		if (imgFiles == null) {
			infoLabel.setText("Please choose a directory containing image files.");
			if (btnConvert.isEnabled()) {
				btnConvert.setEnabled(false);
			}
		}
		else {
			// Worked example: 1900 files at 24 fps give 79.17, which rounds to 79 s, so minutes is
			// 1 and secs is 19, yielding "1 minute, 19 seconds.". Similarly, 1800 files at 30 fps
			// give "1 minute, 0 seconds.".
			int secs = (int) Math.round(imgFiles.length / (double)fpsSlider.getValue());
			int minutes = secs / 60;
			secs = secs - minutes * 60;
			StringBuilder lengthStr = new StringBuilder();
			if (minutes > 0) {
				if (minutes == 1) {
					lengthStr.append("1 minute, ");
				}
				else {
					lengthStr.append(minutes).append(" minutes, ");
				}
			}
			if (secs == 1) {
				lengthStr.append("1 second.");
			}
			else {
				lengthStr.append(secs).append(" seconds.");
			}
			// An empty folder gives a non-null empty array, so this reads "0 files" and Convert is
			// enabled.
			infoLabel.setText(imgFiles.length + " files, resulting movie length: " + lengthStr.toString());
			if ( ! btnConvert.isEnabled()) {
				btnConvert.setEnabled(true);
			}
		}
	}
}

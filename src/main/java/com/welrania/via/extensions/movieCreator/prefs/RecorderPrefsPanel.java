/*
 * Shows and edits movie-recording preferences: a group of format radio buttons with per-format
 * encoding and quality combos, a frames-per-second slider and an output directory picked through a
 * chooser. Every control's listener leads to updatePrefs, which reads the whole panel and writes
 * the chosen encoding, a quality float, the fps and the directory back into the RecorderPrefs it
 * was given. The constructor builds and lays out the controls, copies the stored values into them,
 * and only then sets the initialized flag, so listeners fired while loading write nothing. Quality
 * is stored as one float, and each combo maps it to and from its own index scale.
 */
package com.welrania.via.extensions.movieCreator.prefs;

import com.welrania.via.app.preferences.PreferencePanel;
import com.welrania.via.extensions.movieCreator.MovieWriter.Encoding;
import com.welrania.via.gui.ViaFileChooser;

import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

public class RecorderPrefsPanel extends JPanel implements PreferencePanel {

	private static final long serialVersionUID = 1L;

	public static final String PREFS_NAME = "Movies";

	/**
	 * Stays false until the constructor has copied every stored value into the controls, and stays
	 * false for good when prefs is null; updatePrefs writes nothing while it is false.
	 */
	private boolean initialized = false;

	/**
	 * May be null: the constructor then skips loading stored values, and the panel only shows its
	 * built-in defaults without ever saving them.
	 */
	private final RecorderPrefs prefs;

	/**
	 * Not user-editable: its text changes only through setImageDirectory or the stored output
	 * directory, and updatePrefs saves that text as it stands.
	 */
	private final JTextField movieDir;

	/**
	 * Shows the slider's current value; the slider's change listener keeps it in sync, and it
	 * starts at "24" to match the slider's initial value.
	 */
	private final JLabel lblFps;
	private final JSlider fpsSlider;

	/**
	 * These six buttons share one ButtonGroup and qtFormat starts selected, so only one is
	 * selected at a time and updatePrefs saves a single encoding.
	 */
	private final JRadioButton qtFormat;
	private final JRadioButton aviFormat;
	private final JRadioButton mp4Format;
	private final JRadioButton proresFormat;
	private final JRadioButton vp9Format;
	private final JRadioButton av1Format;

	private final JLabel qtQualityLabel;
	private final JComboBox<String> qtQuality;

	private final JLabel aviQualityLabel;
	private final JComboBox<String> aviQuality;

	private final JLabel proresQualityLabel;
	private final JComboBox<String> proresQuality;

	/**
	 * Only MOV, AVI and MP4 have an encoding choice; index 0 of each is the encoding whose quality
	 * combo is active, and updatePrefs maps each index to an Encoding constant.
	 */
	private final JComboBox<String> qtEncoding;
	private final JComboBox<String> aviEncoding;
	private final JComboBox<String> mp4Encoding;

	private final JLabel mp4QualityLabel;
	private final JComboBox<String> mp4Quality;

	private final JLabel vp9QualityLabel;
	private final JComboBox<String> vp9Quality;

	private final JLabel av1QualityLabel;
	private final JComboBox<String> av1Quality;

	/**
	 * Create the panel.
	 */
	public RecorderPrefsPanel(final RecorderPrefs prefs) {
		this.prefs = prefs;

		final JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder("Movie Format"));

		JLabel lblImageFolder = new JLabel("Movie Directory:");

		movieDir = new JTextField();
		movieDir.setEditable(false);
		movieDir.setColumns(10);

		JButton chooseImgDir = new JButton("Choose\u2026");

		// Outer layout: the titled format panel on top, stretching to the full width, with the
		// directory label, field and Choose button in a baseline-aligned row beneath it.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
						groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout
								.createParallelGroup(Alignment.TRAILING)
								.addComponent(panel, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
								.addGroup(groupLayout.createSequentialGroup().addComponent(lblImageFolder)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(movieDir, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(chooseImgDir)))
						.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap().addComponent(panel, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblImageFolder)
						.addComponent(movieDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(chooseImgDir))
				.addContainerGap()));

		// qtFormat is selected before any listener is attached, so no change event fires here; the
		// non-QuickTime controls below are disabled by hand to match this starting state.
		qtFormat = new JRadioButton("MOV (QuickTime)");
		qtFormat.setSelected(true);
		final ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(qtFormat);

		aviFormat = new JRadioButton("AVI");
		buttonGroup.add(aviFormat);

		mp4Format = new JRadioButton("MP4");
		buttonGroup.add(mp4Format);

		proresFormat = new JRadioButton("Apple ProRes");
		buttonGroup.add(proresFormat);

		vp9Format = new JRadioButton("VP9");
		buttonGroup.add(vp9Format);

		av1Format = new JRadioButton("AV1");
		buttonGroup.add(av1Format);

		// The code works with combo indices, not text, both when saving and when loading, so
		// reordering these entries changes which Encoding is saved and restored.
		qtEncoding = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] { "JPEG", "PNG", "Animation (RLE)" }));
		aviEncoding = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] { "JPEG", "PNG" }));
		aviEncoding.setEnabled(false);
		mp4Encoding = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] { "OpenH264", "JCodec" }));
		mp4Encoding.setEnabled(false);

		final JLabel lblQtEncoding = new JLabel("Encoding:");
		final JLabel lblAviEncoding = new JLabel("Encoding:");
		lblAviEncoding.setEnabled(false);
		final JLabel lblMp4Encoding = new JLabel("Encoding:");
		lblMp4Encoding.setEnabled(false);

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

		// The five-step quality combos share these labels and start at Medium (index 2), which
		// getQuality turns into 0.55.
		qtQuality = new JComboBox<>(
				new DefaultComboBoxModel<String>(new String[] { "Very Low", "Low", "Medium", "High", "Highest" }));
		qtQuality.setSelectedIndex(2);
		// Any quality pick re-saves all preferences through updatePrefs, not just the quality
		// value.
		qtQuality.addActionListener(e -> {
			updatePrefs();
		});

		aviQuality = new JComboBox<>(
				new DefaultComboBoxModel<String>(new String[] { "Very Low", "Low", "Medium", "High", "Highest" }));
		aviQuality.setEnabled(false);
		aviQuality.setSelectedIndex(2);
		aviQuality.addActionListener(e -> {
			updatePrefs();
		});

		// ProRes has four levels instead of five, so it goes through getQualityProRes and
		// getQualityIndexProRes; the default High entry (index 2) saves as 0.66.
		proresQuality = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] { "ProRes 422 Proxy (Low)",
				"ProRes 422 LT (Medium)", "ProRes 422 (High)", "ProRes 422 HQ (Highest)" }));
		proresQuality.setEnabled(false);
		proresQuality.setSelectedIndex(2);
		proresQuality.addActionListener(e -> {
			updatePrefs();
		});

		mp4Quality = new JComboBox<>(
				new DefaultComboBoxModel<String>(new String[] { "Very Low", "Low", "Medium", "High", "Highest" }));
		mp4Quality.setEnabled(false);
		mp4Quality.setSelectedIndex(2);
		mp4Quality.addActionListener(e -> {
			updatePrefs();
		});

		vp9Quality = new JComboBox<>(
				new DefaultComboBoxModel<String>(new String[] { "Very Low", "Low", "Medium", "High", "Highest" }));
		vp9Quality.setEnabled(false);
		vp9Quality.setSelectedIndex(2);
		vp9Quality.addActionListener(e -> {
			updatePrefs();
		});

		av1Quality = new JComboBox<>(
				new DefaultComboBoxModel<String>(new String[] { "Very Low", "Low", "Medium", "High", "Highest" }));
		av1Quality.setEnabled(false);
		av1Quality.setSelectedIndex(2);
		av1Quality.addActionListener(e -> {
			updatePrefs();
		});

		final JLabel lblFramesPerSecond = new JLabel("Frames per Second:");

		// A default JSlider starts at 0..100 with value 50; setting minimum, maximum and then 24
		// gives a 1..30 range with a tick for every value.
		fpsSlider = new JSlider();
		fpsSlider.setSnapToTicks(true);
		fpsSlider.setMajorTickSpacing(1);
		fpsSlider.setPaintTicks(true);
		fpsSlider.setMinimum(1);
		fpsSlider.setMaximum(30);
		fpsSlider.setValue(24);

		lblFps = new JLabel("24");

		// A ChangeListener runs on every change of the button's model, including losing selection
		// when another format is picked, so each listener both enables its own controls on select
		// and disables them on deselect, then saves.
		qtFormat.addChangeListener(e -> {
			lblQtEncoding.setEnabled(qtFormat.isSelected());
			qtEncoding.setEnabled(qtFormat.isSelected());
			// Quality applies only while the first encoding is chosen (JPEG here and for AVI,
			// OpenH264 for MP4); the other encodings leave the quality combo disabled.
			qtQualityLabel.setEnabled(qtFormat.isSelected() && (qtEncoding.getSelectedIndex() == 0));
			qtQuality.setEnabled(qtFormat.isSelected() && (qtEncoding.getSelectedIndex() == 0));
			updatePrefs();
		});

		aviFormat.addChangeListener(e -> {
			lblAviEncoding.setEnabled(aviFormat.isSelected());
			aviEncoding.setEnabled(aviFormat.isSelected());
			aviQualityLabel.setEnabled(aviFormat.isSelected() && (aviEncoding.getSelectedIndex() == 0));
			aviQuality.setEnabled(aviFormat.isSelected() && (aviEncoding.getSelectedIndex() == 0));
			updatePrefs();
		});

		mp4Format.addChangeListener(e -> {
			lblMp4Encoding.setEnabled(mp4Format.isSelected());
			mp4Encoding.setEnabled(mp4Format.isSelected());
			mp4QualityLabel.setEnabled(mp4Format.isSelected() && (mp4Encoding.getSelectedIndex() == 0));
			mp4Quality.setEnabled(mp4Format.isSelected() && (mp4Encoding.getSelectedIndex() == 0));
			updatePrefs();
		});

		// ProRes, VP9 and AV1 have no encoding combo, so selection alone turns their quality
		// controls on or off.
		proresFormat.addChangeListener(e -> {
			proresQualityLabel.setEnabled(proresFormat.isSelected());
			proresQuality.setEnabled(proresFormat.isSelected());
			updatePrefs();
		});

		vp9Format.addChangeListener(e -> {
			vp9QualityLabel.setEnabled(vp9Format.isSelected());
			vp9Quality.setEnabled(vp9Format.isSelected());
			updatePrefs();
		});

		av1Format.addChangeListener(e -> {
			av1QualityLabel.setEnabled(av1Format.isSelected());
			av1Quality.setEnabled(av1Format.isSelected());
			updatePrefs();
		});

		// Only the index is checked here; the user can change this combo only while it is enabled,
		// and the format listener enables it only while QuickTime is selected.
		qtEncoding.addActionListener(e -> {
			qtQualityLabel.setEnabled(qtEncoding.getSelectedIndex() == 0);
			qtQuality.setEnabled(qtEncoding.getSelectedIndex() == 0);
			updatePrefs();
		});

		aviEncoding.addActionListener(e -> {
			aviQualityLabel.setEnabled(aviEncoding.getSelectedIndex() == 0);
			aviQuality.setEnabled(aviEncoding.getSelectedIndex() == 0);
			updatePrefs();
		});

		mp4Encoding.addActionListener(e -> {
			mp4QualityLabel.setEnabled(mp4Encoding.getSelectedIndex() == 0);
			mp4Quality.setEnabled(mp4Encoding.getSelectedIndex() == 0);
			updatePrefs();
		});

		// Updates the numeric label before saving, so both the label and the stored fps follow
		// each slider move, including during a drag.
		fpsSlider.addChangeListener(e -> {
			lblFps.setText(Integer.toString(fpsSlider.getValue()));
			updatePrefs();
		});

		// A new chooser is built per click; a null result leaves the field and the preferences
		// unchanged.
		chooseImgDir.addActionListener(e -> {
			final ViaFileChooser fileChooser = new ViaFileChooser();
			final File f = fileChooser.selectDirectory();
			if (f != null) {
				setImageDirectory(f);
			}
		});

		// Inner layout: a left column of format buttons and the fps label, and a right column
		// holding the slider row above an encoding column and a quality column.
		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(gl_panel.createParallelGroup(Alignment.LEADING).addGroup(gl_panel
				.createSequentialGroup().addContainerGap()
				.addGroup(
						gl_panel.createParallelGroup(Alignment.LEADING).addComponent(qtFormat).addComponent(aviFormat)
								.addComponent(mp4Format).addComponent(proresFormat).addComponent(vp9Format)
								.addComponent(av1Format).addComponent(lblFramesPerSecond))
				.addPreferredGap(ComponentPlacement.UNRELATED)
				.addGroup(
						gl_panel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_panel.createSequentialGroup()
										.addComponent(fpsSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(lblFps))
								.addGroup(gl_panel.createSequentialGroup()
										.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
												.addGroup(gl_panel.createSequentialGroup().addComponent(lblQtEncoding)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(qtEncoding, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup().addComponent(lblAviEncoding)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(aviEncoding, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup().addComponent(lblMp4Encoding)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(mp4Encoding, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
												.addGroup(gl_panel.createSequentialGroup().addComponent(aviQualityLabel)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(aviQuality, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup().addComponent(qtQualityLabel)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(qtQuality, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup()
														.addComponent(proresQualityLabel)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(proresQuality, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup().addComponent(mp4QualityLabel)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(mp4Quality, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup().addComponent(vp9QualityLabel)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(vp9Quality, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addGroup(gl_panel.createSequentialGroup().addComponent(av1QualityLabel)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(av1Quality, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))));
		// Each format gets one baseline-aligned row with its own controls, in the order QuickTime,
		// AVI, MP4, ProRes, VP9, AV1, then the fps row; the trailing gap takes up spare height so
		// the rows stay at the top.
		gl_panel.setVerticalGroup(gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup().addContainerGap()
						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(qtFormat)
								.addComponent(qtEncoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(lblQtEncoding).addComponent(qtQualityLabel).addComponent(qtQuality,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(aviFormat)
								.addComponent(aviEncoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(lblAviEncoding).addComponent(aviQualityLabel).addComponent(aviQuality,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)

						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(mp4Format)
								.addComponent(mp4Encoding, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(lblMp4Encoding).addComponent(mp4QualityLabel).addComponent(mp4Quality,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)

						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(proresFormat)
								.addComponent(proresQualityLabel).addComponent(proresQuality, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(ComponentPlacement.RELATED)

						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(vp9Format)
								.addComponent(vp9QualityLabel).addComponent(vp9Quality, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE).addComponent(av1Format)
								.addComponent(av1QualityLabel).addComponent(av1Quality, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))

						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(gl_panel.createParallelGroup(Alignment.LEADING, false)
								.addComponent(lblFps, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(lblFramesPerSecond, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(fpsSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		panel.setLayout(gl_panel);
		setLayout(groupLayout);

		/* defaults */
		if (this.prefs != null) {
			// Loading fires the listeners above, but updatePrefs ignores them until initialized is
			// set at the end, so setting the fps here cannot save the QuickTime encoding that is
			// still selected before the stored encoding is applied.
			movieDir.setText(this.prefs.getOutputDir());
			// A stored fps outside 1..30 is clamped by the slider's range model, and the clamped
			// value is what gets saved on the next change.
			fpsSlider.setValue(this.prefs.getFps());

			// Each stored Encoding selects its format button and, where there is one, the matching
			// encoding index, the reverse of the mapping in updatePrefs; an encoding not listed
			// keeps QuickTime selected with its current encoding.
			switch (this.prefs.getEncoding()) {
			case MOV_JPEG:
				qtFormat.setSelected(true);
				qtEncoding.setSelectedIndex(0);
				break;
			case MOV_PNG:
				qtFormat.setSelected(true);
				qtEncoding.setSelectedIndex(1);
				break;
			case MOV_ANIMATION:
				qtFormat.setSelected(true);
				qtEncoding.setSelectedIndex(2);
				break;
			case AVI_JPEG:
				aviFormat.setSelected(true);
				aviEncoding.setSelectedIndex(0);
				break;
			case AVI_PNG:
				aviFormat.setSelected(true);
				aviEncoding.setSelectedIndex(1);
				break;
			case PRORES:
				proresFormat.setSelected(true);
				break;
			case JCODEC_H264:
				mp4Format.setSelected(true);
				mp4Encoding.setSelectedIndex(1);
				break;
			case FFMPEG_H264:
				mp4Format.setSelected(true);
				mp4Encoding.setSelectedIndex(0);
				break;
			case FFMPEG_VP9:
				vp9Format.setSelected(true);
				break;
			case FFMPEG_AV1:
				av1Format.setSelected(true);
			default:
				break;
			}

			// Only one quality float is stored, so every combo is set from it on its own scale;
			// 0.75, for example, shows as High (3) in the five-step combos and as ProRes 422 HQ
			// (3) in the ProRes combo, since 0.75 is not below 0.75.
			qtQuality.setSelectedIndex(getQualityIndex(this.prefs.getQuality()));
			aviQuality.setSelectedIndex(getQualityIndex(this.prefs.getQuality()));
			proresQuality.setSelectedIndex(getQualityIndexProRes(this.prefs.getQuality()));
			mp4Quality.setSelectedIndex(getQualityIndexFfmpeg(this.prefs.getQuality()));
			vp9Quality.setSelectedIndex(getQualityIndexFfmpeg(this.prefs.getQuality()));
			av1Quality.setSelectedIndex(getQualityIndexFfmpeg(this.prefs.getQuality()));

			// From here on every listener event saves the whole panel state.
			initialized = true;
		}

	}

	@Override
	public String getPreferenceName() {
		return PREFS_NAME;
	}

	@Override
	public Icon getPreferenceIcon() {
		return null;
	}

	@Override
	public JPanel getPanel() {
		return this;
	}

	@Override
	public void update() {
		/*
		 * not used!
		 */
	}

	/**
	 * Stores the absolute path of the chosen directory and saves right away.
	 */
	private void setImageDirectory(File dir) {
		movieDir.setText(dir.getAbsolutePath());
		updatePrefs();
	}

	/**
	 * Rebuilds every saved value from the current controls rather than only the one that changed:
	 * the selected format decides the encoding and which quality combo is read, then fps and
	 * output directory are written. It does nothing before initialization or without prefs.
	 */
	private void updatePrefs() {
		if (prefs != null && initialized) {
			// The format checks are independent ifs; since the ButtonGroup lets only one button be
			// selected, only one of these blocks runs per call.
			if (qtFormat.isSelected()) {
				switch (qtEncoding.getSelectedIndex()) {
				case 0:
					prefs.setEncoding(Encoding.MOV_JPEG);
					break;
				case 1:
					prefs.setEncoding(Encoding.MOV_PNG);
					break;
				case 2:
					prefs.setEncoding(Encoding.MOV_ANIMATION);
					break;
				default:
					// Reached when the combo's index is outside its entries, for example -1 when
					// nothing is selected; the exception leaves updatePrefs and the listener that
					// called it.
					throw new RuntimeException("Unsupported Encoding.");
				}
				prefs.setQuality(getQuality(qtQuality));
			}

			if (aviFormat.isSelected()) {
				switch (aviEncoding.getSelectedIndex()) {
				case 0:
					prefs.setEncoding(Encoding.AVI_JPEG);
					break;
				case 1:
					prefs.setEncoding(Encoding.AVI_PNG);
					break;
				default:
					throw new RuntimeException("Unsupported Encoding.");
				}
				prefs.setQuality(getQuality(aviQuality));
			}

			if (mp4Format.isSelected()) {
				switch (mp4Encoding.getSelectedIndex()) {
				case 0:
					// Index 0 (OpenH264) is saved as FFMPEG_H264 and index 1 (JCodec) as
					// JCODEC_H264; the constructor restores them with the same pairing.
					prefs.setEncoding(Encoding.FFMPEG_H264);
					break;
				case 1:
					prefs.setEncoding(Encoding.JCODEC_H264);
					break;
				default:
					throw new RuntimeException("Unsupported Encoding.");
				}
				prefs.setQuality(getQuality(mp4Quality));
			}

			if (proresFormat.isSelected()) {
				prefs.setEncoding(Encoding.PRORES);
				// ProRes alone uses the four-step scale, so its default index 2 saves 0.66 rather
				// than 0.55.
				prefs.setQuality(getQualityProRes(proresQuality));
			}

			if (vp9Format.isSelected()) {
				prefs.setEncoding(Encoding.FFMPEG_VP9);
				prefs.setQuality(getQuality(vp9Quality));
			}

			if (av1Format.isSelected()) {
				prefs.setEncoding(Encoding.FFMPEG_AV1);
				prefs.setQuality(getQuality(av1Quality));
			}

			// Written for every format, so an fps or directory change also re-saves the encoding
			// and quality above.
			prefs.setFps(fpsSlider.getValue());
			prefs.setOutputDir(movieDir.getText());
		}
	}

	/**
	 * Turns a five-step index into the centre of its band, 0.15 through 0.95 in steps of 0.2;
	 * getQualityIndex's cut-offs at 0.25, 0.45, 0.65 and 0.85 lie halfway between these, so saving
	 * and reloading gives back the same index.
	 */
	private float getQuality(final JComboBox comboBox) {
		switch (comboBox.getSelectedIndex()) {
		case 0:
			return 0.15f;
		case 1:
			return 0.35f;
		case 2:
			return 0.55f;
		case 3:
			return 0.75f;
		case 4:
			return 0.95f;
		}

		// Index -1 (no selection) or any other unlisted index falls back to Medium's 0.55.
		return 0.55f;
	}

	/**
	 * Maps the four ProRes levels to 0, 0.33, 0.66 and 1; an unlisted index falls back to 0.66,
	 * the value of the default High entry.
	 */
	private float getQualityProRes(final JComboBox comboBox) {
		switch (comboBox.getSelectedIndex()) {
		case 0:
			return 0f;
		case 1:
			return 0.33f;
		case 2:
			return 0.66f;
		case 3:
			return 1f;
		}

		return 0.66f;
	}

	/**
	 * Reverse of getQuality for the QuickTime and AVI combos: 0.55 is not below 0.45 but is below
	 * 0.65, so it gives 2 (Medium); values at or above 0.85, including those above 1, give
	 * Highest, and negative values give Very Low.
	 */
	private int getQualityIndex(final float quality) {

		if (quality < 0.25f) {
			return 0;
		} else if (quality < 0.45f) {
			return 1;
		} else if (quality < 0.65f) {
			return 2;
		} else if (quality < 0.85f) {
			return 3;
		}

		return 4;
	}

	/**
	 * Reverse of getQualityProRes with cut-offs at 0.25, 0.50 and 0.75: 0.33 gives 1 and 0.66
	 * gives 2, so ProRes values come back unchanged; a five-step value such as 0.55 also lands on
	 * 2.
	 */
	private int getQualityIndexProRes(final float quality) {

		if (quality < 0.25f) {
			return 0;
		} else if (quality < 0.50f) {
			return 1;
		} else if (quality < 0.75f) {
			return 2;
		}

		return 3;
	}

	/**
	 * Index mapping for the MP4, VP9 and AV1 combos. For example, 0.15 gives
	 * 0, 0.35 gives 1, 0.55 gives 2 and 0.75 gives 3. A value of 0.85 or above gives index 4.
	 */
	private int getQualityIndexFfmpeg(final float quality) {

		// Same five indices as getQualityIndex but with cut-offs at 0.50 and 0.75 instead of 0.45
		// and 0.65, so a saved ProRes value of 0.66 reads as Medium here and as High in the
		// QuickTime and AVI combos.
		if (quality < 0.25f) {
			return 0;
		} else if (quality < 0.50f) {
			return 1;
		} else if (quality < 0.75f) {
			return 2;
		} else if (quality < 0.85f) {
			return 3;
		}

		return 4;
	}
}

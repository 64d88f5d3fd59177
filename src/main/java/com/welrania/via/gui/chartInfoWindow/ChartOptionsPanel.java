/*
 * Row of export controls for a JFreeChart: width and height fields that default to 800 by 600,
 * plus PNG and PDF buttons. Each button asks for a target file through getFile, which remembers
 * the chosen folder under the "chartinfo" key, and then renders the current chart at the typed
 * size. setChart swaps the chart the buttons act on, because the listeners read the field on every
 * click. Errors are printed to the error stream rather than shown to the user.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.via.ViaModel;
import com.welrania.via.gui.ViaFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;

public class ChartOptionsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private final ViaModel model;
	private JFreeChart chart;
	
	/**
	 * These are free-text fields; their contents are parsed only when a button is pressed.
	 */
	private final JTextField width;
	private final JTextField height;

	public ChartOptionsPanel(JFreeChart chart, ViaModel model) {
		this.model = model;
		this.chart = chart;
		
		setOpaque(false);
		
		JLabel lblExport = new JLabel("Export:");
		
		width = new JTextField();
		width.setText("800");
		width.setColumns(5);
		
		JLabel lblX = new JLabel("x");
		
		height = new JTextField();
		height.setText("600");
		height.setColumns(5);
		
		JLabel lblPx = new JLabel("px");
		
		JButton btnPng = new JButton("PNG");
		btnPng.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					File file = getFile("png", "Image Files, *.png");
					if (file != null) {
						// The PNG is written with alpha encoding on and compression level 9.
						// Non-numeric size text makes parseInt throw NumberFormatException, which
						// this IOException handler does not catch.
						ChartUtils.saveChartAsPNG(file, ChartOptionsPanel.this.chart, Integer.parseInt(width.getText()), Integer.parseInt(height.getText()), null, true, 9);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		JButton btnPdf = new JButton("PDF");
		btnPdf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					File file = getFile("pdf", "Adobe PDF, *.pdf");
					if (file != null) {
						saveChartAsPDF(file, ChartOptionsPanel.this.chart, Integer.parseInt(width.getText()), Integer.parseInt(height.getText()));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			
		});
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblExport)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(width, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblX)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(height, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblPx)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnPng)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnPdf))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblExport)
						.addComponent(width, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblX)
						.addComponent(height, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPx)
						.addComponent(btnPng)
						.addComponent(btnPdf)))
		);
		setLayout(groupLayout);
	}
	
	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}

	/**
	 * Returns null when the chooser yields no file. Only an actual choice updates the remembered
	 * folder, which is taken from the file's parent directory.
	 */
	File getFile(String fileEnding, String description) {
		ViaFileChooser dlg = new ViaFileChooser();
		dlg.addFileFilter(fileEnding, description, new String[] { fileEnding });
		dlg.setInitialDirectory(model.getPreferences().getRecentPath("chartinfo"));
		File f = dlg.saveFile();
		if (f != null) {
			model.getPreferences().setRecentPath("chartinfo", f.getParentFile().getAbsolutePath());
		}
		return f;
	}

	/**
	 * A null chart writes nothing and creates no file. Otherwise the chart is drawn into the
	 * Graphics2D that Swing2PDF supplies, over a rectangle exactly width by height, for example
	 * 0,0 to 800,600 with the defaults.
	 */
	void saveChartAsPDF(File file, JFreeChart chart, int width, int height) throws Exception {
		if (chart != null) {
			BufferedOutputStream out = null;
			out = new BufferedOutputStream(new FileOutputStream(file));
			Swing2PDF pdf = new Swing2PDF(out, width, height);
			Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);
			// A null ChartRenderingInfo means no rendering details are collected.
			chart.draw(pdf.getGraphics2D(), r2D,  null);
			pdf.close();
		}
	}
}

/*
 * Lets the user pair a point on the raster image with a model coordinate, keeps these pairs in a
 * MappedPositionsPanel, and fits an affine transform from the active pairs that is then installed
 * on the GeoReferenceLayer. doQuery snaps a clicked position to the nearest pair endpoint within
 * 15 screen pixels and remembers it as the last selected point. setModelCoordinate and
 * setImageCoordinate fill both the text fields and the pending modelX, modelY, imageX and imageY
 * values, which the "Use Assignment" button turns into a new pair. draw renders every pair as a
 * line from its transformed image point to its model point, with a circle at each end.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.geometry.Position2D;
import org.geotools.referencing.operation.builder.AffineTransformBuilder;
import org.geotools.referencing.operation.builder.MappedPosition;
import org.geotools.referencing.operation.transform.AffineTransform2D;

import processing.core.PApplet;
import processing.core.PMatrix;

public class CoordinateAssignment implements QueryHandler {

	private final static String name = "Assign coordinates";

	private final ViaModel model;
	private final GeoReferenceLayer layer;

	private final JPanel settingsPanel;
	private final MappedPositionsPanel mappedPositionsPanel;

	private JTextField nameField;
	private JTextField textFieldModelX;
	private JTextField textFieldModelY;
	private JTextField textFieldImageX;
	private JTextField textFieldImageY;

	/**
	 * Pending coordinates of the pair being entered; NaN means not yet set. They change only
	 * through a parsed text field (Enter or focus loss) or the two set...Coordinate methods, and
	 * they keep their values after a pair is added.
	 */
	private double modelX = Double.NaN;
	private double modelY = Double.NaN;
	private double imageX = Double.NaN;
	private double imageY = Double.NaN;

	private JCheckBox showAssignmentsCheckBox;

	/**
	 * Model circles, image circles and connecting lines each have an active and an inactive color
	 * that differ only in alpha (255 versus 95).
	 */
	private int modelColorActive = ColorUtils.color2int(255, 0, 0, 255);
	private int imageColorActive = ColorUtils.color2int(0, 0, 255, 255);
	private int lineColorActive = ColorUtils.color2int(255, 128, 0, 255);
	private int modelColorInactive = ColorUtils.color2int(255, 0, 0, 95);
	private int imageColorInactive = ColorUtils.color2int(0, 0, 255, 95);
	private int lineColorInactive = ColorUtils.color2int(255, 128, 0, 95);

	/**
	 * Endpoint found by the last doQuery that snapped, or null when that query did not snap or
	 * after resetLastSelectedPoint.
	 */
	private NearestMappingPoint lastPoint = null;
	/**
	 * Pair drawn on top of the stored ones, always in active colors; null draws nothing extra.
	 */
	private MappedPosition draggedPosition;

	public CoordinateAssignment(ViaModel model, GeoReferenceLayer layer) {
		this.model = model;
		this.layer = layer;
		this.mappedPositionsPanel = new MappedPositionsPanel(this.model);
		settingsPanel = createSettingsPanel();
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Snaps to the nearest stored endpoint when it lies under 15 screen pixels from the click,
	 * measured on screen so the radius is the same at any zoom; otherwise the result is the raw
	 * clicked model position. Either way lastPoint is updated, so a later caller can tell whether
	 * a pair endpoint was hit.
	 */
	@Override
	public QueryResult doQuery(final Position position) {

		// With no stored pairs, mappedPosition stays null and these stay NaN, which makes
		// distScreen NaN; NaN < 15 is false, so the else branch is taken.
		double nearestX = Double.NaN;
		double nearestY = Double.NaN;

		NearestMappingPoint nearest = getNearest(position.modelX, position.modelY);
		if (nearest.mappedPosition != null) {
			nearestX = nearest.x;
			nearestY = nearest.y;
		}

		double mouseXScreen = model.getView().modelToScreenX(position.modelX, position.modelY);
		double mouseYScreen = model.getView().modelToScreenY(position.modelX, position.modelY);

		double nearestXScreen = model.getView().modelToScreenX(nearestX, nearestY);
		double nearestYScreen = model.getView().modelToScreenY(nearestX, nearestY);

		// E.g. click at screen (100, 100) and endpoint at (109, 112): sqrt(81 + 144) = 15, which
		// is not under 15, so no snap.
		double distScreen = Math.sqrt(Math.pow(mouseXScreen - nearestXScreen, 2.0) + Math.pow(mouseYScreen - nearestYScreen, 2.0));

		if (distScreen < 15.0) {
			lastPoint = nearest;
			return new CoordinateQueryResult(model, nearestX, nearestY, this);
		} else {
			lastPoint = null;
			return new CoordinateQueryResult(model, position.modelX, position.modelY, this);
		}

	}

	@Override
	public QueryResult doQuery(final Position position1, final Position position2) {
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	@Override
	public JComponent quickQuery(final Position position) {
		return null;
	}

	public GeoReferenceLayer getLayer() {
		return layer;
	}

	public MappedPositionsPanel getMappedPositionsPanel() {
		return mappedPositionsPanel;
	}

	/**
	 * Result of getNearest: the pair owning the closest endpoint, isTarget true for its model
	 * (target) end and false for its image (source) end, and x/y that endpoint's position in model
	 * coordinates. mappedPosition stays null and the coordinates NaN when no pairs exist.
	 */
	static class NearestMappingPoint {
		MappedPosition mappedPosition = null;
		boolean isTarget = true;
		double x = Double.NaN;
		double y = Double.NaN;
	}

	void resetLastSelectedPoint() {
		lastPoint = null;
	}

	NearestMappingPoint getLastSelectedPoint() {
		return lastPoint;
	}

	/**
	 * Finds the stored pair by identity (==, not equals) and copies the new source and target into
	 * that same object, so references held by lastPoint or elsewhere keep pointing at the updated
	 * pair. If no stored pair matches, only the repaint happens.
	 */
	void updateMappedPosition(MappedPosition originalPosition, MappedPosition newPosition) {
		for (MappedPositionData data : mappedPositionsPanel.mappedPositions) {
			if (data.mappedPosition == originalPosition) {
				data.mappedPosition.setSource(newPosition.getSource());
				data.mappedPosition.setTarget(newPosition.getTarget());
				data.updateTableEntries();
			}
		}
		mappedPositionsPanel.repaint();

	}

	/**
	 * Linear search over both endpoints of every pair by Euclidean distance in model coordinates.
	 * Targets are checked first, and an image endpoint replaces the current best only when
	 * strictly closer, so on a tie the model endpoint wins.
	 */
	private NearestMappingPoint getNearest(double x, double y) {

		double minDist = Double.MAX_VALUE;
		NearestMappingPoint nearest = new NearestMappingPoint();

		for (MappedPositionData mappedPosition : mappedPositionsPanel.mappedPositions) {

			double xModel = mappedPosition.mappedPosition.getTarget().getCoordinate()[0];
			double yModel = mappedPosition.mappedPosition.getTarget().getCoordinate()[1];

			double dist = Math.sqrt(Math.pow(x - xModel, 2.0) + Math.pow(y - yModel, 2.0));

			if (dist < minDist) {
				minDist = dist;
				nearest.mappedPosition = mappedPosition.mappedPosition;
				nearest.isTarget = true;
				nearest.x = xModel;
				nearest.y = yModel;
			}

		}

		for (MappedPositionData mappedPosition : mappedPositionsPanel.mappedPositions) {

			double xImage = mappedPosition.mappedPosition.getSource().getCoordinate()[0];
			double yImage = mappedPosition.mappedPosition.getSource().getCoordinate()[1];

			Point2D src = new Point2D.Double(xImage, yImage);
			Point2D dst = new Point2D.Double();

			// The image point passes through the layer transform. When the layer is georeferenced
			// the result is already in model coordinates; otherwise it is treated as a screen
			// position and converted back through the view, so both passes compare in the same
			// space.
			layer.getTransformation().transform(src, dst);

			double xImageTrans;
			double yImageTrans;

			if (layer.isGeoReferenced()) {
				xImageTrans = dst.getX();
				yImageTrans = dst.getY();
			} else {
				xImageTrans = model.getView().screenToModelX(dst.getX(), dst.getY());
				yImageTrans = model.getView().screenToModelY(dst.getX(), dst.getY());
			}

			double dist = Math.sqrt(Math.pow(x - xImageTrans, 2.0) + Math.pow(y - yImageTrans, 2.0));

			if (dist < minDist) {
				minDist = dist;
				nearest.mappedPosition = mappedPosition.mappedPosition;
				nearest.isTarget = false;
				nearest.x = xImageTrans;
				nearest.y = yImageTrans;
			}

		}

		return nearest;

	}

	/**
	 * Builds an eight-row GridBag form: name, model X/Y, image X/Y, the add button, the visibility
	 * checkbox, the pair table, and the create and reset transformation buttons. Text field
	 * listeners are attached last, once all four fields exist.
	 */
	private JPanel createSettingsPanel() {

		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		panel.add(new JLabel("Name: "));

		nameField = new JTextField("Assignment 1");
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(nameField, c);

		c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 1;
		panel.add(new JLabel("Model: "), c);

		textFieldModelX = new JTextField("");
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(textFieldModelX, c);

		JLabel label = new JLabel(" / ");
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(label, c);

		textFieldModelY = new JTextField("");
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.gridx = 3;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(textFieldModelY, c);

		c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 2;
		panel.add(new JLabel("Image: "), c);

		textFieldImageX = new JTextField("");
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(textFieldImageX, c);

		label = new JLabel(" / ");
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(label, c);

		textFieldImageY = new JTextField("");
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.gridx = 3;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(textFieldImageY, c);

		JButton btnUseAssignment = new JButton("Use Assignment");
		btnUseAssignment.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				// A pair is added only when all four pending values are numbers and all five
				// fields hold text. Because the pending values are not reset after an add, the
				// emptiness checks on the cleared coordinate fields are what stop a second click
				// from adding the same pair again.
				if (Double.isNaN(modelX) || Double.isNaN(modelY) || Double.isNaN(imageX) || Double.isNaN(imageY)) {
					return;
				}

				if (nameField.getText().isEmpty()) {
					return;
				}

				if (textFieldImageX.getText().isEmpty()) {
					return;
				}

				if (textFieldImageY.getText().isEmpty()) {
					return;
				}

				if (textFieldModelX.getText().isEmpty()) {
					return;
				}

				if (textFieldModelY.getText().isEmpty()) {
					return;
				}

				// The image position is the source and the model position the target, so the
				// fitted transform maps image coordinates to model coordinates; both use a null
				// coordinate reference system.
				org.geotools.api.geometry.Position image = new Position2D(null, imageX, imageY);
				org.geotools.api.geometry.Position model = new Position2D(null, modelX, modelY);

				mappedPositionsPanel.addMappedPosition(new MappedPosition(image, model), nameField.getText(), true);
				// The next suggested name is one past the new count, e.g. after the third pair it
				// reads "Assignment 4".
				nameField.setText("Assignment " + (mappedPositionsPanel.getNumMappedPositions() + 1));

				textFieldImageX.setText("");
				textFieldImageY.setText("");
				textFieldModelX.setText("");
				textFieldModelY.setText("");

				// The local variable model above shadows the field, so the outer instance is named
				// explicitly to reach the view.
				CoordinateAssignment.this.model.getView().requestRedraw();
			}
		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 4;
		panel.add(btnUseAssignment, c);

		showAssignmentsCheckBox = new JCheckBox("Show assignments", true);
		showAssignmentsCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				model.getView().requestRedraw();
			}
		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(showAssignmentsCheckBox, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 4;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(mappedPositionsPanel, c);

		JButton btnCreateTransformation = new JButton("Create Transformation");
		btnCreateTransformation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				// An affine transform has six unknowns and each pair gives two equations, so at
				// least three active pairs are needed.
				List<MappedPosition> active = mappedPositionsPanel.getActiveMappedPositions();
				if (active.size() < 3) {
					JOptionPane.showMessageDialog(btnCreateTransformation,
							"To create the transformation matrix, at least three active assignments are required.");
					return;
				}

				AffineTransformBuilder atb = new AffineTransformBuilder(active);

				try {

					// Any failure here, including a builder exception or a result that is not an
					// AffineTransform2D, lands in the catch and only shows a message;
					// setTransformation is the last step, so the layer keeps its previous
					// transformation.
					MathTransform mt = atb.getMathTransform();
					AffineTransform2D at2D = (AffineTransform2D) mt;
					double m00 = at2D.getMatrix().getElement(0, 0);
					double m01 = at2D.getMatrix().getElement(0, 1);
					double m02 = at2D.getMatrix().getElement(0, 2);
					double m10 = at2D.getMatrix().getElement(1, 0);
					double m11 = at2D.getMatrix().getElement(1, 1);
					double m12 = at2D.getMatrix().getElement(1, 2);

					// AffineTransform takes its arguments column by column (m00, m10, m01, m11,
					// m02, m12), hence the reordering of the row-major elements read above.
					AffineTransform transform = new AffineTransform(m00, m10, m01, m11, m02, m12);

					layer.setTransformation(transform);

				} catch (Exception e1) {
					JOptionPane.showMessageDialog(btnCreateTransformation,
							"Select assignments cannot be used to create a valid transformation matrix.");
				}

			}
		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 4;
		panel.add(btnCreateTransformation, c);

		JButton btnResetTransformation = new JButton("Reset Transformation");
		btnResetTransformation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				layer.resetGeoReferenced();
			}
		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 4;
		panel.add(btnResetTransformation, c);

		createTextFieldActionListeners();
		createTextFieldFocusListeners();

		return panel;
	}

	/**
	 * Parses a field when Enter is pressed. Invalid text is cleared while the pending value keeps
	 * its previous number; the emptiness check in "Use Assignment" then refuses the add until
	 * valid text is entered.
	 */
	private void createTextFieldActionListeners() {

		textFieldModelX.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					double value = Double.parseDouble(textFieldModelX.getText());
					modelX = value;
				} catch (NumberFormatException nfe) {
					textFieldModelX.setText("");
				}
			}
		});

		textFieldModelY.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					double value = Double.parseDouble(textFieldModelY.getText());
					modelY = value;
				} catch (NumberFormatException nfe) {
					textFieldModelY.setText("");
				}
			}
		});

		textFieldImageX.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					double value = Double.parseDouble(textFieldImageX.getText());
					imageX = value;
				} catch (NumberFormatException nfe) {
					textFieldImageX.setText("");
				}
			}
		});

		textFieldImageY.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					double value = Double.parseDouble(textFieldImageY.getText());
					imageY = value;
				} catch (NumberFormatException nfe) {
					textFieldImageY.setText("");
				}
			}
		});

	}

	/**
	 * Same parsing as the action listeners, run when a field loses focus, so a value typed without
	 * pressing Enter is still picked up once focus moves elsewhere.
	 */
	private void createTextFieldFocusListeners() {

		textFieldModelX.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					double value = Double.parseDouble(textFieldModelX.getText());
					modelX = value;
				} catch (NumberFormatException nfe) {
					textFieldModelX.setText("");
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		textFieldModelY.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					double value = Double.parseDouble(textFieldModelY.getText());
					modelY = value;
				} catch (NumberFormatException nfe) {
					textFieldModelY.setText("");
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		textFieldImageX.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					double value = Double.parseDouble(textFieldImageX.getText());
					imageX = value;
				} catch (NumberFormatException nfe) {
					textFieldImageX.setText("");
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		textFieldImageY.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					double value = Double.parseDouble(textFieldImageY.getText());
					imageY = value;
				} catch (NumberFormatException nfe) {
					textFieldImageY.setText("");
				}
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
		});

	}

	/**
	 * Shows the value truncated to six significant digits while the pending value keeps full
	 * precision. If the field later fires its Enter or focus-lost handler, the pending value is
	 * replaced by the truncated text.
	 */
	void setModelCoordinate(double x, double y) {
		modelX = x;
		modelY = y;
		textFieldModelX.setText(formatToSignificant(x, 6));
		textFieldModelY.setText(formatToSignificant(y, 6));
	}

	/**
	 * Image counterpart of setModelCoordinate, with the same truncation.
	 */
	void setImageCoordinate(double x, double y) {
		imageX = x;
		imageY = y;
		textFieldImageX.setText(formatToSignificant(x, 6));
		textFieldImageY.setText(formatToSignificant(y, 6));
	}

	/**
	 * Truncates toward zero to the given number of significant digits and prints without an
	 * exponent, e.g. 123.456789 with 6 digits gives "123.456" and -0.0001234567 gives
	 * "-0.000123456". NaN or infinite input makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	private String formatToSignificant(double value, int significant) {
		MathContext mathContext = new MathContext(significant, RoundingMode.DOWN);
		BigDecimal bigDecimal = new BigDecimal(value, mathContext);
		return bigDecimal.toPlainString();
	}

	/**
	 * Draws nothing when "Show assignments" is unchecked; otherwise each stored pair in its own
	 * active state, then the dragged pair, if any, on top.
	 */
	public void draw(ViaDrawer drawer) {

		if (!showAssignmentsCheckBox.isSelected()) {
			return;
		}

		for (MappedPositionData data : mappedPositionsPanel.mappedPositions) {
			drawMappedPosition(drawer, data.mappedPosition, data.isActive);
		}

		if (draggedPosition != null) {
			drawMappedPosition(drawer, draggedPosition, true);
		}

	}

	void setDraggedPosition(MappedPosition draggedPosition) {
		this.draggedPosition = draggedPosition;
	}

	/**
	 * The image endpoint and connecting line are drawn inside a pushed matrix and the model
	 * endpoint after popMatrix. pushStyle/popStyle keep these stroke settings from leaking into
	 * other drawing.
	 */
	void drawMappedPosition(ViaDrawer drawer, MappedPosition mappedPosition, boolean isActive) {

		PApplet p = drawer.getPGraphics();

		p.pushStyle();

		float zoomLevel;
		// For a georeferenced layer, drawing stays in model coordinates, so stroke and circle size
		// are divided by the zoom to look the same on screen. Otherwise the matrix is reset below
		// and no scaling is needed.
		if (layer.isGeoReferenced()) {
			zoomLevel = drawer.getPainter().getZoomLevel();
		} else {
			zoomLevel = 1.0f;
		}

		p.strokeWeight(3 / zoomLevel);
		p.noFill();

		AffineTransform transform = layer.getTransformation();

		p.pushMatrix();
		PMatrix matrix = p.getMatrix();
		float[] entries = matrix.get(null);

		// The current matrix is captured before the reset, its first six entries taken as a
		// row-major 2x3 matrix, so the model end of the line can still be placed after the reset.
		AffineTransform viewTransform = new AffineTransform(entries[0], entries[3], entries[1], entries[4], entries[2], entries[5]);
		if (!layer.isGeoReferenced()) {
			p.resetMatrix();
		}

		if (isActive) {
			p.stroke(lineColorActive);
		} else {
			p.stroke(lineColorInactive);
		}

		double xFrom = mappedPosition.getSource().getCoordinate()[0];
		double yFrom = mappedPosition.getSource().getCoordinate()[1];
		// Through the layer transform the image point lands in screen coordinates matching the
		// reset matrix when not georeferenced, and in model coordinates when georeferenced.
		Point2D transFrom = transform.transform(new Point2D.Double(xFrom, yFrom), null);

		double xTo = mappedPosition.getTarget().getCoordinate()[0];
		double yTo = mappedPosition.getTarget().getCoordinate()[1];
		Point2D transTo = viewTransform.transform(new Point2D.Double(xTo, yTo), null);

		// Both ends must be in the same space: after the reset the model end goes through
		// viewTransform, while in the georeferenced case the raw model coordinate already fits the
		// current matrix.
		if (!layer.isGeoReferenced()) {
			p.line((float) transFrom.getX(), (float) transFrom.getY(), (float) transTo.getX(), (float) transTo.getY());
		} else {
			p.line((float) transFrom.getX(), (float) transFrom.getY(), (float) xTo, (float) yTo);
		}

		if (isActive) {
			p.stroke(imageColorActive);
		} else {
			p.stroke(imageColorInactive);
		}

		double x = mappedPosition.getSource().getCoordinate()[0];
		double y = mappedPosition.getSource().getCoordinate()[1];

		Point2D trans = transform.transform(new Point2D.Double(x, y), null);

		p.ellipse((float) trans.getX(), (float) trans.getY(), 10 / zoomLevel, 10 / zoomLevel);

		p.popMatrix();

		// After popMatrix the view matrix is back, so the model circle is scaled by the real zoom
		// whatever the layer state.
		zoomLevel = drawer.getPainter().getZoomLevel();

		p.strokeWeight(3 / zoomLevel);

		if (isActive) {
			p.stroke(modelColorActive);
		} else {
			p.stroke(modelColorInactive);
		}

		double x1 = mappedPosition.getTarget().getCoordinate()[0];
		double y1 = mappedPosition.getTarget().getCoordinate()[1];

		p.ellipse((float) x1, (float) y1, 10 / zoomLevel, 10 / zoomLevel);

		p.popStyle();

	}
}

/*
 * A modal dialog for editing a custom time range as two HH:MM:SS fields. show loads the current
 * bounds from a ViaTimeModel and displays the dialog. OK hides the dialog, parses the filled
 * fields and passes both bounds to setCustomTimeRange on the model given to the constructor. NaN
 * stands for an empty field, meaning the default time. Cancel only hides the dialog.
 */
package com.welrania.via.gui;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.ViaTimeModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class CustomTimeRangeDialog extends EscapeDialog {

  private static final long serialVersionUID = 1L;
  private final JPanel contentPanel = new JPanel();
  private JFormattedTextField maxTime;
  private JFormattedTextField minTime;

  /**
   * Create the dialog.
   */
  public CustomTimeRangeDialog(final ViaTimeModel model) {
    setModal(true);
    setResizable(false);
    setIconImages(ViaResource.getWindowIcons());
    setTitle("Set Custom Time Range");
    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(contentPanel, BorderLayout.CENTER);


    GridBagLayout gbl_contentPanel = new GridBagLayout();
    gbl_contentPanel.columnWidths = new int[]{0, 0, 0, 0};
    gbl_contentPanel.rowHeights = new int[]{0, 0, 0};
    // Columns 0 and 2 share the spare width equally, while the dash column stays at its preferred
    // size.
    gbl_contentPanel.columnWeights = new double[]{1.0, 0.0, 1.0, Double.MIN_VALUE};
    gbl_contentPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    contentPanel.setLayout(gbl_contentPanel);
    
    // If the mask is rejected, this stays null and both fields are created without a formatter
    // factory.
    DefaultFormatterFactory format = null;
    try {
	MaskFormatter formatter = new MaskFormatter("##:##:##") {
	  private static final long serialVersionUID = 1L;

	  // A mask holding only placeholders commits as null, so the bound goes back to the default.
	  @Override
	  public Object stringToValue(String value) throws ParseException {
	    // For example, the empty mask "  :  :  " becomes "" once the colons are removed and it is
	    // trimmed.
	    if (value == null || value.replace(":", "").trim().isEmpty())
	      return null;
	    return super.stringToValue(value);
	  }
	};
	// A String value class makes getValue return the masked text with its colons, such as
	// "01:30:00", which the OK handler casts to String.
	formatter.setValueClass(String.class);
	format = new DefaultFormatterFactory(formatter);
    } catch (ParseException e1) {
	e1.printStackTrace();
    }
    
    minTime = new JFormattedTextField(format);
    minTime.setToolTipText("Custom Start Time (HH:MM:SS)");
    minTime.setHorizontalAlignment(SwingConstants.CENTER);
    GridBagConstraints gbc_minTime = new GridBagConstraints();
    gbc_minTime.anchor = GridBagConstraints.EAST;
    gbc_minTime.insets = new Insets(0, 0, 5, 5);
    gbc_minTime.gridx = 0;
    gbc_minTime.gridy = 0;
    contentPanel.add(minTime, gbc_minTime);
    minTime.setColumns(10);
    
    JLabel label = new JLabel("-");
    GridBagConstraints gbc_label = new GridBagConstraints();
    gbc_label.insets = new Insets(0, 0, 5, 5);
    gbc_label.anchor = GridBagConstraints.EAST;
    gbc_label.gridx = 1;
    gbc_label.gridy = 0;
    contentPanel.add(label, gbc_label);
    
    maxTime = new JFormattedTextField(format);
    maxTime.setToolTipText("Custom End Time (HH:MM:SS)");
    maxTime.setHorizontalAlignment(SwingConstants.CENTER);
    GridBagConstraints gbc_maxTime = new GridBagConstraints();
    gbc_maxTime.anchor = GridBagConstraints.WEST;
    gbc_maxTime.insets = new Insets(0, 0, 5, 0);
    gbc_maxTime.gridx = 2;
    gbc_maxTime.gridy = 0;
    contentPanel.add(maxTime, gbc_maxTime);
    maxTime.setColumns(10);
    
    JLabel lblLeaveFieldsEmpty = new JLabel("Leave fields empty for default times");
    lblLeaveFieldsEmpty.setFont(UIManager.getFont("ToolTip.font"));
    GridBagConstraints gbc_lblLeaveFieldsEmpty = new GridBagConstraints();
    gbc_lblLeaveFieldsEmpty.gridwidth = 3;
    gbc_lblLeaveFieldsEmpty.gridx = 0;
    gbc_lblLeaveFieldsEmpty.gridy = 1;
    contentPanel.add(lblLeaveFieldsEmpty, gbc_lblLeaveFieldsEmpty);
    {
      JPanel buttonPane = new JPanel();
      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
	JButton cancelButton = new JButton("Cancel");
	buttonPane.add(cancelButton);
	cancelButton.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent e) {
	    CustomTimeRangeDialog.this.setVisible(false);
	  }
	});
      }
      {
	JButton okButton = new JButton("OK");
	buttonPane.add(okButton);
	// Pressing Enter in the dialog triggers OK.
	getRootPane().setDefaultButton(okButton);
	okButton.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent e) {
	    CustomTimeRangeDialog.this.setVisible(false);
	    // NaN remains for any empty field, telling the model to use the default for that bound.
	    float min = Float.NaN;
	    float max = Float.NaN;
	    String text = (String)minTime.getValue();
	    if (text != null)
	      min = Time.parseTime(text).floatValue();
	    text = (String)maxTime.getValue();
	    if (text != null)
	      max = Time.parseTime(text).floatValue();
            model.setCustomTimeRange(min, max);
	  }
	});
      }
    }
    pack();
  }

  public void show(JFrame parent, ViaTimeModel model) {
    // A NaN bound shows as an empty field; any other value is written back in the text form that
    // parseTime reads.
    float time = model.getCustomMinTime();
    if (Float.isNaN(time))
      minTime.setValue(null);
    else
      minTime.setValue(Time.writeTime(time));

    time = model.getCustomMaxTime();
    if (Float.isNaN(time))
      maxTime.setValue(null);
    else
      maxTime.setValue(Time.writeTime(time));

    // Centering happens only when a parent frame is given; otherwise the dialog keeps its current
    // position.
    if (parent != null)
      SwingUtils.centerFrameOnParent(this, parent);
    setVisible(true);
  }
}

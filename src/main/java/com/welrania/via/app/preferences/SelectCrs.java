/*
 * Runs a modal dialog in which the user names a coordinate reference system and types its WKT or
 * authority code, and returns the pair as a KnownCrs. A document listener on the text area runs
 * CoordinateTransformationFactory.findCRS on every edit: a match shows the CRS name, remembers the
 * text in identifiedCrsString and enables OK, and a rejected text shows "not recognized" and
 * disables OK. getCRS prefills the fields and shows the dialog, which blocks until OK or Cancel
 * hides it, then builds the result from identifiedCrsString. Cancel clears that field, so the
 * caller gets null.
 */
package com.welrania.via.app.preferences;

import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.app.preferences.Preferences.KnownCrs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public class SelectCrs extends EscapeDialog
{

    private static final long serialVersionUID = 1L;

    private JLabel crsInfo;
    private JTextArea crsDescription;

    /**
     * Last description text that findCRS accepted, or null after Cancel; getCRS returns a KnownCrs
     * only when this is non-null.
     */
    private String identifiedCrsString = null;

    private JTextField crsName;
    private JButton okBtn;

    public SelectCrs()
    {
        super();
        setModal(true);
        setResizable(false);
        setIconImages(ViaResource.getWindowIcons());

        JLabel lblEnterWktOr = new JLabel("Enter WKT or Authority-Code of a Coordinate Reference System:");

        crsDescription = new JTextArea();
        crsDescription.setTabSize(4);
        crsDescription.setLineWrap(true);
        crsDescription.setRows(5);
        JScrollPane crsDescPane = new JScrollPane(crsDescription);
        crsDescPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        JLabel lblIdentifiedCrs = new JLabel("Identified CRS:");

        crsInfo = new JLabel("--");

        // The text area's document sends removeUpdate and then insertUpdate when setText replaces
        // its content, so lookupCRS can run more than once per change and always sees the current
        // text. okBtn is assigned further down, and the shown code first changes the document in
        // getCRS, after construction.
        crsDescription.getDocument().addDocumentListener(new DocumentListener()
        {

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                lookupCRS();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                lookupCRS();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                lookupCRS();
            }

            private void lookupCRS()
            {
                final String desc = crsDescription.getText();

                try
                {
                    // Both authority codes and WKT go through this single call; only
                    // IllegalArgumentException is treated as "not recognized", so any other
                    // exception from findCRS leaves this listener.
                    CoordinateReferenceSystem crs = CoordinateTransformationFactory.findCRS(desc);
                    crsInfo.setText(crs.getName().toString());
                    // Stores the raw text, not the parsed CRS, so the returned KnownCrs keeps
                    // exactly what the user typed.
                    identifiedCrsString = desc;
                    okBtn.setEnabled(true);
                }
                catch (IllegalArgumentException e)
                {
                    crsInfo.setText("not recognized");
                    okBtn.setEnabled(false);
                }
            }
        });

        okBtn = new JButton("OK");
        // Registered as the default button so that Enter submits, but only while OK is enabled.
        getRootPane().setDefaultButton(okBtn);
        okBtn.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only hides the dialog, which ends the blocking setVisible(true) in getCRS;
                // identifiedCrsString keeps the last accepted text.
                setVisible(false);
            }
        });

        final JButton btnCancel = new JButton("Cancel");
        // setCancelButton comes from EscapeDialog; the listener below clears identifiedCrsString
        // so that getCRS returns null.
        setCancelButton(btnCancel);
        btnCancel.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                identifiedCrsString = null;
                setVisible(false);
            }
        });

        JLabel lblName = new JLabel("Name:");

        crsName = new JTextField();
        crsName.setColumns(10);
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // Horizontal layout: the description pane, the identified-CRS row, the name row and the
        // right-aligned Cancel/OK pair share one leading column.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(crsDescPane, GroupLayout.DEFAULT_SIZE, 505, Short.MAX_VALUE).addContainerGap())
                        .addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup().addComponent(lblIdentifiedCrs)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(crsInfo, GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE))
                                .addGroup(groupLayout.createSequentialGroup().addComponent(lblName)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(crsName, GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE))
                                .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addComponent(btnCancel)
                                        .addPreferredGap(ComponentPlacement.RELATED).addComponent(okBtn)))
                                .addContainerGap())
                        .addGroup(groupLayout.createSequentialGroup()
                                .addComponent(lblEnterWktOr, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE).addGap(46)))));
        // Vertical order, top to bottom: name row, prompt label, description pane, identified-CRS
        // row, then the buttons.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                .addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblName)
                        .addComponent(crsName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED).addComponent(lblEnterWktOr).addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(crsDescPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblIdentifiedCrs).addComponent(crsInfo))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(okBtn).addComponent(btnCancel))
                .addContainerGap()));
        getContentPane().setLayout(groupLayout);
        pack();
    }

    public KnownCrs getCRS(final KnownCrs crs, final JFrame owner)
    {
        // OK starts out disabled; the setText calls below fire the document listener, which
        // enables it again only if the prefilled description is recognized. With a null crs it
        // stays disabled until the user types a recognized text.
        okBtn.setEnabled(false);
        if (crs != null)
        {
            crsName.setText(crs.getName());
            crsDescription.setText(crs.getDescription());
        }

        if (owner != null)
            SwingUtils.centerFrameOnParent(this, owner);

        // The dialog is modal, so this call blocks until OK or Cancel hides it; the code below
        // then reads what the user left behind.
        setVisible(true);

        // The name comes from the field as it is now, while the description is the last recognized
        // one, not necessarily the text still in the box.
        if (identifiedCrsString != null)
            return new KnownCrs(crsName.getText(), identifiedCrsString);
        else
            return null;
    }
}

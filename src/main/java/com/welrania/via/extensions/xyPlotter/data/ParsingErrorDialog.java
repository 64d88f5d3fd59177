/*
 * Reports a value that could not be parsed as a number, naming the line and attribute, and asks
 * the user how parsing should continue. Each of the four buttons stores its choice in the public
 * selection field and then hides or disposes the dialog, so the caller reads selection once the
 * dialog is no longer visible. The layout is built first, then the button listeners, and the
 * dialog is packed and centered last.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ParsingErrorDialog extends EscapeDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * One value per button: skip this line, skip every later failure for this attribute, treat the
     * column as text, or stop parsing.
     */
    public enum Selection { skipOnce, skipAllForAttribute, changeType, abort };
    /**
     * Stays null until one of the buttons is pressed, so a caller must check for null before
     * acting on it.
     */
    public Selection selection;
    
    public ParsingErrorDialog(int line, String attributeName, String value)
    {
        super();
        this.setTitle("Parsing error in line " + line);
        // The window's close control does nothing, so a choice is normally made through one of the
        // buttons.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.setIconImages(ViaResource.getWindowIcons());
        
        // attributeName and value are trimmed before display, so both must be non-null or
        // construction fails with a NullPointerException.
        final JLabel lblErrorText = new JLabel("Value for attribute '" + attributeName.trim() + "' is not numeric: '" + value.trim() + "'");
        
        final JButton btnSkipLine = new JButton("Skip line");

        final JButton btnSkipAllSimilar = new JButton("Skip all lines with similar error for this attribute");
        final JButton btnChangeType = new JButton("Change type of column to 'text'");
        final JButton btnAbortParsing = new JButton("Abort parsing");
        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        
        // Horizontally, the message spans a column above two button rows; only the skip-all button
        // may stretch, from a preferred width of 237 up to Short.MAX_VALUE.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
                groupLayout.createSequentialGroup().addContainerGap()
                        .addGroup(
                                groupLayout.createParallelGroup(Alignment.LEADING).addComponent(lblErrorText)
                                        .addGroup(groupLayout.createSequentialGroup().addComponent(btnSkipLine).addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(btnSkipAllSimilar, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE))
                                        .addGroup(groupLayout.createSequentialGroup().addComponent(btnChangeType).addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(btnAbortParsing)))
                        .addContainerGap()));
        // Vertically, the message is followed by an unrelated gap and the two rows, whose buttons
        // share a baseline; the trailing gap absorbs any extra height.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
                groupLayout.createSequentialGroup().addContainerGap().addComponent(lblErrorText)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnSkipLine).addComponent(btnSkipAllSimilar))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnChangeType).addComponent(btnAbortParsing))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
                
        getContentPane().setLayout(groupLayout);
                
        
        btnSkipLine.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                selection = Selection.skipOnce;
                // Only this button hides the dialog instead of disposing it; in both cases the
                // dialog stops being visible, which is when selection becomes readable.
                setVisible(false);
            }
        });
        btnSkipAllSimilar.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                selection = Selection.skipAllForAttribute;
                dispose();
            }
        });
        btnChangeType.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                selection = Selection.changeType;
                dispose();
            }
        });
        btnAbortParsing.addActionListener(new ActionListener()
        {
            
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                selection = Selection.abort;
                dispose();
            }
        });
        // pack() must run before centering, because centering uses the packed size.
        pack();
        SwingUtils.centerFrameOnScreen(this);
        }

}

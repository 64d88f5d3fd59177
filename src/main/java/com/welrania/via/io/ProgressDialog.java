/*
 * Shows a non-modal Swing window with a wrapping title, a smaller note line and a progress bar
 * stacked vertically. The bar starts indeterminate and switches to a determinate bar only once
 * setProgress gets a usable range. The window ignores its close button, so the code that owns it
 * has to hide it.
 */
package com.welrania.via.io;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

public class ProgressDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JXLabel lblTitle;
    private final JXLabel lblNote;
    private final JProgressBar progressBar;

    /**
     * Creates the non-modal progress dialog.
     * 
     * @param parent
     */
    public ProgressDialog(Frame parent) {
        // Non-modal so that setVisible(true) returns at once and the caller can keep working and
        // updating the dialog while it is shown.
        super(parent, false);
        setResizable(false);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        lblTitle = new JXLabel();
        lblTitle.setLineWrap(true);
        lblTitle.setText("Title");

        lblNote = new JXLabel();
        lblNote.setFont(UIManager.getFont("ToolTip.font"));
        lblNote.setText("Note");

        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        // Horizontally, all three components share one column between container gaps, each
        // preferring 300 pixels and capped at 500, which bounds how wide the wrapping title can
        // push the dialog. Vertically they stack title, note and bar at their preferred heights
        // with related spacing between them.
        GroupLayout layout = new GroupLayout(getContentPane());
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(lblNote, GroupLayout.DEFAULT_SIZE, 300, 500)
                        .addComponent(lblTitle, GroupLayout.DEFAULT_SIZE, 300, 500)
                        .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 300, 500))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(lblTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lblNote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        getContentPane().setLayout(layout);
        // Packing after the layout is set sizes the window to its components, and only a sized
        // window can be centred correctly on the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    public void setMainText(String text) {
        lblTitle.setText(text);
    }

    public void setNote(String note) {
        lblNote.setText(note);
    }

    public void setProgress(int current, int max) {
        setProgress(0, current, max);
    }

    /**
     * Falls back to an indeterminate bar when current exceeds max or max is not positive. For
     * example, max 0, or current 12 with max 10, both give an animated bar, while current 3 with
     * max 10 shows 3 of 10 counted from min.
     */
    public void setProgress(int min, int current, int max) {
        if (current > max || max <= 0) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setMinimum(min);
            progressBar.setMaximum(max);
            progressBar.setValue(current);
        }
    }

}

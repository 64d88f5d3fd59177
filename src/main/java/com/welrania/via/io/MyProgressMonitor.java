/*
 * Keeps progress state for a long operation and mirrors it into a ProgressDialog, which it creates
 * and shows when constructed. Each setter stores its value and then pushes either the full min,
 * current and max triple or the combined note text to the dialog. close only hides the dialog.
 */
package com.welrania.via.io;

import java.awt.Frame;

public class MyProgressMonitor {

    private final ProgressDialog dialog;

    private int min = 0;
    private int current = 0;
    private int max = 0;
    private String note = "";
    /**
     * Optional sub-step percentage appended to the note; null means no percentage is shown.
     */
    private Double minorProgress = null;

    public MyProgressMonitor(Frame parent, String message, String note,
            int min, int max) {
        dialog = new ProgressDialog(parent);
        dialog.setMainText(message);
        dialog.setNote(note);
        this.min = min;
        this.current = min;
        this.max = max;
        dialog.setProgress(min, current, max);
        dialog.setVisible(true);
    }

    public void setMaximum(int max) {
        this.max = max;
        dialog.setProgress(min, current, max);
    }

    public void setNote(String note) {
        this.note = note;
        updateNote();
    }

    public void setProgress(int progress) {
        this.current = progress;
        dialog.setProgress(min, current, max);
    }

    public void setMinorProgress(Integer percentage) {
        if (percentage == null) {
            this.minorProgress = null;
        } else {
            this.minorProgress = new Double(percentage.intValue());
        }
        updateNote();
    }

    public void setMinorProgress(Double percentage) {
        this.minorProgress = percentage;
        updateNote();
    }

    /**
     * Builds the shown text from note and minorProgress and truncates the percentage: note
     * "Reading" with 42.7 shows "Reading (42%)", and a null note shows just "42%". Packing
     * afterwards resizes the dialog to fit the new text.
     */
    public void updateNote() {
        if (minorProgress == null) {
            dialog.setNote(note);
        } else if (note == null) {
            dialog.setNote(minorProgress.intValue() + "%");
        } else {
            dialog.setNote(note + " (" + minorProgress.intValue() + "%)");
        }
        dialog.pack();
    }

    public void close() {
        dialog.setVisible(false);
    }

}

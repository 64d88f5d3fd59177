/*
 * A small Swing demo that puts a CrsChooser above a text field in one window and prints the
 * chooser's current CRS to standard output on each action event.
 */
package com.welrania.via;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.gui.CrsChooser;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class CrsDemo extends JFrame {
    public static void main(String[] args) {
        ViaModel model = new ViaModelImpl(800, 600, new Preferences());
        CrsChooser chooser = new CrsChooser(model, false);
        chooser.addActionListener(e -> {
            System.out.println(chooser.getCrs());
        });
        CrsDemo app = new CrsDemo();
        // Y_AXIS stacks the components top to bottom, so the chooser appears above the text field.
        app.getContentPane().setLayout(new BoxLayout(app.getContentPane(), BoxLayout.Y_AXIS));
        app.getContentPane().add(chooser);
        app.getContentPane().add(new JTextField("Text"));
        app.setBounds(100, 100, 500, 400);
        app.setVisible(true);
    }
}

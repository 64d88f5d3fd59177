/*
 * Commands the application exposes to quit and to open or save files by name.
 */
package com.welrania.via.app;

public interface MainApp {

    void quit();
    void openFile (String filename);
    void saveAsFile (String filename);
}

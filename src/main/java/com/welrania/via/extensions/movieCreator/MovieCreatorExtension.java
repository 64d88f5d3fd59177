/*
 * Plugs the movie features into the host model at init. It fetches the "movieRecorder" preference
 * group, creating it if absent, and wraps it in one RecorderPrefs. Both tools and the preferences
 * panel share that RecorderPrefs object, and a scripting-example provider is registered alongside
 * them.
 */
package com.welrania.via.extensions.movieCreator;

import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.PreferencePanel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.movieCreator.converter.ConverterTool;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefs;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefsPanel;
import com.welrania.via.extensions.movieCreator.recorder.RecorderTool;
import com.welrania.via.io.config.Group;
import com.welrania.via.tools.ViaTool;

public class MovieCreatorExtension extends ViaExtension {

    @Override
    public void init(ViaModel model) {
        Group prefsData = model.getPreferences().getCustomData().get("movieRecorder");
        // The group is added only when missing, so RecorderPrefs always receives a non-null group.
        if (prefsData == null) {
            prefsData = model.getPreferences().getCustomData().addGroup("movieRecorder");
        }
        RecorderPrefs prefs = new RecorderPrefs(prefsData);

        model.registry().register(new ConverterTool(model, prefs), ViaTool.class);
        model.registry().register(new RecorderTool(model, prefs), ViaTool.class);
        RecorderPrefsPanel panel = new RecorderPrefsPanel(prefs);
        model.registry().register(panel, PreferencePanel.class);
        // Registered without a type argument, unlike the two tools and the panel.
        model.registry().register(new MovieScriptingExamples());
    }
}

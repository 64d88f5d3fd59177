package com.welrania.via.gui;

import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.via.utils.FontUtils;

/**
 * Offers a combo box of supported font names, optionally headed by a "Default Font" entry and a
 * separator, which stands for null.
 */
public class FontChooser extends SeparatorComboBox<String> {
    public FontChooser(boolean allowDefaultFont, String selectedFont) {
        if (allowDefaultFont) {
            addItem("Default Font");
            addSeparator();
        }
        for (String fontname : FontUtils.supportedFonts()) {
            addItem(fontname);
        }
        // A null font selects the default entry; otherwise the named font is selected.
        if (selectedFont == null && allowDefaultFont) {
            setSelectedIndex(0);
        } else {
            setSelectedItem(selectedFont);
        }
    }


    public String getSelectedFont() {
        // Checking both the index and the text means index 0 counts as default only when that
        // entry exists.
        if (getSelectedIndex() == 0 && "Default Font".equals(getSelectedItem())) {
            return null;
        }
        return (String)getSelectedItem();
    }

    public void setSelectedFont(String fontName) {
        if (fontName == null) {
            // Without a default entry, null selects index 0, which is then the first font.
            setSelectedIndex(0);
        } else {
            setSelectedItem(fontName);
        }
    }
}

/*
 * Offers a charset combo box that lists ISO-8859-1, UTF-8 and MacRoman first, then after a
 * separator every charset the runtime reports. The constructor preselects the given default when
 * it is not null. Selection by charset picks the first matching entry, so a charset in the short
 * list is chosen there rather than in the full list.
 */
package com.welrania.via.gui;

import com.welrania.utils.data.NamedObject;
import com.welrania.utils.swing.combobox.SeparatorComboBox;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

public class EncodingComboBox extends SeparatorComboBox<NamedObject<Charset>> {

   public EncodingComboBox(final Charset defaultCharset) {
      super();

      addItem(new NamedObject<>(StandardCharsets.ISO_8859_1, "ISO-8859-1"));
      addItem(new NamedObject<>(StandardCharsets.UTF_8, "UTF-8"));

      // MacRoman is optional in the runtime; if it is unsupported, it is simply left out of the
      // short list.
      try {
         final Charset macRoman = Charset.forName("MacRoman");
         addItem(new NamedObject<>(macRoman, "MacRoman"));
      } catch (UnsupportedCharsetException e) {
         // Ignore
      }
      addSeparator();

      // The full list repeats the short-list charsets, named by their canonical names in the
      // sorted map that availableCharsets returns.
      for (Map.Entry<String, Charset> e: Charset.availableCharsets().entrySet()) {
         NamedObject<Charset> no = new NamedObject<>(e.getValue(), e.getKey());
         addItem(no);
      }

      if (defaultCharset != null) {
         setSelectedCharset(defaultCharset);
      }
   }

   public void setSelectedCharset(final Charset charset) {
      int n = getItemCount();
      for (int i = 0; i < n; i++) {
         try {
            @SuppressWarnings("unchecked")
            NamedObject<Charset> o = getItemAt(i);
            // Returns on the first match, so the earlier short-list entry wins; if no item
            // matches, the selection is left as it was.
            if (o != null && o.get().equals(charset)) {
               setSelectedIndex(i);
               return;
            }
         } catch (ClassCastException e) {
            // separators are skipped
         }
      }
   }

   @SuppressWarnings("unchecked")
   public Charset getSelectedCharset() {
      return ((NamedObject<Charset>) getSelectedItem()).get();
   }
}

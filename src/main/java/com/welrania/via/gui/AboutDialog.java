package com.welrania.via.gui;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.Via;
import com.welrania.via.ViaResource;
import com.welrania.via.ViaRevision;
import com.welrania.via.licenses.License;
import com.welrania.via.plugins.ViaPlugin;
import com.welrania.via.utils.DesktopIntegrationUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.ImagePainter;

/**
 * Via's "About" dialog window.
 * 
 */
public class AboutDialog extends JFrame {

    /**
     * Enables class serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Class-level logger, for fine-grained logging on the given application area.
     */
    private static final Logger log = LogManager.getLogger(AboutDialog.class);

    /** Label showing a license message next to the title */
    private final JLabel lblLicenseMsg;

    /**
     * Creates a new instance.
     * 
     * @param l the license whose details are shown
     * @param app Via instance for listing the loaded plugins
     */
    public AboutDialog(final License l, final Via app) {
        super("About");
        // Pack() later sizes the frame from this explicit preferred size, so the window ends up
        // 600x450 whatever the layout would ask for.
        setPreferredSize(new Dimension(600, 450));
        setSize(new Dimension(600, 450));
        setIconImages(ViaResource.getWindowIcons());

        final JTabbedPane mainPanel = new JTabbedPane();

        final JPanel infoPanel = new JPanel();
        infoPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        final JPanel copyrightPanel = new JPanel();
        copyrightPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        final JPanel licensePanel = new JPanel();

        final JLabel title = new JLabel("Welrania Via", SwingConstants.LEFT);
        title.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Scales the label's default font size by 1.5 and truncates, so 12 gives 18 and 13 gives
        // 19 (19.5 cut down).
        final Font f = new Font("Dialog", Font.BOLD, (int) (title.getFont().getSize() * 1.5));
        title.setFont(f);

        // The platform line separator is used only in the plain-text panes; the HTML pane uses <br
        // /> tags instead.
        final String nl = System.getProperty("line.separator");

        JEditorPane infoText = new JEditorPane("text/plain", "");
        StringBuilder builder = new StringBuilder(500);

        // Application information
        builder.append("Version: ").append(ViaRevision.VERSION).append(nl);
        builder.append("Revision: ").append(ViaRevision.REVISION).append(nl);
        builder.append(nl);

        // JVM information
        builder.append("JVM: ").append(System.getProperty("java.version")).append("; ")
                .append(System.getProperty("java.vm.vendor")).append("; ").append(System.getProperty("java.vm.info"))
                .append("; ").append(System.getProperty("sun.arch.data.model")).append("-bit").append(nl);

        // OS information
        builder.append("OS: ").append(System.getProperty("os.name")).append("; ")
                .append(System.getProperty("os.version")).append("; ").append(System.getProperty("os.arch")).append(nl);
        builder.append(nl);

        // Heap information
        long maxMem = Runtime.getRuntime().maxMemory();
        // Each Runtime value is read at construction, so the figures are a snapshot and are not
        // refreshed while the window is open.
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        // Used memory is the allocated heap minus its free part, e.g. 256MB total with 100MB free
        // shows as 156MB used.
        long usedMem = totalMem - freeMem;
        // Integer division truncates to whole megabytes, so 1,572,864 bytes shows as 1MB.
        builder.append("Memory: used ").append(usedMem / 1024 / 1024).append("MB of ")
                .append(totalMem / 1024 / 1024).append("MB, maximum ").append(maxMem / 1024 / 1024).append("MB")
                .append(nl);
        builder.append(nl);

        infoText.setText(builder.toString());
        // The pane, scroll pane and viewport are all made non-opaque so the panel behind them
        // shows through instead of a white text background.
        infoText.setOpaque(false);
        infoText.setEditable(false);
        infoText.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        JScrollPane infoScrollPane = new JScrollPane(infoText);
        infoScrollPane.setOpaque(false);
        infoScrollPane.getViewport().setOpaque(false);
        infoScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Moving the caret to the start keeps the scroll pane at the top rather than at the end of
        // the inserted text.
        infoText.setCaretPosition(0);
        infoPanel.setOpaque(false);

        // read text for welrania via info
        JEditorPane copyrightText = null;
        try {
            // A leading slash makes the resource path absolute on the classpath rather than
            // relative to this class's package.
            InputStream stream = AboutDialog.class.getResourceAsStream("/com/welrania/via/about/about.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String text = IOUtils.readStream(reader);
            reader.close();

            final StringBuilder pluginsText = new StringBuilder(100);
            for (final ViaPlugin plugin : app.getLoadedPlugins()) {
                pluginsText.append("<br /><br />Plugin: ");
                pluginsText.append(plugin.getName());
                pluginsText.append("  ");
                pluginsText.append(plugin.getVersion());
                pluginsText.append("<br />");
                pluginsText.append(plugin.getCopyright());
                pluginsText.append("<br />");
            }

            // Every occurrence of the marker comment is replaced by the plugin fragment; if the
            // template lacks the marker, the plugin list does not appear.
            final String html = text.replace("<!-- PLUGINS -->", pluginsText.toString());

            copyrightText = new JEditorPane("text/html", html);
        } catch (IOException ex) {
            log.error("could not load about-data.", ex);
            // The plain-text fallback shows the exception message, so the tab is never left empty
            // when reading fails.
            copyrightText = new JEditorPane("text/plain", "info could not be loaded." + ex.getMessage());
        }
        // These settings apply to whichever pane the try or catch block produced.
        copyrightText.setOpaque(false);
        copyrightText.setEditable(false);
        copyrightText.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        // this triggers attempts to open the specified hyperlinks in the default browser
        copyrightText.addHyperlinkListener(new ClickHandler());
        copyrightText.setCaretPosition(0);

        JScrollPane copyrightScroller = new JScrollPane(copyrightText);
        copyrightScroller.setOpaque(false);
        copyrightScroller.getViewport().setOpaque(false);
        copyrightScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
        copyrightPanel.setOpaque(false);

        // create text
        builder = new StringBuilder(500);
        // Each license field goes on its own line through the platform separator; the JTextArea
        // shows them as plain text.
        builder.append("Licensed to: ").append(nl);
        builder.append(l.getName()).append(nl).append(l.getOrganisation()).append(nl);
        builder.append("Valid until: ").append(l.getValidUntil()).append(nl);

        licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));
        final JTextArea licenseText = new JTextArea(builder.toString());
        licenseText.setOpaque(false);
        licenseText.setEditable(false);
        licenseText.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        licensePanel.add(licenseText);
        licensePanel.setOpaque(false);

        mainPanel.add(infoPanel, "Info");
        // The scroll pane starts at 555 by 245 and may grow without limit, so it fills the tab.
        final GroupLayout gl_infoPanel = new GroupLayout(infoPanel);
        gl_infoPanel.setHorizontalGroup(
                gl_infoPanel.createParallelGroup(Alignment.TRAILING).addGroup(Alignment.LEADING, gl_infoPanel
                        .createSequentialGroup().addComponent(infoScrollPane, GroupLayout.DEFAULT_SIZE, 555, Short.MAX_VALUE)));
        gl_infoPanel.setVerticalGroup(
                gl_infoPanel.createParallelGroup(Alignment.TRAILING).addGroup(Alignment.LEADING, gl_infoPanel
                        .createSequentialGroup().addComponent(infoScrollPane, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)));
        infoPanel.setLayout(gl_infoPanel);

        mainPanel.add(copyrightPanel, "Copyright");
        // Same fill-the-tab layout as the Info tab, with a 567 by 251 starting size.
        final GroupLayout gl_copyrightPanel = new GroupLayout(copyrightPanel);
        gl_copyrightPanel.setHorizontalGroup(
                gl_copyrightPanel.createParallelGroup(Alignment.LEADING).addComponent(copyrightScroller, GroupLayout.DEFAULT_SIZE,
                        567, Short.MAX_VALUE));
        gl_copyrightPanel.setVerticalGroup(
                gl_copyrightPanel.createParallelGroup(Alignment.LEADING).addComponent(copyrightScroller, GroupLayout.DEFAULT_SIZE,
                        251, Short.MAX_VALUE));
        copyrightPanel.setLayout(gl_copyrightPanel);

        mainPanel.add(licensePanel, "License");

        // the logo
        final JXPanel logo = new JXPanel();
        logo.setBorder(null);
        // Minimum and preferred size are both 111 by 52, so the layout keeps room for the logo
        // even before the image paints.
        logo.setMinimumSize(new Dimension(111, 52));
        logo.setPreferredSize(new Dimension(111, 52));

        // a painter to scale the logo
        final ImagePainter logoPainter = new ImagePainter(
                ViaResource.getAsImage("images/" + "logo_welrania_full.png"));
        // Scale-to-fit makes the painter stretch the image to the panel's bounds instead of
        // drawing it at its natural size.
        logoPainter.setScaleToFit(true);
        logo.setBackgroundPainter(logoPainter);
        // A non-empty placeholder gives the label a text height, so the header row has its height
        // before setLicenseMessage supplies real text.
        lblLicenseMsg = new JLabel("  ");

        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // Horizontally, the tabbed pane spans the width; the title (256 wide) and the license
        // message share the top row with a stretchable gap, and the logo aligns to the trailing
        // edge.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addGroup(groupLayout.createSequentialGroup().addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                                        .addGroup(groupLayout.createSequentialGroup().addComponent(title,
                                                GroupLayout.PREFERRED_SIZE, 256, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED, 332, Short.MAX_VALUE)
                                                .addComponent(lblLicenseMsg, GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(logo, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 130,
                                                GroupLayout.PREFERRED_SIZE))
                                .addContainerGap()));
        // Vertically: the title row, aligned on text baselines, then the tabbed pane at a fixed
        // 272 height, then the logo taking any leftover height.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup().addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(title, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(lblLicenseMsg))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, 272, GroupLayout.PREFERRED_SIZE)
                                .addComponent(logo, GroupLayout.DEFAULT_SIZE, 52, Short.MAX_VALUE).addContainerGap()));
        getContentPane().setLayout(groupLayout);

        pack();
        // The window is made non-resizable only after pack() so it is packed once and then fixed.
        setResizable(false);

        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        final Rectangle window = getBounds();
        // Centres the window on the screen, e.g. a 1920x1080 screen and a 600x450 window give
        // (660, 315).
        setLocation((screen.width - window.width) / 2, (screen.height - window.height) / 2);

        // close menu handling
        // ctrl/cmd-w is keyboard shortcut for closing window
        final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        final JMenuBar menuBar = new JMenuBar();

        final JMenu fileMenu = new JMenu("File");
        final JMenuItem closeMI = new JMenuItem("Close");
        fileMenu.add(closeMI);
        closeMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, MENU_MASK));
        // Hiding instead of disposing keeps the frame and its components, so the same instance can
        // be shown again.
        closeMI.addActionListener(e -> setVisible(false));
        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

    }

    /**
     * @param msg the message to display on the about window
     */
    public void setLicenseMessage(final String msg) {
        // Replaces the placeholder text in the header label; the label keeps the text until the
        // next call.
        lblLicenseMsg.setText(msg);
    }

    /**
     * Listener that opens a clicked link in the default browser. Can be set to handle links in HTML text
     * areas, for instance.
     */
    private static class ClickHandler implements HyperlinkListener {

        /**
         * Opens the link in the default browser when it is activated.
         */
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only ACTIVATED events, i.e. clicks, open the browser; hovering over a link (ENTERED
            // or EXITED) is ignored.
            final EventType etype = e.getEventType();
            if (etype == EventType.ACTIVATED) {
                DesktopIntegrationUtils.openUrlInBrowser(e.getURL().toString());
            }
        }
    }

}

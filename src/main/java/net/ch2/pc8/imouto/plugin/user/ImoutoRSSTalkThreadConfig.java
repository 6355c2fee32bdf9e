/*
 * Settings window for the RSS plugin that edits the script rss.groovy as raw text. The text area
 * is built by createBodyComposite during the superclass constructor. The constructor then sizes
 * and centres the window and loads the file from the mediator's imouto directory into the text
 * area as UTF-8. saveConfig writes the text back over the same file. The running thread sees the
 * change the next time its configSpan parses the script, but it reads the URL list only when its
 * run starts.
 */
package net.ch2.pc8.imouto.plugin.user;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.plugin.PluginConfig;
import net.ch2.pc8.imouto.ui.MyStyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;

public class ImoutoRSSTalkThreadConfig extends PluginConfig {

    /**
     * Assigned in createBodyComposite during super(). It has no initializer, so it keeps that
     * value.
     */
    private MyStyledText textArea;

    public ImoutoRSSTalkThreadConfig(Mediator parentMediator,
            ImoutoRSSTalkThread pluginThread) {
        super(parentMediator, pluginThread);

        // Centres the window on its monitor. A client area 1920 wide gives x = 960 - 350 = 610.
        shell.setSize(700, 300);
        shell.setLocation((shell.getMonitor().getClientArea().width / 2)
                - (shell.getSize().x / 2),
                (shell.getMonitor().getClientArea().height / 2)
                        - (shell.getSize().y / 2));

        BufferedReader br;
        try {
            // Lines are appended one by one with a newline each, so a file without a final newline
            // gains one when it is saved.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    mediator.getImoutoDirectoryName() + "/" + "rss.groovy"),
                    "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                textArea.append(line + "\n");
            }
            br.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The plugin speaks a fixed remark each time this window opens, after the file has been
        // loaded.
        pluginThread.noWaitTalk(Imouto.FACE_ODOROKI, "「手抜きです。スイマセン...」というメモがあるけど。。"
                + "なんだろ？");
    }

    @Override
    public void saveConfig() {
        // Starts as null so the finally block closes only a writer that was actually opened.
        BufferedWriter bw = null;
        try {
            // FileOutputStream replaces the file's contents, so the text area becomes the whole
            // script.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    mediator.getImoutoDirectoryName() + "/" + "rss.groovy"),
                    "UTF-8"));
            bw.write(textArea.getText());
            bw.flush();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void createBodyComposite() {
        FillLayout layout = new FillLayout();
        bodyComposite.setLayout(layout);

        textArea = new MyStyledText(bodyComposite, SWT.MULTI | SWT.WRAP
                | SWT.V_SCROLL);
        textArea.addKeyListener(this);

        // Two font choices are given. The Font is an operating-system resource, so the listener
        // below disposes it together with the text area.
        FontData[] fds = { new FontData("IPAGothic", 10, SWT.NONE),
                new FontData("ＭＳ ゴシック", 10, SWT.NONE) };

        final Font font = new Font(shell.getDisplay(), fds);
        textArea.setFont(font);
        textArea.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                font.dispose();
            }
        });
    }
}

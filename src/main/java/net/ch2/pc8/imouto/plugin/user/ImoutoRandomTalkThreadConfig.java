/*
 * Settings window for the random-talk plugin that edits her random.groovy in the imouto directory
 * as plain UTF-8 text. The text area comes from createBodyComposite during the superclass
 * constructor. The constructor then sizes and centres the window and loads the file line by line.
 * saveConfig writes the whole text back. Only this file is edited here; the random.groovy in the
 * parent directory, which the thread also reads, is left untouched. The thread uses the new text
 * after its next configSpan.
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

public class ImoutoRandomTalkThreadConfig extends PluginConfig {

    /**
     * Set during super() through createBodyComposite. It has no initializer, which would otherwise
     * reset it to null afterwards.
     */
    private MyStyledText textArea;

    public ImoutoRandomTalkThreadConfig(Mediator parentMediator,
            ImoutoRandomTalkThread pluginThread) {
        super(parentMediator, pluginThread);
        
        shell.setSize(700, 300);
        // Centres the window on its monitor. A client area 1080 high gives y = 540 - 150 = 390.
        shell.setLocation((shell.getMonitor().getClientArea().width / 2)
                - (shell.getSize().x / 2),
                (shell.getMonitor().getClientArea().height / 2)
                        - (shell.getSize().y / 2));

        BufferedReader br;
        try {
            // A missing or unreadable file leaves the text area empty or partly filled, and the
            // error is only printed.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    mediator.getImoutoDirectoryName() + "/" + "random.groovy"),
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
        // A fixed remark, spoken after loading, with a different face than in the RSS window.
        pluginThread.noWaitTalk(Imouto.FACE_FUAN, "「手抜きです。スイマセン...」というメモがあるけど。。"
                + "なんだろ？");
    }

    @Override
    public void saveConfig() {
        // Null until the writer opens, so finally closes only a writer that was actually created.
        BufferedWriter bw = null;
        try {
            // The file is truncated and replaced by the text area's contents.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    mediator.getImoutoDirectoryName() + "/" + "random.groovy"),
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

        FontData[] fds = { new FontData("IPAGothic", 10, SWT.NONE),
                new FontData("ＭＳ ゴシック", 10, SWT.NONE) };

        // The font is an operating-system resource created here, so the dispose listener below
        // releases it together with the text area.
        final Font font = new Font(shell.getDisplay(), fds);
        textArea.setFont(font);
        textArea.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                font.dispose();
            }
        });
    }
}

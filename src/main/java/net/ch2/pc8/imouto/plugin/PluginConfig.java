/*
 * Builds a settings window for a talk plugin and handles its save and cancel actions. The
 * constructor creates a shell on the mediator's display with three parts: a body area that the
 * subclass fills in createBodyComposite, a separator, and a footer holding an update button and a
 * cancel button. Subclasses supply the body widgets and saveConfig, and callers then call open.
 * Every button press and every handled shortcut disposes the shell, and the update path saves
 * first and has the plugin confirm aloud.
 */
package net.ch2.pc8.imouto.plugin;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;
import net.ch2.pc8.imouto.util.MyUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class PluginConfig implements SelectionListener, KeyListener {
    protected Mediator mediator;

    protected Shell shell;

    /**
     * The plugin thread whose name titles the window and through which every message of the window
     * is spoken.
     */
    protected ImoutoTalkThreadBase plugin;

    protected Button saveConfigButton;

    protected Button cancelButton;

    /**
     * Created before createBodyComposite is called, so subclasses can lay out their widgets inside
     * it.
     */
    protected Composite bodyComposite;

    public PluginConfig(Mediator parentMediator, ImoutoTalkThreadBase pluginThread) {
        this.mediator = parentMediator;
        this.plugin = pluginThread;
        // The plugin speaks before any widget exists, so the message comes even if building the
        // window fails later.
        plugin.noWaitTalk(Imouto.FACE_ME_TOZI, plugin.getName() + "の設定画面を開くよ。");

        shell = new Shell(mediator.getDisplay());
        shell.setText(plugin.getName() + "の設定");
        shell.setLayout(new GridLayout(1, false));

        // body composite
        bodyComposite = new Composite(shell, SWT.NONE);
        // This runs inside the superclass constructor, before the subclass constructor body and
        // its field initializers. A subclass may rely only on shell, bodyComposite and this here,
        // and a field it sets must have no initializer, or the initializer would overwrite the
        // value.
        this.createBodyComposite();

        // FILL_BOTH lets the body take all extra space when the window is resized, leaving the
        // separator and footer at their natural height.
        GridData bodyData = new GridData(GridData.FILL_BOTH);
        bodyComposite.setLayoutData(bodyData);

        Label line = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        line.setLayoutData(data);

        // footer composite
        Composite footerComposite = new Composite(shell, SWT.NONE);
        // Two columns keep the two buttons side by side in one row.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 3;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 3;
        gridLayout.marginHeight = 0;
        // HORIZONTAL_ALIGN_END pushes the whole footer to the right edge of the shell.
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        footerComposite.setLayout(gridLayout);
        footerComposite.setLayoutData(gridData);

        saveConfigButton = MyUtil.createButton(footerComposite, SWT.NONE,
                "更新", 70, new GridData(GridData.HORIZONTAL_ALIGN_END));
        saveConfigButton.addSelectionListener(this);

        cancelButton = MyUtil.createButton(footerComposite, SWT.NONE,
                "キャンセル", 70, new GridData(GridData.HORIZONTAL_ALIGN_END));
        cancelButton.addSelectionListener(this);
    }

    public void open() {
        shell.open();
    }

    abstract public void createBodyComposite();

    abstract public void saveConfig();

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Only the two footer buttons register this listener, so any selection closes the window. Only
     * the update button saves and speaks a confirmation before closing.
     */
    public void widgetSelected(SelectionEvent e) {
        Debugger.debug(e);
        if (e.widget == saveConfigButton) {
            this.saveConfig();
            plugin.noWaitTalk(Imouto.FACE_HOHOEMI, plugin.getName() + "の設定を新しくしたよ。");
        }
        shell.dispose();
    }

    /**
     * Reacts to keys in widgets that register this object as a key listener, such as the
     * subclasses' text areas. stateMask must equal SWT.CTRL exactly, so Ctrl+Shift+S matches
     * nothing, and keyCode is compared with lowercase letters.
     */
    public void keyPressed(KeyEvent e) {
        switch (e.stateMask) {
        case SWT.CTRL:
            switch (e.keyCode) {
            case 'w':
                shell.dispose();
                break;
            case 's':
                this.saveConfig();
                plugin.noWaitTalk(Imouto.FACE_HOHOEMI, plugin.getName() + "の設定を新しくしたよ。");
                shell.dispose();
                break;
            }
        }

        // Escape is checked apart from the modifier switch, so it closes the window whatever the
        // modifiers are.
        if (e.keyCode == SWT.ESC) {
            shell.dispose();
        }
    }

    public void keyReleased(KeyEvent e) {
    }
}

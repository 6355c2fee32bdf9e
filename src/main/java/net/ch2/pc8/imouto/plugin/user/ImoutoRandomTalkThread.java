/*
 * Speaks a randomly chosen soliloquy at intervals while the current imouto can respond. Her
 * random.groovy in the imouto directory gives the interval through getSpan and entries through its
 * run result. A second random.groovy one directory up adds more entries and is parsed again for
 * every message. Each entry is a single AbstractSoliloquy or a list of them, and exactly one entry
 * is picked with equal chance and passed to noWaitTalk. configSpan runs after every talk, so edits
 * to either file apply to the next message.
 */
package net.ch2.pc8.imouto.plugin.user;

import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.soliloquy.AbstractSoliloquy;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

import org.codehaus.groovy.control.CompilationFailedException;

public class ImoutoRandomTalkThread extends ImoutoTalkThreadBase {

    /**
     * Time of the last talk or the last configSpan call. The interval is measured from this time.
     */
    private long lastTalkTimeThis;

    /**
     * Interval in seconds. It defaults to 180 and keeps the previous value when the script cannot
     * be read or has no getSpan.
     */
    private int span;

    private GroovyShell shell;

    private Script script1;

    public ImoutoRandomTalkThread(Mediator parentMediator) {
        super(parentMediator);
        this.setPriority(Thread.MIN_PRIORITY);
        this.setName("ランダムトーク");
        startMessage = "おにーちゃんとおしゃべりしたいなー...";
        endMessage = "おしゃべりやめるよ...";
        span = 180;
        shell = new GroovyShell();
    }

    /**
     * Reads the whole file as UTF-8 text and parses it. On a read or compile failure, the previous
     * script1 and span remain.
     */
    public void configSpan() {
        lastTalkTimeThis = System.currentTimeMillis();
        try {
            File file = new File(mediator.getImoutoDirectoryName() + "/"
                    + "random.groovy");
            FileInputStream fis;
            InputStreamReader isr;
            BufferedReader br;

            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            // script1 is assigned before getSpan is called, so a script without getSpan still
            // supplies entries.
            script1 = shell.parse(sb.toString());
            span = (Integer) script1.invokeMethod("getSpan", new Object[0]);

        } catch (MissingMethodException e) {
        } catch (CompilationFailedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Debugger.debug(span);
    }

    @Override
    public void run() {
        Debugger.debug("スレッド" + this.getName() + "開始...");
        this.configSpan();
        lastTalkTimeThis = System.currentTimeMillis();

        try {
            while (true) {
                long now = System.currentTimeMillis();

                // Both tests must hold. While the imouto cannot respond, the test repeats every
                // second, so the talk is delayed rather than skipped. With span 180, the first
                // message comes no sooner than 180 s after the start.
                if (mediator.getNowImouto().getStatus().canResponse()
                        && (now - lastTalkTimeThis > span * 1000)) {
                    this.noWaitTalk(this.getRandomTalkMessage());
                    this.configSpan();
                }
                this.sleep(1000);
            }
        } catch (InterruptedException e) {
            Debugger.debug("スレッド" + this.getName() + "が終了します...");
        }
    }

    /**
     * Collects the entries from both scripts and returns one of them as an array. The array is
     * empty when there is nothing to say.
     */
    private AbstractSoliloquy[] getRandomTalkMessage() {
        ArrayList<AbstractSoliloquy[]> arrayList = new ArrayList<AbstractSoliloquy[]>();
        try {
            // Her script may not have been read yet, when it was missing or broken at the start.
            ArrayList list1 = script1 == null ? new ArrayList() : (ArrayList) script1.run();

            FileInputStream fis;
            InputStreamReader isr;
            BufferedReader br;
            File file = new File(mediator.getImoutoDirectoryName()
                    + "/../random.groovy");
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            Script script2 = shell.parse(sb.toString());
            // Both scripts' run results must be ArrayLists, or the cast throws.
            ArrayList<?> list2 = (ArrayList<?>) script2.run();

            // The second file's entries follow her own. The order does not change the pick,
            // because every entry has the same chance.
            list1.addAll(list2);

            for (int i = 0; i < list1.size(); i++) {

                // A list entry becomes one array that is spoken as a single message. An entry of
                // any other type than a list or an AbstractSoliloquy is skipped.
                if (list1.get(i) instanceof ArrayList<?>) {
                    @SuppressWarnings("unchecked")
                    ArrayList<AbstractSoliloquy> lists = (ArrayList<AbstractSoliloquy>) list1
                            .get(i);

                    AbstractSoliloquy[] soliloquies = new AbstractSoliloquy[lists
                            .size()];

                    for (int j = 0; j < lists.size(); j++) {
                        soliloquies[j] = lists.toArray(new AbstractSoliloquy[0])[j];
                    }

                    arrayList.add(soliloquies);
                } else if (list1.get(i) instanceof AbstractSoliloquy) {
                    arrayList.add(new AbstractSoliloquy[] { (AbstractSoliloquy) list1
                            .get(i) });
                }
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (CompilationFailedException cfe) {
            cfe.printStackTrace();
        }
        // Picks uniformly, e.g. 4 entries and random 0.6 give index 2. If both lists are empty or
        // a read failed, there is nothing to say this time.
        if (arrayList.isEmpty()) {
            return new AbstractSoliloquy[0];
        }
        return arrayList.get((int) (arrayList.size() * Math.random()));
    }
}

/*
 * Speaks news items from RSS feeds, one title and link per interval. A Groovy script named
 * rss.groovy in the mediator's imouto directory supplies both settings: its run result lists feed
 * URLs and its getSpan method gives the interval in seconds. run reads the URLs once and then
 * loads every feed with Jena, collecting its items in shuffled order. It speaks them one at a time
 * and calls configSpan again after each item, which restarts the interval and re-reads the span.
 */
package net.ch2.pc8.imouto.plugin.user;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RSS;

import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

import org.codehaus.groovy.control.CompilationFailedException;

public class ImoutoRSSTalkThread extends ImoutoTalkThreadBase {
    /**
     * Time of the last spoken item or the last configSpan call. Intervals are measured from this
     * time.
     */
    private long lastTalkTimeThis;

    /**
     * The interval in seconds. It stays at 600, or at the previous value, when the script cannot
     * be parsed or has no getSpan.
     */
    private int span;

    private GroovyShell shell;
    private Script script;

    public ImoutoRSSTalkThread(Mediator parentMediator) {
        super(parentMediator);
        this.setName("RSSリーダー");
        startMessage = "インターネットで見たニュースをおにーちゃんに知らせてあげるよ。";
        endMessage = "ニュース読むのをやめるよ...";
        span = 600;
        shell = new GroovyShell();
    }

    /**
     * The timer is restarted before parsing, so a failed parse still restarts the interval. Each
     * call parses the file again, so edits take effect after the next item. A script without
     * getSpan keeps the previous span but replaces script. getSpan must return an Integer, or the
     * cast throws.
     */
    public void configSpan() {
        lastTalkTimeThis = System.currentTimeMillis();
        try {
            script = shell
                    .parse(new File(mediator.getImoutoDirectoryName() + "/"
                            + "rss.groovy"));
            span = (Integer) script.invokeMethod("getSpan", new Object[0]);
        } catch (CompilationFailedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MissingMethodException mme) {
        }
        Debugger.debug(span);
    }

    /**
     * The script's run() result must be an ArrayList of URL strings; other results fail the cast.
     * Without a script that could be read there are no URLs.
     */
    private String[] createRSSURLs() {
        if (script == null) {
            return new String[0];
        }
        ArrayList<String> newsList = ((ArrayList<String>) script
                .run());
        Debugger.debug(newsList);
        return newsList.toArray(new String[0]);
    }

    /**
     * Loads each URL as an RDF model and collects every subject typed as an RSS item. An empty URL
     * array gives an empty result.
     */
    private Resource[] getResources(String[] rssURLs) {
        ArrayList<Resource> resourceList = new ArrayList<Resource>();
        for (int i = 0; i < rssURLs.length; i++) {
            String url = rssURLs[i];
            Model model;
            try {
                model = FileManager.get().loadModel(url);
            } catch (JenaException e) {
                // A feed that cannot be read is skipped until the next reload.
                e.printStackTrace();
                continue;
            }

            ResIterator resIterator = model.listSubjectsWithProperty(RDF.type,
                    RSS.item);

            while (resIterator.hasNext()) {
                resourceList.add(resIterator.nextResource());
            }
        }

        // Shuffling mixes the items of all feeds, so the order does not follow the feed list.
        Collections.shuffle(resourceList);
        
        return resourceList.toArray(new Resource[0]);
    }

    @Override
    public void run() {
        Debugger.debug("スレッド" + this.getName() + "開始...");
        Resource[] resources;
        
        try {
            this.configSpan();
            String[] rssURLs = this.createRSSURLs();
            
            // URLs are read once at start; feeds are reloaded each time every item has been
            // spoken, or after one span when they have none.
            while(true) {
                resources = this.getResources(rssURLs);
                
                // i advances only when an item is spoken, so each pass either speaks one item or
                // just waits one second.
                for (int i = 0; i < resources.length; ) {
                    long now = System.currentTimeMillis();

                    // With span 600, an item is spoken once more than 600000 ms have passed since
                    // lastTalkTimeThis.
                    if (now - lastTalkTimeThis > span * 1000) {
                        Statement title = resources[i].getProperty(RSS.title);

                        Statement link = resources[i].getProperty(RSS.link);

                        this.noWaitTalk(Imouto.FACE_SU, "ねぇねぇ、" + title.getString()
                                + " だって。\n" + link.getString());
                        i++;
                        // Restarts the interval from now and picks up any new span before the next
                        // item.
                        this.configSpan();
                    }
                    this.sleep(1000);
                }
                // With no items, the feeds are read again only after one span.
                if (resources.length == 0) {
                    this.sleep(span * 1000L);
                }
            }
            
        } catch (InterruptedException e) {
            Debugger.debug("スレッド" + this.getName() + "が終了します...");
            return;
        }
    }
}

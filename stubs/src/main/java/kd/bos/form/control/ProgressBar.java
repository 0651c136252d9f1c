// Stand-in for the platform's progress bar: once started, each tick fires its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    /** One tick of a started bar. */
    public void tick() {
        if (started) {
            ProgressEvent e = new ProgressEvent(this);
            listeners.forEach(l -> l.onProgress(e));
        }
    }
}

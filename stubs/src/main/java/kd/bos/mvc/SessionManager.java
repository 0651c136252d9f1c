// Stand-in for the platform's session: the views open in it, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.Host;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.get().view(pageId);
    }
}

// Stand-in for the platform's extension proxy: a call goes to the extensions registered under the
// extension point, else to the default implementation. The project registers no extension, so the
// default implementation answers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** The results of the call on each extension, or on the default implementation. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultPlugin));
        return results;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        return callReplaceIfPresent(call);
    }
}

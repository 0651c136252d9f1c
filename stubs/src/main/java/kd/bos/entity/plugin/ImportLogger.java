// Stand-in for the platform's import log, where an import plugin may note rows it refuses.
package kd.bos.entity.plugin;

public class ImportLogger {
}

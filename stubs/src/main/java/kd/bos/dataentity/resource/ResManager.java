// Stand-in for the platform's resource texts: gives back the text in the code, its {0}, {1}... (or
// its %s) filled with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        String text = description;
        for (int i = 0; args != null && i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return args != null && args.length > 0 && text.contains("%s") ? String.format(text, args) : text;
    }
}

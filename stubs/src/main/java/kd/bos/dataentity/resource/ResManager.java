// Stand-in for the platform (kd.bos): localized texts. The text given is the text in the one
// language here; with arguments it is formatted with them, otherwise callers format it themselves.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}

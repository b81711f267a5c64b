/*
 * Checks feed data against this build: valid needs the same package id, a positive code and a name
 * such as 1.6.1; newer compares codes.
 */
package games.svinoboy.island;

final class Release {
    static final String NAME = BuildInfo.NAME;
    static final String SITE = BuildInfo.SITE;

    static boolean valid(String packageId, int code, String name) {
        return BuildInfo.ID.equals(packageId) && code > 0 && name.matches("[0-9]{1,5}(\\.[0-9]{1,5}){1,3}");
    }

    static boolean newer(int code) {
        return code > BuildInfo.CODE;
    }
}

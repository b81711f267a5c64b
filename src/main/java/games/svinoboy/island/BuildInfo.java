/*
 * Constants of this build that Release compares feed data against.
 */
package games.svinoboy.island;

final class BuildInfo {
    static final int CODE = 14;
    static final String ID = "games.svinoboy.island";
    static final String NAME = "1.6.1";
    static final String SITE = "https://releases-main.example/";
}

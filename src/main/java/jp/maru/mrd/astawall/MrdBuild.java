package jp.maru.mrd.astawall;

/**
 * The build of the icon wall.
 */
public final class MrdBuild {
    public static final String VERSION = "1.0.0";
}

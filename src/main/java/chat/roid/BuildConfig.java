package chat.roid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

package jalvelix;

/**
 * Where a share config comes from.
 */
public enum AppSource {
    App
}

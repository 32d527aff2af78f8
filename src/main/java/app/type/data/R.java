package app.type.data;

/** Type — 空的 R 类 */
public final class R {
    private R() {}
}

/*
 * Static integer resource identifiers; the private constructor prevents instances.
 */
package androidx.activity;

public final class R$id {
    private R$id() {
    }

    public static int report_drawn = 2131361947;
    public static int view_tree_on_back_pressed_dispatcher_owner = 2131361986;
}

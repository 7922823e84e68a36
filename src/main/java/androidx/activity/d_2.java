/*
 * Adapts two saved-state sources to BundleProvider, chosen by kind: 0 expects a ComponentActivity
 * target and any other kind a K_2 target. A mismatched target makes saveState throw
 * ClassCastException.
 */
package androidx.activity;

import android.os.Bundle;

import androidx.lifecycle.K_2;

import app.state.BundleProvider;

public final class d_2 implements BundleProvider {

    public final int a;
    public final Object b;

    public d_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final Bundle saveState() {
        switch (this.a) {
            case 0:
                return ComponentActivity.b((ComponentActivity) this.b);
            default:
                return K_2.a((K_2) this.b);
        }
    }
}

/*
 * An Executor that also accepts a View; m_2 implements both methods.
 */
package androidx.activity;

import android.view.View;

import java.util.concurrent.Executor;

public interface l extends Executor {
    void a(View view);
}

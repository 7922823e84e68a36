/*
 * An Executor that runs a submitted task at the next draw of the activity's window. It stops
 * listening once a flag read from the activity's FullyDrawnReporter is set, or after a 10 s
 * deadline. a registers it as a draw listener once, execute stores the task and forces a draw, and
 * onDraw runs the task and then decides whether to detach.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import app.tasks.TaskRunnable;

public final class m_2 implements l, ViewTreeObserver.OnDrawListener, Runnable {

    public final ComponentActivity e;
    public boolean d;
    public Runnable c;
    public final long b;

    public m_2(ComponentActivity activity) {
        this.e = activity;
        // The deadline is in uptime milliseconds: if created at uptime 5000, the listener gives up
        // after 15000 while no task is pending.
        this.b = SystemClock.uptimeMillis() + 10000;
        this.d = false;
    }

    @Override // androidx.activity.l
    public final void a(View view) {
        if (this.d) {
            return;
        }
        this.d = true;
        view.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Only one task is kept, so a second call before the next draw replaces the first, which
        // never runs.
        this.c = runnable;
        View decorView = this.e.getWindow().getDecorView();
        if (this.d) {
            // invalidate works only on the main thread, so other threads use postInvalidate.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new TaskRunnable(this, 3));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        boolean reported;
        Runnable runnable = this.c;
        if (runnable != null) {
            runnable.run();
            this.c = null;
            FullyDrawnReporter reporter = this.e.mFullyDrawnReporter;
            synchronized (reporter.a) {
                reported = reporter.b;
            }
            if (reported) {
                this.d = false;
                // Removal is posted rather than done here because the platform rejects removing a
                // draw listener while draw listeners are being dispatched.
                this.e.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.b) {
            this.d = false;
            this.e.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.e.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}

/*
 * One Function1 whose behavior depends on kind. Kind 0 turns a subtitle Cue into text, and kinds 1
 * to 5 and any other value pass a Character to different InstantKt functions. An argument that
 * does not match the cast makes invoke throw ClassCastException.
 */
package app.player;

import androidx.media3.common.text.Cue;

import kotlin.jvm.functions.Function1;
import kotlin.time.InstantKt;

public final class CueTextMapper implements Function1 {
    public final int kind;

    public CueTextMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // A cue whose text is null becomes the string "null".
                return String.valueOf(((Cue) obj).text);
            case 1:
                return InstantKt.f((Character) obj);
            case 2:
                return InstantKt.e((Character) obj);
            case 3:
                return InstantKt.a((Character) obj);
            case 4:
                return InstantKt.d((Character) obj);
            case 5:
                return InstantKt.c((Character) obj);
            default:
                return InstantKt.b((Character) obj);
        }
    }
}

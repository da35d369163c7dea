// Stand-in for media3's ExoPlayer (androidx.media3.exoplayer), written for this project, with only
// the members the project calls. The player it builds decodes and draws nothing (see StandInPlayer).
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.Player;

public interface ExoPlayer extends Player {
    final class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new StandInPlayer();
        }
    }
}

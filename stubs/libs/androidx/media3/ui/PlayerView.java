// Stand-in for media3's PlayerView (androidx.media3.ui), written for this project, with only the
// members the project calls. It is a FrameLayout that holds the player; nothing is drawn and it has
// no controller to hide.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null when none is set. */
    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /** There is no controller here. */
    public void hideController() {
    }
}

// Stand-in for the swipe button library mobi.yellowbird.swipebtn (not served by any registry):
// the listener told when a swipe turns the button on or off.
package mobi.yellowbird.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}

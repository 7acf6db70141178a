package motion;

/**
 * Receiver of motion positions passed to MiscUtils.onMotionPosition.
 */
public interface PositionListener {
}

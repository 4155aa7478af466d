/*
 * Computer-driven opponent car. `load` reads its tuning from one 16-short car record. Each
 * `update` first runs the shared recovery countdown in `Vehicle`, then scans the track items
 * within `lookAhead` of the car to choose a lane. It then sets a speed that drops as the curve
 * sharpens. The resulting target goes to `setPosition`, for `Vehicle` to apply later. Collisions
 * with other `AiCar`s are ignored, so opponents only react to the player and the props.
 */
package racing;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The opponent cars, controlled by the program.
 */
public class AiCar extends Vehicle {

    /* fields skipped in the car data */
    private static int headerFields = 0;
    /**
     * The record is 16 shorts (32 bytes): 0 header shorts, 6 tuning values, 2 discarded shorts and
     * a skipped trailer of 16 bytes.
     */
    private static int trailerFields = 8;
    /**
     * The defaults below stay in effect until `load` overwrites them.
     */
    private int maxSpeed = 30;
    private int accel = 30;
    private int deceleration = 150;
    private short steerStep = 10;
    private int lookAhead = 1000;
    private short aggression = 64;

    /**
     * Load car parameters from file.
     *
     * @param f the car data stream
     * @throws IOException
     */
    public void load(DataInputStream f) throws IOException {
        f.skip(2 * headerFields);

        // Speed-like values are scaled by 150/1000 with truncation, so a stored 200 becomes 30 and
        // anything below 7 becomes 0.
        maxSpeed = f.readShort() * 150 / 1000;
        accel = f.readShort() * 150 / 1000;
        deceleration = f.readShort() * 150 / 1000;
        steerStep = (short) (f.readShort() * 150 / 1000);
        lookAhead = f.readShort();
        aggression = f.readShort();

        // These two shorts are read only to keep the stream aligned with the record layout.
        f.readShort();
        f.readShort();

        // With `headerFields` 0 and `trailerFields` 8 this skips 16 bytes, which completes the
        // 32-byte record.
        f.skip(2 * (16 - headerFields - trailerFields));
    }

    protected void onCellEvent(int cell, int action) {
        short trackItem = track.getItemType(cell);

        // A car item that belongs to another `AiCar` is passed over; every other cell event gets
        // the default `Vehicle` reaction.
        if (RaceSession.isCarType(trackItem)) {
            if (track.findCarAt(cell) instanceof AiCar) {
                return;
            }
        }

        super.onCellEvent(cell, action);
    }

    /**
     * Steers around the items ahead and adapts the speed to the curve.
     */
    public void update() {
        super.update();
        if (isRecovering()) {
            return;
        }

        int segment = getSegment();
        int segmentCount = this.track.getItemCount();
        // The scan starts at the item after the car's own entry, so the car never avoids itself.
        segment = (segment + 1) % segmentCount;

        int trackLength = this.track.getTrackLength();
        short center = getCenter();
        int halfWidth = getWidth() >> 1;
        int left = center - halfWidth;
        int right = center + halfWidth;
        short pos = getPosition();
        // `minPos`/`maxPos` bound the free lateral band, starting at half of the session's maximum
        // either side of the centre line; obstacles beside the car narrow it further below.
        int maxPos = (short) (RaceSession.getMaxSpeed() >> 1);
        int minPos = (short) (-maxPos);

        // Distance ahead is taken modulo the track length; with length 1000, car at 950 and item
        // at 50, -900 becomes 100.
        int dist = track.getItemPosition(segment) - pos;
        if (dist < 0) {
            dist += trackLength;
        }

        short lane = getCenter();
        // Items are examined in track order until one lies farther than `lookAhead` ahead.
        while (dist < lookAhead) {
            short itemLane = track.getItemLane(segment);
            short width = track.getItemWidth(segment);
            int left2 = itemLane - width / 2;
            int right2 = itemLane + width / 2;
            int priority = track.getItemPriority(segment);

            // empty entries and pick-ups are not avoided
            if (priority != 0 && priority != 3) {
                // The car's current span [left, right] overlaps the item's span, so the car is on
                // a collision course.
                if (left < right2 && right > left2) {
                    // The car moves one `steerStep` away from the obstacle's side and is then
                    // clamped into the free band; only the first blocking item is acted on.
                    lane += itemLane > center ? -steerStep : steerStep;
                    if (lane - halfWidth < minPos) {
                        lane = (short) (minPos + halfWidth);
                        break;
                    } else if (lane + halfWidth > maxPos) {
                        lane = (short) (maxPos - halfWidth);
                    }

                    break;
                }

                // An obstacle that does not overlap still narrows the band on its side, so a later
                // dodge cannot swerve into it.
                if (itemLane > center) {
                    if (maxPos > left2) {
                        maxPos = left2;
                    }
                } else {
                    if (minPos < right2) {
                        minPos = right2;
                    }
                }
            }

            segment = (segment + 1) % segmentCount;
            dist = track.getItemPosition(segment) - pos;
            if (dist < 0) {
                dist += trackLength;
            }
        }

        int curve = getCurve();
        curve = curve > 0 ? curve : -curve;
        // A higher aggression tolerates sharper curves; with aggression 64 (16384), curve 4096 and
        // `maxSpeed` 30 the target is 12288*30/16384 = 22.
        int targetSpeed = ((aggression << 8) - curve) * maxSpeed / ((aggression
            << 8));
        int speed = getSpeed();

        // Speed changes by at most `accel` per update when rising and `deceleration` when falling,
        // and snaps to the target inside that window.
        if (speed < targetSpeed - accel) {
            setSpeed(speed + accel);
        } else if (speed > targetSpeed + deceleration) {
            setSpeed(speed - deceleration);
        } else {
            setSpeed(targetSpeed);
        }

        // The position advances by the speed read before this update's adjustment, and the chosen
        // lane becomes the new lateral target.
        setPosition((short) (getPosition() + speed), lane);
    }
}

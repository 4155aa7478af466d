/*
 * The player's car. Input arrives either live, through `setTurn`/`toggleFast`/`useItem` on the
 * input thread, or from a `playback` stream; all shared state is guarded by synchronizing on this
 * object. Each `update` consumes the pending input, applies gear toggles, steering and pick-up
 * use, then computes the physics. That covers curve drift, steering, clamping to the track band
 * and the target speed, and the result is a target position passed to `setPosition`. `onCellEvent`
 * handles obstacles and pick-ups. When recording, live input is written as (tick, event) pairs,
 * and `saveRecord` stores the buffer.
 */
package racing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's car, including its pick-up and the input recording.
 */
public class PlayerCar extends Vehicle {

    public int screenX;
    public int screenY;
    /**
     * 8 header shorts are skipped and 8 values read, so the final skip is 2*(16-8-8) = 0 bytes.
     */
    private static int headerFields = 8;
    private static int trailerFields = 8;
    /**
     * Steering input is ±`maxTurnRate`, and `update` divides by it again, so full input yields
     * exactly ±`steerPower`.
     */
    public static int maxTurnRate = 128;
    /**
     * `gear` holds either `normalGear` or `boostGear`; the target speed is `gearSpeed * gear`.
     */
    private static int normalGear = 1;
    private static int boostGear = 2;
    private int gear;
    private int turnDir;
    private int gearSpeed;
    private int steerPower;
    protected int acceleration;
    private int deceleration;
    private int curveFactor;
    private int rocketSpeed;
    public int item;
    private int boostTimer;

    /**
     * The boost timer duration read from file.
     */
    private int boostDuration;
    private int inputState;
    private boolean fastToggle, itemRequested;
    private DataOutputStream recorder;
    private ByteArrayOutputStream recordBuffer;
    private DataInputStream playback;

    private short recordTick;
    private short nextEventTick;

    PlayerCar() {
        screenX = 0;
        screenY = 0;
        recorder = null;
        recordBuffer = null;
        playback = null;
        turnDir = 0;
        gearSpeed = 30;
        steerPower = 22;
        acceleration = 7;
        deceleration = 7;
        curveFactor = 2;
        item = -1;
        boostTimer = 0;
        inputState = 0;
        fastToggle = false;
        itemRequested = false;
        recordTick = 0;
        gear = normalGear;
    }

    /**
     * Returns 0 in the normal gear and 1 in the boost gear.
     */
    public int getGear() {
        return gear - normalGear;
    }

    /**
     * Load car parameters from file.
     *
     * @param f the car data stream
     * @throws IOException
     */
    public void load(DataInputStream f) throws IOException {
        f.skip(2 * headerFields);

        gearSpeed = f.readShort() * 150 / 1000;
        steerPower = f.readShort() * 150 / 1000;
        acceleration = f.readShort() * 150 / 1000;
        deceleration = f.readShort() * 150 / 1000;
        curveFactor = f.readShort();
        // The recovery duration is kept raw, in the same units that `Vehicle.update` subtracts
        // (150 per update).
        setRecoveryDuration(f.readShort());
        // Kept unscaled; `boostTimer` drops by 150 per update, so 1500 lasts 10 updates.
        boostDuration = f.readShort();
        rocketSpeed = f.readShort() * 150 / 1000;

        f.skip(2 * (16 - headerFields - trailerFields));
    }

    public void update() {
        super.update();
        synchronized (this) {
            if (playback != null) {
                try {
                    // Events are applied until the next event's tick lies after the current
                    // `recordTick`; each event byte is followed in the stream by the tick of the
                    // next event.
                    while (nextEventTick <= recordTick) {
                        byte event = playback.readByte();

                        switch (event) {
                            case 0:
                            case 1:
                            case 2:
                                // Values 0–2 set the steering state directly, 3 toggles the gear,
                                // 4 requests the held item, and any other byte is ignored.
                                inputState = event;
                                break;

                            case 3:
                                fastToggle = !fastToggle;
                                break;

                            case 4:
                                itemRequested = true;
                                break;
                            default:
                        }

                        nextEventTick = playback.readShort();
                    }
                } catch (IOException ex) {
                    // A read failure, including end of stream, is only printed; `playback` stays
                    // set, so live input remains blocked.
                    ex.printStackTrace();
                }
            }

            // `fastToggle` is a pending request: it flips between the normal and boost gear once,
            // then is cleared, so two toggles between updates cancel out.
            if (fastToggle) {
                if (gear > normalGear) {
                    gear = normalGear;
                } else {
                    gear = boostGear;
                }
                fastToggle = false;
            }

            // State 1 steers at +`maxTurnRate`, state 2 at -`maxTurnRate`, and anything else
            // drives straight.
            if (inputState == 1) {
                turnDir = maxTurnRate;
            } else if (inputState == 2) {
                turnDir = -maxTurnRate;
            } else {
                turnDir = 0;
            }

            // A held item is used only while no boost runs. Items 12, 13 and 16 start a boost and
            // stay held until it expires. Item 14 drops a type-19 prop just behind the car, and 15
            // launches a `Rocket` `gear*gearSpeed*2` ahead; the sound plays for any held value.
            if (itemRequested && item != -1 && !isBoosting()) {
                switch (item) {
                    case 12:
                    case 13:
                    case 16:
                        boostTimer = boostDuration;
                        break;

                    case 14:
                        track.appendItem((short) (getPosition() - 1),
                            getCenter(), (short) 19);
                        item = -1;
                        break;

                    case 15:
                        Rocket rocket = new Rocket(rocketSpeed);

                        track.addCar(rocket,
                            (short) (getPosition() + (gear * gearSpeed << 1)),
                            getCenter(), (short) 8);
                        item = -1;
                        break;
                }

                GameUtils.sound.playSound(8, false);
            }
            // The request is dropped even when it could not be served, so the player must press
            // again.
            itemRequested = false;
            // `recordTick` counts updates and also timestamps recorded events.
            recordTick++;
        }

        if (isRecovering()) {
            return;
        }

        // When the boost runs out, the held item is consumed.
        if (boostTimer > 0) {
            boostTimer -= 150;
            if (boostTimer <= 0) {
                item = -1;
                boostTimer = 0;
            }
        }

        short center = getCenter();
        int width = getWidth();
        int accel;
        int speed = getSpeed();
        int localDiff;

        short newPos = (short) (this.getPosition() + speed);
        // Curve drift grows with curve, speed and `curveFactor` and is scaled by the track's drift
        // percentage and 2^16; curve 100, speed 30, factor 2 and drift 100 give -6000, which the
        // arithmetic shift turns into -1.
        accel = -getCurve();
        accel *= speed * curveFactor;

        localDiff = 0;
        localDiff += accel * track.getDriftFactor() / 100;
        short newDisplacement = (short) (center + (localDiff >> 16));
        // Gives ±`steerPower` at full input and 0 when driving straight.
        int steer = turnDir * steerPower / maxTurnRate;

        // A boost from item 16 inverts the steering.
        if (isBoosting() && item == 16) {
            steer = -steer;
        }

        newDisplacement += steer;
        center = newDisplacement;
        int left = center - (width >> 1);
        int right = center + (width >> 1);

        boolean outsideTrack = true;
        int maxSpeed = RaceSession.getMaxSpeed() >> 1;
        int targetSpeed;

        // The car's span is clamped into ±half of the session maximum, and leaving that band
        // triggers the off-track sound and vibration.
        if (left < -maxSpeed) {
            newDisplacement = (short) (-maxSpeed + (width >> 1));
        } else if (right > maxSpeed) {
            newDisplacement = (short) (maxSpeed - (width >> 1));
        } else {
            outsideTrack = false;
        }

        if (outsideTrack) {
            GameUtils.sound.playSound(2, false);
            GameUtils.sound.vibrate(2);
        }

        // Target speed: an item-12 boost gives 6*2*gearSpeed/4 (90 for `gearSpeed` 30); on track,
        // or under an item-13 boost, it is `gearSpeed*gear`; off track it is half of `gearSpeed`.
        if (isBoosting() && item == 12) {
            targetSpeed = 6 * boostGear * gearSpeed >> 2;
        } else if (!outsideTrack || isBoosting() && item == 13) {
            targetSpeed = gearSpeed * gear;
        } else {
            targetSpeed = gearSpeed >> 1;
        }

        // Speed rises by `acceleration`; it falls by `deceleration` only once it exceeds the
        // target by more than `acceleration`, and otherwise snaps to the target.
        if (speed < targetSpeed - acceleration) {
            setSpeed(speed + acceleration);
        } else if (speed > targetSpeed + acceleration) {
            setSpeed(speed - deceleration);
        } else {
            setSpeed(targetSpeed);
        }

        // `newPos` uses the speed from before this update's adjustment.
        setPosition(newPos, newDisplacement);
    }

    public int getPickup() {
        return item;
    }

    public boolean isBoosting() {
        return boostTimer > 0;
    }

    /**
     * The parameter `item` is the track entry index; `this.item` is the held pick-up.
     */
    protected void onCellEvent(int item, int side) {
        switch (track.getItemPriority(item)) {
            case 1:
                // A running item-13 boost makes the car ignore both hard (1) and side (2) hits.
                if (this.item == 13
                    && isBoosting()) {
                    return;
                }

                super.onCellEvent(item, side);
                // A hard hit also drops the car back to the normal gear.
                gear = normalGear;
                GameUtils.sound.playSound(0, false);
                GameUtils.sound.vibrate(0);
                break;

            case 2:
                if (this.item == 13
                    && isBoosting()) {
                    return;
                }

                super.onCellEvent(item, side);

                GameUtils.sound.playSound(3, false);
                GameUtils.sound.vibrate(3);
                break;

            case 3:
                // A pick-up is collected only with an empty slot: its type becomes the held item,
                // and the track re-rolls that entry.
                if (this.item == -1) {
                    GameUtils.sound.playSound(7, false);
                    this.item = track.getItemType(item);
                    track.rerollItem(item);
                }
                break;
        }
    }

    private void writeEvent(int event) {
        if (recorder != null) {
            try {
                // Each record is a short tick followed by the event byte.
                recorder.writeShort(recordTick);
                recorder.writeByte(event);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the steering input state and records the new state if recording.
     *
     * @param event the steering state
     */
    synchronized void setTurn(int event) {
        // During playback, live input is ignored and not recorded.
        if (playback != null) {
            return;
        }

        this.inputState = event;
        writeEvent(event);
    }

    /**
     * Toggles gear state and records it, if recording.
     */
    synchronized void toggleFast() {
        if (playback != null) {
            return;
        }

        fastToggle = !fastToggle;
        writeEvent(3);
    }

    /**
     * Notifies the record that an item is requested by the player.
     */
    synchronized void useItem() {
        if (playback != null) {
            return;
        }

        itemRequested = true;
        writeEvent(4);
    }

    /**
     * Stores the recorded input, if recording.
     */
    synchronized void saveRecord() {
        if (recorder != null) {
            // Stores everything written so far under "input_record"; `recordBuffer` must be set
            // whenever `recorder` is.
            GameUtils.writeRecord("input_record", recordBuffer.toByteArray());
        }
    }
}

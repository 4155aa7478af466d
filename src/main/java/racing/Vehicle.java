/*
 * Shared car behaviour on a `RaceSession` track. Each vehicle owns one track item, `segment`,
 * whose position, lane and width are the car's current state. Subclasses compute a target through
 * `setPosition`, and `checkCollision` sweeps the items between the current and target point,
 * calling `onCellEvent` on hits. `readCell` then moves the item to the target and counts time.
 * `advance` accumulates distance and detects lap changes, recording the best lap time. `update`
 * runs the recovery countdown after a hard hit.
 */
package racing;

public abstract class Vehicle {

    /**
     * Total distance driven across laps; the lap number is derived from it.
     */
    private int distance;
    private int lap;
    /**
     * `ticks` grows by 150 per move in the current lap; `bestTicks` stays -1 until a lap
     * completes.
     */
    private int ticks;
    private int bestTicks;
    private int segment;
    protected RaceSession track;
    /**
     * Target position (along, across) set by `setPosition` and applied to the track item by
     * `readCell`.
     */
    short posX, posY;
    int speed;
    private int recoveryDuration;
    /**
     * Set to `recoveryDuration` by a hard hit and lowered by 150 per `update`; subclasses stop
     * driving while it is positive.
     */
    private int recoveryTimer;

    public Vehicle() {
        distance = 0;
        lap = 1;
        ticks = 0;
        bestTicks = -1;
        recoveryDuration = 3000;
        recoveryTimer = 0;
    }

    protected void setSpeed(int s) {
        speed = s;
    }

    public int getSpeed() {
        return speed;
    }

    final void setTrack(RaceSession s) {
        track = s;
    }

    void setRecoveryDuration(int n) {
        recoveryDuration = n;
    }

    /**
     * Is the car waiting for its recovery timer to run out?
     */
    protected boolean isRecovering() {
        return recoveryTimer > 0;
    }

    void setSegment(int n) {
        segment = n;
    }

    int getSegment() {
        return segment;
    }

    /**
     * Width, lane and position are read live from the owned track item, so they change only when
     * that item is moved.
     */
    short getWidth() {
        return track.getItemWidth(segment);
    }

    protected short getCenter() {
        return track.getItemLane(segment);
    }

    protected short getPosition() {
        return track.getItemPosition(segment);
    }

    /**
     * Move car along track and update the lap state.
     *
     * @param distance the distance moved along the track
     */
    public void advance(int distance) {
        int trackLength = track.getTrackLength();
        this.distance += distance;

        // A move of more than half the track is taken as crossing the start line; with length
        // 1000, a move of -980 (990 to 10) nets +20.
        if (distance < -trackLength / 2) {
            this.distance += trackLength;
        } else if (distance > trackLength / 2) {
            this.distance -= trackLength;
        }

        // Laps start at 1, so a distance of 2050 on a 1000-long track means lap 3; on a lap
        // change, the finished lap's ticks update the best time.
        int lap = this.distance / trackLength + 1;

        if (lap > this.lap) {
            this.lap = lap;
            if (bestTicks == -1 || bestTicks > ticks) {
                bestTicks = ticks;
            }
            ticks = 0;
        }
    }

    public int getDistance() {
        return distance;
    }

    protected int getCurve() {
        return track.interpolateCurve(getPosition());
    }

    /**
     * Sets the target position.
     *
     * @param x position along the track.
     * @param y position across the track.
     */
    protected void setPosition(short x, short y) {
        posX = x;
        posY = y;
    }

    /**
     * Moves the vehicle over the track's grid.
     */
    protected short readCell() {
        int trackLength = track.getTrackLength();
        ticks += 150;
        // The target is wrapped into [0, trackLength) before the owned item is moved.
        return track.moveItem(segment,
            (short) (posX % trackLength), posY);
    }

    public void update() {
        if (recoveryTimer > 0) {
            recoveryTimer -= 150;
            if (recoveryTimer <= 0) {
                // At the end of recovery the car is placed 5 ahead of its current position, on
                // lane 0.
                track.moveItem(segment, (short) (getPosition() + 5), (short) 0);
            }
            return;
        }
    }

    /**
     * Reacts to crossing an item on the track.
     *
     * @param item The track item crossed.
     * @param side Which side the car hit from.
     */
    protected void onCellEvent(int item, int side) {
        // Priority 1 is a hard obstacle: the car stops, starts recovery and is set just before the
        // item; side 3 puts it one further back, side 4 one further ahead. A type-19 item is
        // removed when hit.
        switch (track.getItemPriority(item)) {
            case 1:
                speed = 0;
                recoveryTimer = recoveryDuration;
                short itemPos = track.getItemPosition(item);
                switch (side) {
                    case 3:
                        itemPos--;
                        break;
                    case 4:
                        itemPos++;
                }

                setPosition((short) (itemPos - 1), getPosY());
                if (track.getItemType(item) == 19) {
                    track.removeItem(item);
                }
                break;

            case 2:
                // Priority 2 pushes the car to the item's edge on a side hit. With item lane 0,
                // item width 20 and car width 10, side 1 yields lane 14; a head-on hit (side 3)
                // halves the speed and moves the car to the item's position.
                switch (side) {
                    case 1:
                        if (posY < getCenter()) {
                            short y = (short) (track.getItemLane(item) + ((track.getItemWidth(
                                item) + getWidth()) >> 1) - 1);
                            setPosition(getPosX(), y);
                        }
                        break;
                    case 2:
                        if (posY > getCenter()) {
                            short y = (short) (track.getItemLane(item) - ((track.getItemWidth(
                                item) + getWidth()) >> 1) - 1);
                            setPosition(getPosX(), y);
                        }
                        break;
                    case 3:
                        speed /= 2;
                        setPosition(track.getItemPosition(item), getPosY());
                        break;
                }
                break;
        }
    }

    protected short getPosX() {
        return posX;
    }

    protected short getPosY() {
        return posY;
    }

    /**
     * @return true if this vehicle bumps into another vehicle or prop.
     */
    public boolean checkCollision() {
        // The sweep runs from the current item state (position, lane) to the target (`posX`,
        // `posY`), keeping the same half width.
        short startPos = getPosition();
        short startLane = getCenter();
        int startWidth = getWidth() >> 1;
        int startLeft = startLane - startWidth;
        int startRight = startLane + startWidth;

        short endPos = getPosX();
        short endLane = getPosY();

        int endLeft = endLane - startWidth;
        int endRight = endLane + startWidth;

        int n = getSegment();
        int count = track.getItemCount();
        int trackLength = track.getTrackLength();
        int localPos;

        do {
            // Items are scanned forward from the one after the car until one lies 300 or more
            // ahead (modulo the track) or the scan wraps back to the car.
            n = (n + 1) % count;

            short itemPos = track.getItemPosition(n);
            localPos = (itemPos - startPos + trackLength) % trackLength;
            // Only non-empty items whose raw position lies in [startPos, endPos) can be hit.
            if (track.getItemPriority(n) != 0
                && itemPos >= startPos
                && itemPos < endPos) {
                int itemWidth = track.getItemWidth(n) >> 1;
                short itemLane = track.getItemLane(n);
                int itemLeft = itemLane - itemWidth;
                int itemRight = itemLane + itemWidth;

                int dy = endLane - startLane;
                int dx = endPos - startPos;
                int dz = itemPos - startPos;

                if (dx != 0) {
                    // The lateral offset of the car's path where it reaches the item, by linear
                    // interpolation: dy 10, dz 5 and dx 20 give 2.
                    int x = dy * dz / dx;
                    short type = track.getItemType(n);
                    Vehicle hitCar = null;

                    if (RaceSession.isCarType(type)) {
                        hitCar = track.findCarAt(n);
                    }

                    // The spans overlap at that point, so this car takes a head-on hit (side 3),
                    // and a hit car is struck from behind (side 4).
                    if (itemLeft <= startLane + x + startWidth && itemRight >= startLane + x - startWidth) {
                        onCellEvent(n, 3);
                        if (hitCar != null) {
                            hitCar.onCellEvent(segment, 4);
                        }
                        return true;
                    }

                    // For a non-overlapping car item, the crossing point of the two movement paths
                    // decides whether they touch sideways.
                    if (hitCar != null) {
                        int rz = hitCar.getPosY() - itemLane;
                        int dx2 = hitCar.getPosX() - itemPos;

                        if (dx != 0 && dx2 != 0) {
                            int normX;
                            int normXN;
                            int bump;
                            int bump2;

                            // The facing edges are chosen, and the side codes 1/2 are assigned in
                            // opposite order to the two cars.
                            if (itemRight <= startLane + x - startWidth) {
                                normX = startLane - startWidth;
                                normXN = itemLane + itemWidth;
                                bump = 1;
                                bump2 = 2;
                            } else {
                                normX = startLane + startWidth;
                                normXN = itemLane - itemWidth;
                                bump = 2;
                                bump2 = 1;
                            }

                            // intersection of both paths along the track
                            int numerator = (normXN - normX) * dx + (startPos - itemPos) * dy;
                            int denominator = dx2 * dy - rz * dx;

                            if (denominator != 0) {
                                int pos = itemPos + numerator * dx2 / denominator;

                                // The paths cross within this car's sweep, so both cars get a side
                                // hit.
                                if (pos >= itemPos && pos < endPos) {
                                    onCellEvent(n, bump);
                                    hitCar.onCellEvent(segment, bump2);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } while (localPos < 300 && n != segment);

        return false;
    }
}

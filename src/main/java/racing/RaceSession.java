/*
 * Runs one race on its own thread. The constructor loads a track's curve heights, colours, rules,
 * placed items and item types. startRace adds the player and AI cars, builds the canvas and starts
 * the thread, whose run loop calls tick once per 150 ms of wall time and redraws after each tick.
 * Cars are entries in the same position-sorted items array as pickups, and each Vehicle's segment
 * is its entry index, so moveItem renumbers cars and schedule slots whenever entries shift. When
 * the loop ends, listeners get onExit if it completed and onEnter if requestStop cut it short.
 */
package racing;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class RaceSession implements RaceLoop {
	/**
	 * Sixteen slots of three ints each: the item entry index (-1 when free), the milliseconds
	 * left, and the type to set then, or -1 to remove the item.
	 */
	static final int ITEM_SLOTS = 16 * 3;
	public static String settingsFile = "settings.bin";
	private static String segmentsFile = "segments.bin";
	private static String itemsFile = "items.bin";
	private static String itemTypesFile = "itemtypes.bin";
	static final int SEG_WIDTH = 1000;
	private Thread thread = null;
	private RaceCanvas renderer;
	private RoadRenderer roadRenderer;
	Random random;
	private PlayerCar player;
	/**
	 * Race clock in ms: starts at -startDelay for the countdown, then rises 150 per tick until the
	 * finish.
	 */
	private int timer;
	private boolean finished = false;
	/**
	 * Stays -1 until the player finishes; from then on it is the rank that getRank keeps
	 * returning.
	 */
	private int finalRank = -1;
	private static int startDelay = 3000;
	private static int endDelay = 3000;
	private int mode, track;
	private int tickCount = 0;
	private long nextTickTime;
	private short[] curveHeights;
	/**
	 * Four shorts per entry: position, lane, type, and the itemSlots slot or -1. moveItem keeps
	 * entries sorted by position, and types 0 to 9 are cars.
	 */
	private short[] items;
	/**
	 * Per type id, at index 2*id: width, then priority.
	 */
	private short[] itemTypeData;
	private String[] itemTypeNames;
	public Vehicle[] cars = new Vehicle[8];
	private int backgroundColor = 0xff000000;
	private int roadColor = 0xff808080;
	private int markingColor = 0xfff0f000;
	private boolean fancyGraphics = true;
	/**
	 * Enabled flag n means item type 12+n can be picked.
	 */
	private boolean[] powerupEnabled;
	private int enabledPowerupCount;
	private int itemDuration;
	private short driftFactor;
	private byte raceLaps;
	private byte unlockRank;
	private int[] itemSlots;
	private short swapBuffer[] = new short[4];
	/**
	 * Set from other threads by the stop calls and polled by run.
	 */
	private volatile boolean stopRequested = false;
	private boolean completed = false;

	public PlayerCar getPlayer() {
		return player;
	}

	public int getTrack() {
		return track;
	}

	public int getUnlockRank() {
		return unlockRank;
	}

	public RaceSession(int mode, int level, String initDir, String downloadDir)
			throws IOException {
		this.mode = mode;
		this.track = level;
		this.random = new Random();
		itemSlots = new int[ITEM_SLOTS];
		for (int i = 0; i < itemSlots.length; i++) {
			itemSlots[i] = -1;
		}
		// The track folder is initDir, level and a slash: "/tracks/" and 2 give "/tracks/2/".
		loadTrack(new StringBuffer().append(initDir).append(Integer.toString(level)).append('/').toString(), downloadDir);
	}

	private void setPlayer(PlayerCar car) {
		this.player = car;
	}

	private void loadTrack(String initDir, String downloadDir) throws IOException {
		InputStream inputstream = ResourceLoader.openResource(new StringBuffer().append(initDir).append(segmentsFile).toString());
		// A missing segments file throws IOException, which ResultScreen takes to mean there is no
		// next track.
		if (inputstream == null) {
			throw new IOException();
		}
		DataInputStream datainputstream = new DataInputStream(inputstream);
		this.curveHeights = ResourceLoader.readShorts(datainputstream);
		datainputstream.close();
		datainputstream = new DataInputStream(ResourceLoader.openResource(new StringBuffer().append(initDir).append(settingsFile).toString()));
		// The OR forces full alpha whatever the stored top byte holds.
		backgroundColor = datainputstream.readInt() | 0xff000000;
		roadColor = datainputstream.readInt() | 0xff000000;
		markingColor = datainputstream.readInt() | 0xff000000;
		fancyGraphics = datainputstream.readBoolean();
		enabledPowerupCount = 0;
		powerupEnabled = new boolean[5];
		for (int i = 0; i < 5; i++) {
			powerupEnabled[i] = datainputstream.readBoolean();
			if (powerupEnabled[i]) {
				enabledPowerupCount++;
			}
		}

		itemDuration = datainputstream.readInt();
		driftFactor = datainputstream.readShort();
		raceLaps = datainputstream.readByte();
		if (GameUtils.resources.gameMode == 2) {
			raceLaps = 1;
		}
		unlockRank = datainputstream.readByte();
		datainputstream.close();
		DataInputStream datainputstream1 = new DataInputStream(ResourceLoader.openResource(new StringBuffer().append(initDir).append(itemsFile).toString()));
		short rawItems[] = ResourceLoader.readShorts(datainputstream1);
		// Each stored triple becomes a four-short entry, so 9 shorts give 12.
		items = new short[rawItems.length / 3 * 4];
		int j = 0;
		int k = 0;
		do {
			if (k >= rawItems.length) {
				break;
			}
			items[j + 0] = rawItems[k + 0];
			items[j + 1] = rawItems[k + 1];
			items[j + 2] = rawItems[k + 2];
			items[j + 3] = -1;
			// Type 10 becomes a random enabled powerup at once. Type 11 stays and is scheduled to
			// become one after itemDuration. The -1 slot above must be written first, because
			// scheduleItem then overwrites it with the real slot.
			if (items[j + 2] == 10) {
				items[j + 2] = (short) pickItemType();
			} else if (items[j + 2] == 11) {
				scheduleItem(j / 4, itemDuration, pickItemType());
			}
			j += 4;
			k += 3;
		} while (true);
		if (j < items.length) {
			short trimmed[] = new short[j];
			System.arraycopy(items, 0, trimmed, 0, trimmed.length);
			items = trimmed;
		}
		datainputstream1.close();
		datainputstream1 = new DataInputStream(ResourceLoader.openResource(new StringBuffer().append(downloadDir).append(itemTypesFile).toString()));
		try {
			// Each record is an id byte, name chars, a width short and a priority byte. The arrays
			// grow to fit the highest id seen, so ids may come in any order, and skipped ids keep
			// null names and zero data.
			do {
				byte typeId = datainputstream1.readByte();
				String typeName = new String(ResourceLoader.readChars(datainputstream1));
				short width = datainputstream1.readShort();
				short priority = (short) datainputstream1.readByte();
				if (itemTypeData == null) {
					itemTypeData = new short[2 * (typeId + 1)];
					itemTypeNames = new String[typeId + 1];
				} else {
					if (itemTypeData.length <= 2 * typeId) {
						short grownData[] = new short[2 * (typeId + 1)];
						System.arraycopy(itemTypeData, 0, grownData, 0, itemTypeData.length);
						itemTypeData = grownData;
						String grownNames[] = new String[typeId + 1];
						System.arraycopy(itemTypeNames, 0, grownNames, 0, itemTypeNames.length);
						itemTypeNames = grownNames;
					}
				}
				itemTypeNames[typeId] = typeName;
				itemTypeData[2 * typeId + 0] = width;
				itemTypeData[2 * typeId + 1] = priority;
			} while (true);
		} catch (Exception exception) {
			// reading stops at the end of the stream
		}
		datainputstream1.close();
		System.gc();
	}

	public static short getMaxSpeed() {
		return 600;
	}

	public short getDriftFactor() {
		return driftFactor;
	}

	public int getRaceTime() {
		return timer;
	}

	/**
	 * Frozen after the finish. Otherwise the rank is 1 plus the other cars of item type 0 to 4
	 * with strictly greater distance: a player at 5000 with others at 6000 and 5000 is rank 2.
	 */
	public int getRank() {
		if (finalRank != -1) {
			return finalRank;
		}
		int i = player.getDistance();
		int j = 1;
		for (int k = 0; k < cars.length; k++) {
			Vehicle car = cars[k];
			if (car != null && car != player) {
				short type = items[4 * car.getSegment() + 2];
				if (type >= 0 && type < 5 && car.getDistance() > i) {
					j++;
				}
			}
		}

		return j;
	}

	/**
	 * Scans slot starts 0, 3, 6 and so on for a free one, then divides by 3 to get the slot
	 * number. With all 16 busy the scan stops at 48, which gives 16, and it throws. The entry
	 * records its slot so that moveItem and removeItem can keep it in step.
	 */
	public void scheduleItem(int i, int j, int k) {
		short slot;
		for (slot = 0; slot < itemSlots.length && itemSlots[slot + 0] != -1; slot += 3) {
		}
		slot /= 3;
		if (slot == 16) {
			throw new RuntimeException();
		}
		itemSlots[slot * 3 + 0] = i;
		itemSlots[slot * 3 + 1] = j;
		itemSlots[slot * 3 + 2] = k;
		items[i * 4 + 3] = slot;
	}

	void rerollItem(int i) {
		items[i * 4 + 2] = 10;
		scheduleItem(i, itemDuration, pickItemType());
	}

	/**
	 * Splits the 16-bit draw into enabledPowerupCount bands and returns 12 plus the index of the
	 * matching enabled flag. Example: flags T,F,T,F,F give count 2 and band 32768; a draw of 40000
	 * gives 1, flag 0 drops it to 0, flag 2 to -1, so the result is type 14. With no enabled flag
	 * the division throws.
	 */
	int pickItemType() {
		int i = (random.nextInt() & 0xffff) / (65536 / enabledPowerupCount);
		int j = 0;
		do {
			if (j >= 5) {
				break;
			}
			if (powerupEnabled[j]) {
				i--;
			}
			if (i < 0) {
				break;
			}
			j++;
		} while (true);
		return j + 12;
	}

	/**
	 * Linear height between segment j and the next one, wrapping to 0 after the last. Example:
	 * heights {100, 300} and i = 1250 give j 1, l 250 and next 0, so (100-300)*250/1000+300 = 250.
	 */
	int interpolateCurve(int i) {
		int j = i / SEG_WIDTH;
		int k = curveHeights.length;
		int l = i % SEG_WIDTH;
		int i1 = (j + 1) % k;
		short base = curveHeights[j];
		return (short) ((curveHeights[i1] - base) * l / SEG_WIDTH + base);
	}

	/**
	 * While timer <= 0 it only runs the countdown, comparing whole seconds left before and after
	 * adding 150. From -3000 to -2850 that is 4 then 3, which plays sound 4; from 0 to 150 it is 1
	 * then 0, which plays sound 9. Cars do not move during the countdown.
	 */
	private void tick() {
		if (timer <= 0) {
			int i = (-timer + 1000) / 1000;
			timer += 150;
			int j = (-timer + 1000) / 1000;
			if (i != j) {
				int k;
				if (j == 0) {
					k = 9;
				} else {
					k = 4;
				}
				GameUtils.sound.playSound(k, false);
			}
			return;
		}
		if (!finished) {
			timer += 150;
		}
		// An expired slot either removes its item (type -1) or sets the new type and clears the
		// entry's slot link, and the slot is then freed.
		for (int l = itemSlots.length - 3; l >= 0; l -= 3) {
			if (itemSlots[l + 0] != -1) {
				int j1 = itemSlots[l + 1] - 150;
				if (j1 <= 0) {
					int k = itemSlots[l + 2];
					int i1 = itemSlots[l + 0];
					if (k == -1) {
						removeItem(i1);
					} else {
						items[i1 * 4 + 2] = (short) k;
						items[i1 * 4 + 3] = -1;
					}
					itemSlots[l + 0] = -1;
				}
				itemSlots[l + 1] = j1;
			}
		}

		// Cars update, then collision passes repeat while any car reports a hit, at most five
		// times, before cars read their cells.
		for (int i2 = 0; i2 < cars.length && cars[i2] != null; i2++) {
			cars[i2].update();
		}

		boolean flag;
		int passes = 0;
		do {
			flag = false;
			for (int j2 = 0; j2 < cars.length && cars[j2] != null; j2++) {
				flag |= cars[j2].checkCollision();
			}

			passes++;
		} while (flag && passes < 5);
		for (int k2 = 0; k2 < cars.length && cars[k2] != null; k2++) {
			cars[k2].readCell();
		}

	}

	int getItemCount() {
		return items.length / 4;
	}

	short getItemLane(int i) {
		return items[i * 4 + 1];
	}

	int getTrackLength() {
		return curveHeights.length * SEG_WIDTH;
	}

	void setItemType(int i, short type) {
		items[i * 4 + 2] = type;
	}

	/**
	 * An index past the array gives 0 instead of throwing.
	 */
	short getItemType(int i) {
		try {
			return items[i * 4 + 2];
		} catch (Exception exception) {
			return 0;
		}
	}

	short getItemPriority(int i) {
		return itemTypeData[getItemType(i) * 2 + 1];
	}

	short getItemPosition(int i) {
		try {
			return items[i * 4 + 0];
		} catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
			throw new RuntimeException();
		}
	}

	/**
	 * A type with no width data gives 0.
	 */
	short getItemWidth(int i) {
		try {
			return itemTypeData[2 * items[i * 4 + 2] + 0];
		} catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
			return 0;
		}
	}

	/**
	 * The car's segment is set to the index appendItem will give the new entry, so moveItem can
	 * find the car by it. The entry's type is the caller's driver index. Throws once all 8 car
	 * slots are used.
	 */
	public void addCar(Vehicle kart, short position, short lane, short type) {
		kart.setTrack(this);
		int i;
		for (i = 0; i < cars.length && cars[i] != null; i++) {
		}
		if (i >= cars.length) {
			throw new RuntimeException("cannot add more cars!");
		}
		cars[i] = kart;
		kart.setSegment((items.length + 1) / 4);
		appendItem((short) 0, (short) 0, type);
		moveItem(kart.getSegment(), position, lane);
	}

	/**
	 * Appends at track length, beyond every real position, then moves the entry to its position so
	 * the array stays sorted.
	 */
	public void appendItem(short position, short lane, short type) {
		short grown[] = new short[items.length + 4];
		System.arraycopy(items, 0, grown, 0, items.length);
		items = grown;
		int i = items.length - 4;
		items[i + 0] = (short) (curveHeights.length * SEG_WIDTH);
		items[i + 1] = lane;
		items[i + 2] = type;
		items[i + 3] = -1;
		moveItem(i / 4, position, lane);
	}

	/**
	 * The car is looked up before the move renumbers it. Any schedule slot is freed, the entry is
	 * moved past the last position so it becomes the final entry, and the last four shorts are
	 * dropped.
	 */
	public void removeItem(int i) {
		int j = -1;
		if (isCarType(getItemType(i))) {
			for (int k = 0; k < cars.length; k++) {
				if (cars[k] == null || cars[k].getSegment() != i) {
					continue;
				}
				j = k;
				break;
			}

		}
		short slot = items[i * 4 + 3];
		if (slot != -1) {
			itemSlots[slot * 3 + 0] = -1;
			items[i * 4 + 3] = -1;
		}
		moveItem(i, (short) (items[items.length - 4 + 0] + 1), (short) 0);
		short shrunk[] = new short[items.length - 4];
		System.arraycopy(items, 0, shrunk, 0, shrunk.length);
		items = shrunk;
		if (j != -1) {
			cars[j] = null;
		}
	}

	public static boolean isCarType(int i) {
		return i >= 0 && i < 10;
	}

	/**
	 * Linear search by segment; a null car or running past the array returns null.
	 */
	Vehicle findCarAt(int i) {
		int j = 0;
		try {
			while (i != cars[j].getSegment()) {
				j++;
			}
			return cars[j];
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Moves entry i to a new position and lane while keeping entries sorted. Every entry it passes
	 * shifts one index toward i's old place, and their cars' segments and slot links follow.
	 * Example: with positions 100, 200, 300, moving index 0 to 250 shifts 200 to index 0 and puts
	 * the entry at index 1.
	 */
	public short moveItem(int i, short position, short lane) {
		int count = items.length / 4;
		short oldPosition = items[i * 4 + 0];
		Vehicle kart = null;
		if (isCarType(items[4 * i + 2])) {
			kart = findCarAt(i);
			// Detaching the moving car with segment -1 stops findCarAt from confusing it with a
			// neighbour renumbered to its old index.
			kart.setSegment(-1);
			kart.advance(position - oldPosition);
		}
		int k = i;
		if (oldPosition > position) {
			do {
				if (k <= 0) {
					break;
				}
				int l = (k - 1) * 4;
				if (items[l + 0] <= position) {
					break;
				}
				if (isCarType(items[l + 2])) {
					findCarAt(k - 1).setSegment(k);
				}
				short slot = items[l + 3];
				if (slot != -1) {
					itemSlots[slot * 3 + 0] = k;
				}
				k--;
			} while (true);
		} else {
			do {
				if (k >= count - 1) {
					break;
				}
				int i1 = (k + 1) * 4;
				if (items[i1 + 0] >= position) {
					break;
				}
				if (isCarType(items[i1 + 2])) {
					findCarAt(k + 1).setSegment(k);
				}
				short slot = items[i1 + 3];
				if (slot != -1) {
					itemSlots[slot * 3 + 0] = k;
				}
				k++;
			} while (true);
		}
		if (kart != null) {
			kart.setSegment(k);
		}
		if (i != k) {
			short slot = items[i * 4 + 3];
			if (slot != -1) {
				itemSlots[slot * 3 + 0] = k;
			}
			System.arraycopy(items, i * 4, swapBuffer, 0, 4);
			if (i > k) {
				System.arraycopy(items, k * 4, items, (k + 1) * 4, (i - k) * 4);
			} else {
				System.arraycopy(items, (i + 1) * 4, items, i * 4, (k - i) * 4);
			}
			System.arraycopy(swapBuffer, 0, items, k * 4, 4);
		}
		items[k * 4 + 0] = position;
		items[k * 4 + 1] = lane;
		return position;
	}

	private void release() {
		if (renderer == null) {
			return;
		}
		renderer.release();
		roadRenderer = null;
		renderer = null;
	}

	/**
	 * Catches up on missed 150 ms ticks, then yields. tickCount*150 equals timer plus startDelay
	 * until the finish freezes timer. So a finish at timer 60000 ends the loop once elapsed ticks
	 * pass 66000, about 3 s later. Any exception ends the loop quietly.
	 */
	public void run() {
		nextTickTime = System.currentTimeMillis();
		try {
			do {
				if (stopRequested) {
					break;
				}
				while (nextTickTime < System.currentTimeMillis() && !stopRequested) {
					tick();
					tickCount++;
					short position = player.getPosition();
					if (!finished) {
						roadRenderer.setPosition(position);
					}
					nextTickTime += 150L;
					if (player.getDistance() >= (int) raceLaps * getTrackLength()) {
						finished = true;
						finalRank = getRank();
					}
					if (mode == 1 && !finished) {
						int i = player.getDistance();
						int j = getRank();
						int l = i / getTrackLength() + 1;
						renderer.setLapInfo(l, raceLaps, j);
					}
					renderer.setTimer(timer, -1);
					renderer.setItem(player.getPickup(), player.isBoosting(), player.getGear());
					roadRenderer.draw(interpolateCurve(position), items);
					if (finished && timer + endDelay + startDelay < tickCount * 150) {
						completed = true;
						stopRequested = true;
					}
				}
				Thread.yield();
			} while (true);
		} catch (Exception exception) {
		} finally {
			// Clears the flag for a later run and saves the player's record even after an
			// exception.
			stopRequested = false;
			player.saveRecord();
		}
		if (completed) {
			release();
		}
		System.gc();
		notifyListeners(completed);
	}

	public boolean isFinished() {
		return finished;
	}

	public void start() {
		if (thread != null) {
			return;
		} else {
			thread = new Thread(this);
			thread.start();
			return;
		}
	}

	/**
	 * Asks the loop to stop without waiting and marks the race incomplete, so the loop reports
	 * onEnter. The thread reference is dropped at once.
	 */
	public void requestStop() {
		if (thread == null) {
			return;
		}
		stopRequested = true;
		completed = false;
		boolean flag = true;
		do {
			if (!flag) {
				break;
			}
			try {
				thread = null;
				flag = false;
			} catch (Exception exception) {
			}
		} while (true);
	}

	/**
	 * Frees the canvas, then joins the loop thread, retrying after interrupts. With no thread it
	 * reports onExit itself, since no loop will.
	 */
	public void stopAndWait() {
		stopRequested = true;
		completed = true;
		release();
		if (thread == null) {
			notifyListeners(true);
			return;
		}
		boolean flag = true;
		do {
			if (!flag) {
				break;
			}
			try {
				thread.join();
				flag = false;
			} catch (InterruptedException interruptedexception) {
			}
		} while (true);
		thread = null;
	}

	private void notifyListeners(boolean flag) {
		for (int i = 0; i < listeners.size(); i++) {
			Object obj = listeners.elementAt(i);
			if (obj != null) {
				GameListener listener = (GameListener) obj;
				if (flag) {
					listener.onExit(this);
				} else {
					listener.onEnter(this);
				}
			}
		}
	}

	public void addListener(GameListener listener) {
		if (listeners == null) {
			listeners = new Vector<GameListener>();
		}
		listeners.addElement(listener);
	}

	Vector listeners;

	/**
	 * Modes 1 and 2 give every other driver index an AiCar; other modes race the player alone.
	 * endLoading runs even when a read fails.
	 */
	public void startRace(int mode, int player) {

		GameUtils.midlet.beginLoading();

		Vehicle[] karts = new Vehicle[GameUtils.driverCount];
		PlayerCar playerCar = new PlayerCar();
		karts[player] = playerCar;

		switch (mode) {
		case 1:
		case 2:
			for (int i = 0; i < GameUtils.driverCount; i++) {
				if (player != i) {
					karts[i] = new AiCar();
				}
			}

		}

		try {
			DataInputStream str = new DataInputStream(ResourceLoader.openResource("/characters.bin"));
			short startLane = 0;
			short startPosition = 0;
			// Each record holds a name, a lane, a position and car data. Absent drivers' 32 data
			// bytes are skipped, and driver index i becomes the car's item type.
			for (short i = 0; i < GameUtils.driverCount; i++) {
				String name = new String(ResourceLoader.readChars(str));
				short params1 = str.readShort();
				short params2 = str.readShort();
				if (i == 0) {
					startLane = params1;
					startPosition = params2;
				}
				if (karts[i] != null) {
					addCar(karts[i], params2, params1, i);
					if (i == player) {
						setPlayer(playerCar);
						playerCar.load(str);
					} else {
						((AiCar) karts[i]).load(str);
					}
				} else {
					str.skip(32);
				}
			}
			str.close();
			// Swaps grid places, so the player starts where driver 0 was listed and driver 0 takes
			// the player's spot.
			short playerPos = playerCar.getPosition();
			short playerLane = playerCar.getCenter();
			this.moveItem(playerCar.getSegment(), startPosition, startLane);
			Vehicle first = karts[0];
			if (first != null) {
				this.moveItem(first.getSegment(), playerPos, playerLane);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		renderer = new RaceCanvas("/gfx/", this);
		timer = -startDelay;
		roadRenderer = new RoadRenderer(renderer, curveHeights, getMaxSpeed(), items);
		roadRenderer.setShowAll(fancyGraphics);
		renderer.setColors(backgroundColor, roadColor, markingColor);
		renderer.setPlayer(playerCar);

		try {
			// Images are cached by item type id; powerup n's image is type 12+n, matching
			// pickItemType.
			renderer.cacheImage(10, itemTypeNames[10]);
			renderer.cacheImage(36 + track, new StringBuffer().append("kart_shadow_").append(track).toString());
			renderer.cacheImage(40 + track, new StringBuffer().append("powerup_shadow_").append(track).toString());
			switch (track) {
			case 2:
				renderer.cacheImage(24, "lvl2_buoy1");
				renderer.cacheImage(25, "lvl2_buoy2");
				break;

			case 3:
				renderer.cacheImage(24, "lvl3_bush");
				renderer.cacheImage(25, "lvl3_mound");
				break;

			case 4:
				renderer.cacheImage(24, "lvl4_rock1");
				renderer.cacheImage(25, "lvl4_plant2");
				break;
			}

			if (powerupEnabled[0]) {
				renderer.cacheImage(12, itemTypeNames[12]);
				renderer.cacheImage(45, "kart_boost_flame");
			}
			if (powerupEnabled[1]) {
				renderer.cacheImage(13, itemTypeNames[13]);
			}
			if (powerupEnabled[2]) {
				renderer.cacheImage(14, itemTypeNames[14]);
			}
			if (powerupEnabled[3]) {
				renderer.cacheImage(15, itemTypeNames[15]);
				renderer.cacheImage(8, itemTypeNames[8]);
				renderer.cacheImage(9, itemTypeNames[9]);
			}
			if (powerupEnabled[4]) {
				renderer.cacheImage(16, itemTypeNames[16]);
			}
			renderer.cacheImage(19, itemTypeNames[19]);
			// Caches each type placed on the track once, nulling its name so repeats skip it.
			for (int i = 2; i < items.length; i += 4) {
				short index = items[i];
				if (itemTypeNames[index] != null) {
					renderer.cacheImage(index, itemTypeNames[index]);
					itemTypeNames[index] = null;
				}
			}
			itemTypeNames = null;
			GameUtils.midlet.getDisplay().setCurrent(renderer.getDisplayable());
			this.start();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		GameUtils.midlet.endLoading();
	}
}

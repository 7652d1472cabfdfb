/*
 * Turns raw mouse input events into cursor moves, touch drags, wheel scrolls and mapped key
 * presses, and sends them through the coordinator's routing executor. onInputEvent is the entry
 * point: relative deltas are summed per source in pendingEvents until a sync event calls
 * applyMotion, which scales them either into cursor totals (pendingDx/pendingDy) or, while a
 * followed touch is held, into touch-drag totals (pendingScrollX/pendingScrollY). flushPending
 * sends one clamped step of those totals per call, and tick drives it on a 16 ms deadline;
 * flushMotion and drainScroll empty them at once before settings change, a press starts or a
 * release ends. Button events pass through detection capture, mapping and the press maps. A
 * failure sets a sticky flag that drops all input until reset clears it.
 */
package com.valvivik.scrcpy.bluetoothmouse;

import app.input2.DurationPolicy;
import app.input2.InputActionExecutor;
import app.input2.InputSource;
import app.input2.PointerAnchor;
import app.input2.TouchMoveTask;
import app.listing.BackgroundTask;
import util.Triple;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Owns the per-gesture mutable state of the Bluetooth mouse input path: relative pointer motion,
 * touch-follow drags, scrolling and mapped button keys.
 */
public final class BluetoothMouseController {

    /**
     * Bounds the loops in flushMotion and drainScroll; each step moves at most 300 per axis, so at
     * most 4096 * 300 = 1,228,800 units per axis are drained before the loop gives up and returns
     * false.
     */
    private static final int MAX_DRAIN_STEPS = 4096;

    /**
     * Always cast to BluetoothMouseInterceptCoordinator, which supplies the routing executor, key
     * delivery, unmapped-key logging and failure reporting.
     */
    public final KeyMapMarker injector;
    /**
     * Source of the current button mapping; when null, every lookup falls back to
     * ButtonMappingConfig.empty().
     */
    public final MouseButtonMappingManager config;
    /**
     * Detection gate, always accessed under its own monitor; expire runs before the armed request
     * is read so an expired request cannot capture a button.
     */
    public final MouseButtonDetector gate;
    public final Marker context;
    /**
     * Cursor profile, cursor scale and per-source remainders and velocity history; the per-source
     * entries are cleared whenever the scale changes or a touch press starts on that source.
     */
    public final MouseProfileState tracker = new MouseProfileState();
    /**
     * Touch-drag scale and fractional remainders; set from speedScale on the touch press and
     * returned to 1.0 on release and reset.
     */
    public final MotionScaler remainder = new MotionScaler();
    /**
     * Per-source deltas gathered until the next sync event: first and second hold motion, third
     * holds code 8 and fourth holds code 6.
     */
    public final HashMap<Integer, LongQuad> pendingEvents = new HashMap<Integer, LongQuad>();
    /**
     * Held presses keyed by mapped target code, so two physical buttons that map to the same
     * target cannot both press it.
     */
    public final HashMap<Integer, PointerEventFactory> keyPresses =
            new HashMap<Integer, PointerEventFactory>();
    /**
     * The same held presses keyed by (source, code), used to find the press when that button
     * repeats or releases.
     */
    public final HashMap<IntPair, PointerEventFactory> pressedByButton =
            new HashMap<IntPair, PointerEventFactory>();
    /**
     * Buttons whose press was dropped because another button already held the same target code;
     * their repeats and release are swallowed.
     */
    public final HashSet<IntPair> waitingTouch = new HashSet<IntPair>();
    /**
     * Buttons mapped to IGNORE; their repeats are swallowed until release.
     */
    public final HashSet<IntPair> waitingKey = new HashSet<IntPair>();
    /**
     * Buttons consumed by an armed detection request; their repeats are swallowed until release.
     */
    public final HashSet<IntPair> waitingButton = new HashSet<IntPair>();
    /**
     * Source code of the device holding the touch button, or -1 when no touch is held; while set,
     * motion from any other source is dropped.
     */
    public int activePointer = -1;
    public boolean followTouch;
    /**
     * Cursor motion still to send through relativeMove, kept as saturating long totals and sent at
     * most 300 per axis per step.
     */
    public long pendingDx;
    public long pendingDy;
    /**
     * Touch-drag motion still to send through TouchMoveTask while a followed touch is held.
     */
    public long pendingScrollX;
    public long pendingScrollY;
    /**
     * Zero when nothing is scheduled, otherwise the time at which tick sends the next step.
     */
    public long flushDeadlineNanos;
    public long pressTimeNanos;
    /**
     * Saturating sum of |dx| + |dy| since the touch press; reaching 6 starts follow touch.
     */
    public int movedDistance;
    /**
     * Touch multiplier from the last snapshot, normalized only when the next touch press starts,
     * so a touch in progress keeps its old scale.
     */
    public double speedScale = 1.0;
    /**
     * Incremented before each new key down event, so the first press gets 1.
     */
    public long keySequence;
    /**
     * Sticky error flag: set once by reportFailure and cleared only by reset.
     */
    public boolean failed;

    public BluetoothMouseController(
            KeyMapMarker injector,
            MouseButtonMappingManager config,
            MouseButtonDetector gate,
            ElbeLorStore context) {
        this.injector = injector;
        this.config = config;
        this.gate = gate;
        this.context = context;
    }

    /**
     * Cursor motion already queued is drained first so it goes out before the new settings apply;
     * if draining hits the step limit, the failure is reported and nothing is changed.
     */
    public final boolean applySnapshot(MouseMotionSettings snapshot) {
        if (snapshot == null) {
            throw new NullPointerException("snapshot == null");
        }
        if (!flushMotion()) {
            reportFailure("MOTION_SETTINGS_APPLY_FAILED");
            return false;
        }
        MouseProfileState state = tracker;
        double scale = MouseMotionSettings.normalizeMultiplier(snapshot.cursorSpeedMultiplier);
        // Remainders and velocity history were computed under the old scale, so every per-source
        // entry is discarded when the scale really changes; an equal scale keeps them.
        if (Double.compare(state.scale, scale) != 0) {
            state.scale = scale;
            state.states.clear();
        }
        speedScale = snapshot.touchSpeedMultiplier;
        return true;
    }

    public final void onInputEvent(
            int sourceCode, long nanos, int eventTime, int eventType, int touchType, int x) {
        // A sync event with code 3 resets all state even after a failure, because reset also
        // clears the failed flag.
        if (eventType == 0 && touchType == 3) {
            reset();
            return;
        }
        if (failed) {
            return;
        }
        // Code 272 drives the synthetic touch: value 1 starts it only if no touch is held, and
        // value 0 ends it only from the source that started it; every other value or source is
        // ignored.
        if (eventType == 1 && touchType == 272) {
            if (x == 1 && activePointer < 0) {
                // Pending cursor motion is flushed and fully drained before the touch begins, so
                // the cursor is where the touch lands; the source's profile state is dropped so
                // its velocity history starts fresh.
                flushPending(nanos, true);
                if (!flushMotion()) {
                    reportFailure("MOTION_DRAIN_FAILED");
                    return;
                }
                tracker.states.remove(Integer.valueOf(sourceCode));
                activePointer = sourceCode;
                pressTimeNanos = nanos;
                movedDistance = 0;
                followTouch = false;
                remainder.scale = MouseMotionSettings.normalizeMultiplier(speedScale);
                remainder.remainderY = 0.0;
                remainder.remainderX = 0.0;
                pendingEvents.clear();
            } else if (sourceCode == activePointer && x == 0) {
                // Deltas not yet closed by a sync are applied first, so the last movement before
                // release is not lost.
                applyMotion(sourceCode, nanos, eventTime);
                flushPending(nanos, true);
                InputActionExecutor target =
                        ((BluetoothMouseInterceptCoordinator) injector).routing.input;
                // A followed touch drains all remaining drag motion before the end task is
                // submitted; a touch that never began following is sent as postTouchUp instead.
                if (followTouch) {
                    if (!drainScroll()) {
                        reportFailure("TOUCH_DRAIN_FAILED");
                        return;
                    }
                    target.executor.execute(
                            new BackgroundTask(target, InputSource.BLUETOOTH_MOUSE, null, null, 1));
                } else {
                    target.postTouchUp(
                            100, DurationPolicy.COMPLETE_ON_SOURCE_INPUT, InputSource.BLUETOOTH_MOUSE);
                }
                activePointer = -1;
                followTouch = false;
                movedDistance = 0;
                remainder.scale = 1.0;
                remainder.remainderY = 0.0;
                remainder.remainderX = 0.0;
                pendingEvents.clear();
                tracker.states.remove(Integer.valueOf(sourceCode));
            }
            return;
        }
        if (eventType == 1) {
            IntPair key = new IntPair(sourceCode, touchType);
            // Value 2 repeats and value 0 releases; a button in any waiting set is swallowed, and
            // its release also takes it out of that set.
            if (x == 2 || x == 0) {
                if (waitingTouch.contains(key)) {
                    if (x == 0) {
                        waitingTouch.remove(key);
                    }
                    return;
                }
                if (waitingKey.contains(key)) {
                    if (x == 0) {
                        waitingKey.remove(key);
                    }
                    return;
                }
                if (waitingButton.contains(key)) {
                    if (x == 0) {
                        waitingButton.remove(key);
                    }
                    return;
                }
                PointerEventFactory active = pressedByButton.get(key);
                if (active == null) {
                    return;
                }
                BluetoothMouseInterceptCoordinator coordinator = (BluetoothMouseInterceptCoordinator) injector;
                if (x == 2) {
                    PointerEvent repeat = active.createEvent(2, 1);
                    // A handleKey result of 3 counts as an injection failure for both repeat and
                    // release; any other result returns, and on release it also removes the press
                    // from both maps.
                    if (coordinator.handleKey(repeat) != 3) {
                        return;
                    }
                } else {
                    PointerEvent up = active.createEvent(3, 0);
                    if (coordinator.handleKey(up) != 3) {
                        keyPresses.remove(Integer.valueOf(active.source.targetCode));
                        pressedByButton.remove(active.key);
                        return;
                    }
                }
                reportFailure("KEY_INJECTION_FAILED");
                return;
            }
            // Only a fresh press (value 1) gets here; a button that is already pressed or waiting
            // is not pressed again.
            if (x != 1 || pressedByButton.containsKey(key) || waitingTouch.contains(key)
                    || waitingKey.contains(key) || waitingButton.contains(key)) {
                return;
            }
            Map<Integer, ButtonBinding> defaults = DefaultButtonMappings.DEFAULT_BY_CODE;
            ButtonDescriptor resolved;
            // Buttons with a default binding can be captured by detection or set to IGNORE; every
            // other code is looked up directly in KeyMappingTable.keyMap.
            if (defaults.containsKey(touchType)) {
                long nowNanos = System.nanoTime();
                boolean captured;
                synchronized (gate) {
                    gate.expire(nowNanos);
                    Triple pending = gate.active;
                    // An armed detection request consumes this button instead of it being mapped.
                    if (pending != null && pending.armed && defaults.containsKey(touchType)) {
                        // The armed request is cleared and recorded under the listener's identity
                        // before the listener is told the code and its symbolic name, so only one
                        // button can satisfy it.
                        gate.active = null;
                        DetectionSink listener = (DetectionSink) pending.first;
                        gate.endedDetections.put(listener.identity(), (String) pending.second);
                        ButtonBinding definition = defaults.get(touchType);
                        listener.sendDetected((String) pending.second, touchType, definition.symbolicName);
                        captured = true;
                    } else {
                        captured = false;
                    }
                }
                if (captured) {
                    waitingButton.add(key);
                    return;
                }
                MouseButtonMappingManager source = config;
                ButtonMappingConfig mappings = source == null
                        ? ButtonMappingConfig.empty() : (ButtonMappingConfig) source.current;
                MouseButtonAction action = null;
                ButtonBinding definition = defaults.get(touchType);
                if (definition != null) {
                    // A per-code override in the current mapping wins over the binding's default
                    // action.
                    action = (MouseButtonAction) mappings.overrides.get(touchType);
                    if (action == null) {
                        action = definition.defaultAction;
                    }
                }
                if (action == MouseButtonAction.IGNORE) {
                    waitingKey.add(key);
                    return;
                }
                MouseButtonMappingManager mappingSource = config;
                resolved = mappingSource == null ? ButtonMappingConfig.empty().resolveMapping(touchType)
                        : ((ButtonMappingConfig) mappingSource.current).resolveMapping(touchType);
            } else {
                resolved = (ButtonDescriptor) KeyMappingTable.keyMap.get(touchType);
            }
            BluetoothMouseInterceptCoordinator coordinator = (BluetoothMouseInterceptCoordinator) injector;
            if (resolved == null) {
                coordinator.logUnmappedKey(sourceCode, touchType);
                return;
            }
            int targetCode = resolved.targetCode;
            if (x != 1) {
                return;
            }
            // If the target code is already held by a different button, this one is parked in
            // waitingTouch so its release cannot release the shared target; a press from the same
            // button is simply dropped.
            PointerEventFactory active = keyPresses.get(targetCode);
            if (active != null) {
                if (!active.key.equals(key)) {
                    waitingTouch.add(key);
                }
                return;
            }
            PointerEvent down = new PointerEvent(sourceCode, resolved, 1, ++keySequence);
            int delivery = coordinator.handleKey(down);
            // Only result 1 records the press; result 3 reports failure, and any other result
            // records nothing, so the button's later repeats and release are ignored.
            if (delivery == 1) {
                PointerEventFactory current = new PointerEventFactory(down);
                keyPresses.put(targetCode, current);
                pressedByButton.put(key, current);
            } else if (delivery == 3) {
                reportFailure("KEY_INJECTION_FAILED");
            }
            return;
        }
        LongQuad events = pendingFor(sourceCode);
        // Codes 0, 1, 8 and 6 are saturating-added into their slots, so a burst of large values
        // clamps instead of wrapping.
        if (eventType == 2 && touchType == 0) {
            events.first = saturatingAdd(events.first, x);
        }
        if (eventType == 2 && touchType == 1) {
            events.second = saturatingAdd(events.second, x);
        }
        if (eventType == 2 && touchType == 8) {
            events.third = saturatingAdd(events.third, x);
        }
        if (eventType == 2 && touchType == 6) {
            events.fourth = saturatingAdd(events.fourth, x);
        }
        // A sync event with code 0 closes the frame and applies everything gathered for this
        // source.
        if (eventType == 0 && touchType == 0) {
            applyMotion(sourceCode, nanos, eventTime);
        }
    }

    /**
     * Takes and zeroes the source's gathered deltas, then routes motion to touch drag or cursor
     * and wheel values to a scroll task. Motion from other sources is dropped while a touch is
     * held, and motion before follow starts only adds to movedDistance.
     */
    public final void applyMotion(int sourceCode, long nanos, int eventTime) {
        LongQuad events = pendingFor(sourceCode);
        long dx = events.first;
        long dy = events.second;
        long scrollX = events.third;
        long scrollY = events.fourth;
        events.fourth = 0L;
        events.third = 0L;
        events.second = 0L;
        events.first = 0L;
        if (dx != 0L || dy != 0L) {
            if (activePointer >= 0) {
                if (sourceCode == activePointer) {
                    int moved = movedDistance;
                    // Math.abs(Long.MIN_VALUE) is still negative, so that value is mapped to
                    // Long.MAX_VALUE first. Example: moved 4, dx 3, dy -1 gives step 4 and
                    // movedDistance 8, which starts follow.
                    long step = Math.min(2147483647L,
                            saturatingAdd(dx == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(dx),
                                    dy == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(dy)));
                    if (step >= Integer.MAX_VALUE - moved) {
                        movedDistance = Integer.MAX_VALUE;
                    } else {
                        movedDistance = (int) step + moved;
                    }
                    if (!followTouch && movedDistance >= 6) {
                        startFollowTouch();
                    }
                    if (followTouch) {
                        MotionScaler scaler = remainder;
                        double scale = scaler.scale;
                        TimestampPair translated = scaler.accumulator;
                        // Fractional parts carry over between frames. Example: scale 1.5, dx 3 and
                        // remainderX 0.4 give 4.9, so 4 is sent and 0.9 is kept; the cast
                        // truncates toward zero, so -4.9 sends -4 and keeps -0.9.
                        if (scale != 1.0) {
                            double scaledX = dx * scale + scaler.remainderX;
                            double scaledY = dy * scale + scaler.remainderY;
                            if (isFiniteAndNotNaN(scaledX) && isFiniteAndNotNaN(scaledY)) {
                                if (scaledX >= 9.223372036854776E18) {
                                    translated.lastSent = Long.MAX_VALUE;
                                    scaler.remainderX = 0.0;
                                } else if (!(scaledX <= -9.223372036854776E18)) {
                                    translated.lastSent = (long) scaledX;
                                    scaler.remainderX = scaledX - translated.lastSent;
                                } else {
                                    translated.lastSent = Long.MIN_VALUE;
                                    scaler.remainderX = 0.0;
                                }
                                if (scaledY >= 9.223372036854776E18) {
                                    translated.lastAcked = Long.MAX_VALUE;
                                    scaler.remainderY = 0.0;
                                } else if (!(scaledY <= -9.223372036854776E18)) {
                                    translated.lastAcked = (long) scaledY;
                                    scaler.remainderY = scaledY - translated.lastAcked;
                                } else {
                                    translated.lastAcked = Long.MIN_VALUE;
                                    scaler.remainderY = 0.0;
                                }
                            } else {
                                scaler.remainderY = 0.0;
                                scaler.remainderX = 0.0;
                                translated.lastSent = dx;
                                translated.lastAcked = dy;
                            }
                        } else {
                            translated.lastSent = dx;
                            translated.lastAcked = dy;
                        }
                        accumulate(translated.lastSent, translated.lastAcked, nanos, true);
                    }
                }
            } else {
                MouseProfileState profileState = tracker;
                HashMap<Integer, EventRemainder> states = profileState.states;
                EventRemainder state = states.get(sourceCode);
                if (state == null) {
                    state = new EventRemainder();
                    states.put(sourceCode, state);
                }
                MotionVelocityEstimator velocity = state.xTracker;
                // Start over when the event time base changes or the stream paused too long.
                boolean continuous = false;
                // History is kept only while the event time base is unchanged and the new
                // timestamp is neither earlier nor more than 500 ms after the last one; otherwise
                // velocity, accumulators and remainders start from zero.
                if (state.lastEventTime == eventTime) {
                    long last = state.lastEventNanos;
                    continuous = nanos >= last && (last == 0L || nanos - last <= 500000000L);
                }
                if (!continuous) {
                    velocity.sampleCount = 0;
                    velocity.nextIndex = 0;
                    state.lastEventNanos = 0L;
                    state.accumulatedY = 0L;
                    state.accumulatedX = 0L;
                    state.remainderY = 0.0;
                    state.remainderX = 0.0;
                    state.lastEventTime = eventTime;
                }
                state.lastEventNanos = nanos;
                MouseProfile curve = profileState.profile;
                int kind = curve.profileType;
                // Profile type 3 ignores the base multiplier, type 1 scales by measured speed
                // below, and any other type uses the base multiplier alone.
                double multiplier = kind == 3 ? 1.0 : curve.baseMultiplier;
                if (kind == 1) {
                    state.accumulatedX = MouseProfileState.addClamped(state.accumulatedX, dx);
                    state.accumulatedY = MouseProfileState.addClamped(state.accumulatedY, dy);
                    double sampleX = state.accumulatedX;
                    double sampleY = state.accumulatedY;
                    long[] times = velocity.timestamps;
                    double[] xs = velocity.positions;
                    double[] ys = velocity.offsets;
                    boolean recorded = true;
                    // Samples go into a 20-slot ring buffer; a timestamp not after the newest is
                    // skipped, and a gap over 40 ms empties the buffer before the sample is
                    // stored.
                    if (velocity.sampleCount > 0) {
                        long last = times[(velocity.nextIndex - 1 + 20) % 20];
                        if (nanos <= last) {
                            recorded = false;
                        } else if (nanos - last > 40000000L) {
                            velocity.sampleCount = 0;
                            velocity.nextIndex = 0;
                        }
                    }
                    if (recorded) {
                        int head = velocity.nextIndex;
                        times[head] = nanos;
                        xs[head] = sampleX;
                        ys[head] = sampleY;
                        velocity.nextIndex = (head + 1) % 20;
                        if (velocity.sampleCount < 20) {
                            velocity.sampleCount = velocity.sampleCount + 1;
                        }
                    }
                    VelocityVector v = VelocityVector.EMPTY;
                    if (recorded && velocity.sampleCount >= 2) {
                        int newest = (velocity.nextIndex - 1 + 20) % 20;
                        long newestTime = times[newest];
                        int used = 0;
                        // Collect the samples of the last 100 ms, newest first.
                        for (int back = 0; back < velocity.sampleCount; back++) {
                            int slot = (newest - back + 20) % 20;
                            if (newestTime - times[slot] > 100000000L) {
                                break;
                            }
                            velocity.indices[used] = slot;
                            used++;
                        }
                        // At least two samples within 100 ms of the newest are needed; with fewer,
                        // v stays EMPTY and the base multiplier applies.
                        if (used >= 2) {
                            double vx = velocity.fitVelocity(xs, used);
                            double vy = velocity.fitVelocity(ys, used);
                            if (MotionVelocityEstimator.isFinite(vx) && MotionVelocityEstimator.isFinite(vy)) {
                                v = velocity.helper;
                                v.valid = true;
                                v.x = vx;
                                v.y = vy;
                            }
                        }
                    }
                    if (v.valid) {
                        // Speed is scaled by the base multiplier before comparing, and the
                        // multiplier runs linearly from base at lowerSpeed to base * max at
                        // upperSpeed. Example: lower 100, upper 500, max 3, base 1 and speed 300
                        // give 1 + 2 * 0.5 = 2.
                        double speed = Math.hypot(v.x, v.y) * profileState.profile.baseMultiplier;
                        if (isFiniteAndNotNaN(speed)) {
                            MouseProfile current = profileState.profile;
                            double upper = current.upperSpeed;
                            double max = current.maxMultiplier;
                            multiplier = current.baseMultiplier;
                            if (!(speed >= upper)) {
                                double lower = current.lowerSpeed;
                                if (!(speed <= lower)) {
                                    if (upper != lower) {
                                        multiplier = ((max - 1.0) * ((speed - lower) / (upper - lower)) + 1.0)
                                                * multiplier;
                                    } else {
                                        multiplier *= max;
                                    }
                                }
                            } else {
                                multiplier *= max;
                            }
                        }
                    }
                }
                // The cursor scale is applied after the profile multiplier, and the remainder is
                // added last. Example: dx 3, multiplier 2, scale 0.5 and remainderX 0.25 give
                // 3.25, so 3 is sent and 0.25 kept.
                double scale = profileState.scale;
                double scaledX = dx * multiplier;
                double totalX = (scale != 1.0 ? scaledX * scale : scaledX) + state.remainderX;
                double scaledY = scale == 1.0 ? dy * multiplier : dy * multiplier * scale;
                double totalY = scaledY + state.remainderY;
                if (isFiniteAndNotNaN(totalX) && isFiniteAndNotNaN(totalY)) {
                    if (totalX >= 9.223372036854776E18) {
                        dx = Long.MAX_VALUE;
                    } else if (totalX <= -9.223372036854776E18) {
                        dx = Long.MIN_VALUE;
                    } else {
                        dx = (long) totalX;
                    }
                    if (totalY >= 9.223372036854776E18) {
                        dy = Long.MAX_VALUE;
                    } else if (totalY <= -9.223372036854776E18) {
                        dy = Long.MIN_VALUE;
                    } else {
                        dy = (long) totalY;
                    }
                    state.remainderX = totalX - dx;
                    state.remainderY = totalY - dy;
                } else {
                    state.remainderY = 0.0;
                    state.remainderX = 0.0;
                }
                TimestampPair translated = state.lastDelta;
                translated.lastSent = dx;
                translated.lastAcked = dy;
                accumulate(dx, dy, nanos, false);
            }
        }
        if (scrollX != 0L || scrollY != 0L) {
            // Queued motion gets one immediate step before scrolling, so the cursor moves before
            // the wheel acts. Wheel totals are clamped to int, and the third slot becomes h and
            // the fourth v.
            flushPending(nanos, true);
            int h = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, scrollX));
            int v = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, scrollY));
            CursorRoutingService routing = ((BluetoothMouseInterceptCoordinator) injector).routing;
            InputActionExecutor target = routing.input;
            BluetoothMouseInterceptCoordinator[] sequences =
                    routing.coordinatorHolder;
            if (h != 0 || v != 0) {
                target.executor.execute(new BluetoothMouseScrollTask(target, sequences, h, v));
            }
        }
    }

    private static boolean isFiniteAndNotNaN(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Periodic driver: expires detection requests, starts follow touch once the touch button has
     * been held 180 ms even without movement, and sends one due flush step.
     */
    public final void tick(long nowNanos) {
        if (failed) {
            return;
        }
        synchronized (gate) {
            gate.expire(nowNanos);
        }
        if (activePointer >= 0 && !followTouch && nowNanos - pressTimeNanos >= 180000000L) {
            startFollowTouch();
        }
        flushPending(nowNanos, false);
    }

    /** Sends at most one clamped step of pending pointer and touch motion. */
    public final void flushPending(long nowNanos, boolean immediate) {
        // A non-immediate call waits for the deadline; an immediate call sends a step even when no
        // deadline is set. Example: pendingDx 700 sends 300 now and then 300 and 100 on later due
        // ticks, 16 ms apart.
        if (!immediate && (flushDeadlineNanos == 0L || nowNanos < flushDeadlineNanos)) {
            return;
        }
        InputActionExecutor target =
                ((BluetoothMouseInterceptCoordinator) injector).routing.input;
        if (pendingDx != 0L || pendingDy != 0L) {
            int dx = clampDelta(pendingDx);
            int dy = clampDelta(pendingDy);
            target.relativeMove(dx, dy, InputSource.BLUETOOTH_MOUSE, 2);
            pendingDx -= dx;
            pendingDy -= dy;
        }
        if (pendingScrollX != 0L || pendingScrollY != 0L) {
            int dx = clampDelta(pendingScrollX);
            int dy = clampDelta(pendingScrollY);
            target.executor.execute(new TouchMoveTask(target, dx, dy, InputSource.BLUETOOTH_MOUSE, 0));
            pendingScrollX -= dx;
            pendingScrollY -= dy;
        }
        // The deadline is rescheduled from now only while some total remains, and it returns to
        // zero once all four are drained.
        flushDeadlineNanos = pendingDx != 0L || pendingDy != 0L
                || pendingScrollX != 0L || pendingScrollY != 0L
                ? 16000000L + nowNanos : 0L;
    }

    public static int clampDelta(long value) {
        // Limits one step to the range -300 to 300, so a long total goes out as several steps
        // instead of one jump.
        return (int) Math.max(-300L, Math.min(300L, value));
    }

    /**
     * Clamps to the long range instead of wrapping. Example: Long.MAX_VALUE - 1 plus 5 gives
     * Long.MAX_VALUE.
     */
    public static long saturatingAdd(long sum, long value) {
        if (value > 0L && sum > Long.MAX_VALUE - value) {
            return Long.MAX_VALUE;
        }
        if (value < 0L && sum < Long.MIN_VALUE - value) {
            return Long.MIN_VALUE;
        }
        return sum + value;
    }

    /**
     * Creates the source's slot set on first use, so callers never get null.
     */
    public final LongQuad pendingFor(int sourceCode) {
        LongQuad events = pendingEvents.get(sourceCode);
        if (events == null) {
            events = new LongQuad();
            pendingEvents.put(sourceCode, events);
        }
        return events;
    }

    /**
     * The deadline is set only when none is pending, so steady motion cannot keep pushing it back;
     * the first delta goes out within 16 ms.
     */
    public final void accumulate(long dx, long dy, long nanos, boolean touch) {
        if (touch) {
            pendingScrollX = saturatingAdd(pendingScrollX, dx);
            pendingScrollY = saturatingAdd(pendingScrollY, dy);
        } else {
            pendingDx = saturatingAdd(pendingDx, dx);
            pendingDy = saturatingAdd(pendingDy, dy);
        }
        if (flushDeadlineNanos == 0L) {
            flushDeadlineNanos = nanos + 16000000L;
        }
    }

    public final void clearDeadlineIfIdle() {
        if (pendingDx == 0L && pendingDy == 0L && pendingScrollX == 0L && pendingScrollY == 0L) {
            flushDeadlineNanos = 0L;
        }
    }

    /**
     * Sends cursor totals step by step until empty; after 4096 steps it returns false and leaves
     * the rest pending. Touch-drag totals are not touched here.
     */
    public final boolean flushMotion() {
        for (int step = 0; pendingDx != 0L || pendingDy != 0L; step++) {
            if (step >= MAX_DRAIN_STEPS) {
                return false;
            }
            int movedX = clampDelta(pendingDx);
            int movedY = clampDelta(pendingDy);
            ((BluetoothMouseInterceptCoordinator) injector).routing.input
                    .relativeMove(movedX, movedY, InputSource.BLUETOOTH_MOUSE, 2);
            pendingDx -= movedX;
            pendingDy -= movedY;
        }
        clearDeadlineIfIdle();
        return true;
    }

    /**
     * Same bounded drain for touch-drag totals, each step submitted as a TouchMoveTask on the
     * executor.
     */
    private boolean drainScroll() {
        for (int step = 0; pendingScrollX != 0L || pendingScrollY != 0L; step++) {
            if (step >= MAX_DRAIN_STEPS) {
                return false;
            }
            int movedX = clampDelta(pendingScrollX);
            int movedY = clampDelta(pendingScrollY);
            InputActionExecutor target =
                    ((BluetoothMouseInterceptCoordinator) injector).routing.input;
            target.executor.execute(
                    new TouchMoveTask(target, movedX, movedY, InputSource.BLUETOOTH_MOUSE, 0));
            pendingScrollX -= movedX;
            pendingScrollY -= movedY;
        }
        clearDeadlineIfIdle();
        return true;
    }

    /**
     * Does nothing if follow is already on or no touch is held, so the session start is posted at
     * most once per touch.
     */
    public final void startFollowTouch() {
        if (followTouch || activePointer < 0) {
            return;
        }
        followTouch = true;
        ((BluetoothMouseInterceptCoordinator) injector).routing.input
                .postSessionStart(PointerAnchor.FOLLOW_TOUCH, InputSource.BLUETOOTH_MOUSE, null, null);
    }

    /**
     * Only the first failure reaches the coordinator; later codes are dropped until reset clears
     * the flag.
     */
    public final void reportFailure(String code) {
        if (failed) {
            return;
        }
        failed = true;
        ((BluetoothMouseInterceptCoordinator) injector).fail(code);
    }

    /**
     * Ends a followed touch, releases every held key in PriorityComparator order, then clears all
     * gesture state and the failed flag. Pending motion is dropped, not sent. It returns false if
     * any release got result 3, but every release is still tried.
     */
    public final boolean reset() {
        BluetoothMouseInterceptCoordinator coordinator = (BluetoothMouseInterceptCoordinator) injector;
        if (followTouch) {
            InputActionExecutor target = coordinator.routing.input;
            target.executor.execute(
                    new BackgroundTask(target, InputSource.BLUETOOTH_MOUSE, null, null, 1));
        }
        ArrayList<PointerEventFactory> active = new ArrayList<PointerEventFactory>(keyPresses.values());
        boolean cleaned = true;
        Collections.sort(active, new PriorityComparator(this, 1));
        for (PointerEventFactory press : active) {
            PointerEvent release = press.createEvent(4, 0);
            if (coordinator.handleKey(release) == 3) {
                cleaned = false;
            }
        }
        pendingEvents.clear();
        keyPresses.clear();
        pressedByButton.clear();
        waitingTouch.clear();
        waitingKey.clear();
        waitingButton.clear();
        activePointer = -1;
        followTouch = false;
        movedDistance = 0;
        pendingScrollY = 0L;
        pendingScrollX = 0L;
        pendingDy = 0L;
        pendingDx = 0L;
        flushDeadlineNanos = 0L;
        tracker.states.clear();
        remainder.scale = 1.0;
        remainder.remainderY = 0.0;
        remainder.remainderX = 0.0;
        failed = false;
        return cleaned;
    }
}

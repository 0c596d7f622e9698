/*
 * Robolectric tests drive the Andrflyball activity through its view's touch handler and render
 * thread, then check the game's public fields and what a frame drew. Every test starts from a
 * freshly set-up activity, and taps land in screen bands scaled from xmax and ymax. Frames come
 * from a real MyThread on a proxied SurfaceHolder whose canvas records each text and bitmap drawn
 * and which stops the thread after a chosen frame count. Assertions on texts or bitmaps therefore
 * need play to run first. Loops over mmind call launch again to reset the game state.
 */
package com.peltevik.Andrflyball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes canvases really draw, so sameAs compares actual decoded pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndrflyballTest {
    private ActivityController<Andrflyball> controller;
    private Andrflyball act;
    private Andrflyball.andrflyballview view;
    /** What the last frame drew. */
    private final List<String> texts = new ArrayList<>();
    /**
     * Only the drawBitmap overload taking a src Rect and dst RectF is recorded; like texts, it is
     * cleared at each new frame.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();

    @Before
    public void launch() {
        // setup runs create, start and resume, so myview is already built when the view is read.
        controller = Robolectric.buildActivity(Andrflyball.class).setup();
        act = controller.get();
        view = act.myview;
    }

    /**
     * Only ACTION_DOWN is sent, with down and event times of 0 and no meta state.
     */
    private void tap(float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The first band for mmind 0, the second for mmind 1. */
    private void chooseMatch(int mmind) {
        // For example, mmind 0 taps two thirds down at ymax*4/6, and mmind 1 taps at ymax*5/6.
        tap(act.xmax / 2, act.ymax * (4 + mmind) / 6);
    }

    /** The game's render thread on a holder whose canvas records what is drawn; it stops after the given frames. */
    private Andrflyball.MyThread thread(int frames) {
        // One-element arrays let the handler reach the thread, which is created after it, and keep
        // a mutable frame count.
        Andrflyball.MyThread[] thread = new Andrflyball.MyThread[1];
        int[] count = {0};
        // One screen bitmap is reused, and every frame's canvas draws onto it.
        Bitmap screen = Bitmap.createBitmap((int) act.xmax, (int) act.ymax, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    // Every other SurfaceHolder call, unlockCanvasAndPost included, is answered
                    // with null.
                    if (!method.getName().equals("lockCanvas")) {
                        return null;
                    }
                    texts.clear();
                    bitmaps.clear();
                    // Running is cleared while the Nth canvas is being handed out, so that frame
                    // still draws; with frames 1 the first lock already stops the thread.
                    if (++count[0] == frames) {
                        thread[0].setRunning(false);
                    }
                    return new Canvas(screen) {
                        @Override
                        public void drawText(String text, float x, float y, Paint paint) {
                            texts.add(text);
                            super.drawText(text, x, y, paint);
                        }

                        @Override
                        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                            bitmaps.add(bitmap);
                            super.drawBitmap(bitmap, src, dst, paint);
                        }
                    };
                });
        // MyThread is an inner class of the activity, so it needs an enclosing instance.
        thread[0] = act.new MyThread(holder, view);
        thread[0].setRunning(true);
        return thread[0];
    }

    private void play(int frames) throws InterruptedException {
        Andrflyball.MyThread thread = thread(frames);
        thread.start();
        // Joining waits for the loop to end, so the recorded lists no longer change during
        // assertions.
        thread.join();
    }

    @Test
    public void launchDrawsStartScreen() throws Exception {
        play(1);
        assertEquals(Arrays.asList("Andrflyball", "Version 2.6 (C) 2021 by Example Dev", "Barcelona vs Madrid",
                "Madrid vs Barcelona", act.getString(R.string.text00)), texts);
    }

    @Test
    public void helpBandShowsHelpUntilAnyTap() throws Exception {
        // A tap in the top tenth of the screen opens help, which shows as inicia -1 with eshelp 0.
        tap(act.xmax / 2, act.ymax / 10);
        assertEquals(-1, act.inicia);
        assertEquals(0, act.eshelp);
        tap(act.xmax / 2, act.ymax / 2);
        play(1);
        assertEquals(Arrays.asList(act.getString(R.string.help00), act.getString(R.string.help01),
                act.getString(R.string.help02), act.getString(R.string.help03), act.getString(R.string.help04),
                act.getString(R.string.help99)), texts);
        // While help is up, a tap in a match band leaves inicia at -1 and picks no match.
        chooseMatch(0);
        assertEquals(0, act.eshelp);
        assertEquals(-1, act.inicia);
    }

    @Test
    public void matchBandsChooseSideImagesAndClock() throws Exception {
        for (int mmind = 0; mmind < 2; mmind++) {
            launch();
            chooseMatch(mmind);
            assertEquals(mmind, act.mmind);
            assertEquals(0, act.inicia);
            assertEquals("00:00:00", view.sstiempo());
            // The bottom team plays BAR: its images are the second pair for mmind 0 and the first for mmind 1.
            int bar = 2 - 2 * mmind;
            assertTrue(act.myloadbm(R.raw.moscatarot2).sameAs(act.mosca[bar]));
            assertTrue(act.myloadbm(R.raw.moscatarot).sameAs(act.mosca[2 - bar]));
            assertTrue(act.myloadbm(R.raw.portero2).sameAs(act.moscaportero[bar]));
            assertTrue(act.myloadbm(R.raw.portero0).sameAs(act.moscaportero[2 - bar]));
            play(1);
            assertEquals(act.getString(R.string.text01), texts.get(0));
            assertEquals(Arrays.asList(act.bbola, act.moscaportero[0], act.mosca[0]), bitmaps.subList(0, 3));
        }
    }

    @Test
    public void kickoffPlaysFrames() throws Exception {
        chooseMatch(0);
        // Once a match is chosen, a centre tap kicks off and sets inicia to 1.
        tap(act.xmax / 2, act.ymax / 2);
        assertEquals(1, act.inicia);
        float x = view.mfly[8].x, y = view.mfly[8].y;
        play(20);
        assertTrue(view.mfly[8].x != x || view.mfly[8].y != y);
        assertEquals(Arrays.asList("BAR:0  MAD:0", view.sstime), texts);
        // One ball bitmap plus one per fly.
        assertEquals(1 + act.NUM_FLY, bitmaps.size());
    }

    @Test
    public void tapLeadsBottomFlyAndKicks() {
        chooseMatch(0);
        tap(act.xmax / 2, act.ymax / 2);
        // A tap on fly 3's position leaves iactivo at 13, while a tap on fly 10 selects 10.
        tap(view.mfly[3].x, view.mfly[3].y);
        assertEquals(13, act.iactivo);
        tap(view.mfly[10].x, view.mfly[10].y);
        assertEquals(10, act.iactivo);
        view.mbola.vx = 1;
        view.mbola.vy = -2;
        // Tapping the active fly scales the ball's velocity: (1, -2) becomes (4, -8).
        tap(view.mfly[10].x, view.mfly[10].y);
        assertEquals(4, view.mbola.vx, 0);
        assertEquals(-8, view.mbola.vy, 0);
    }

    @Test
    public void goalInEachMouthScoresForItsSide() throws Exception {
        for (int mmind = 0; mmind < 2; mmind++) {
            launch();
            chooseMatch(mmind);
            for (int top = 1; top >= 0; top--) {
                tap(act.xmax / 2, act.ymax / 2);
                // Fly 7 is moved off centre so the check can show that a goal puts it back at
                // xmax/2.
                view.mfly[7].x = 0;
                // The ball is placed 20 escalax from the top or bottom edge, and one calcu step
                // registers the goal.
                view.mbola.y = top == 1 ? act.escalax * 20 : act.ymax - act.escalax * 20;
                view.mbola.calcu();
                // BAR plays upward with mmind 0: it scores in the top mouth, MAD in the bottom one.
                assertEquals(mmind == 0 ? 1 : 1 - top, act.bargoles);
                assertEquals(mmind == 0 ? 1 - top : 1, act.madgoles);
                assertEquals(0, act.inicia);
                assertEquals(act.xmax / 2, view.mfly[7].x, 0);
                assertEquals(act.ymax / 2, view.mbola.y, 0);
            }
            play(1);
            assertEquals(act.getString(R.string.text02), texts.get(0));
        }
    }

    @Test
    public void stalledBallRestartsKickoff() throws Exception {
        chooseMatch(0);
        tap(act.xmax / 2, act.ymax / 2);
        // 121 steps of a ball that is not moving still leave play running, and the 122nd step ends
        // it without a goal.
        for (int i = 0; i < 121; i++) {
            view.mbola.calcu();
        }
        assertEquals(1, act.inicia);
        view.mbola.calcu();
        assertEquals(0, act.inicia);
        assertEquals(0, act.bargoles + act.madgoles);
        play(1);
        assertEquals(act.getString(R.string.text03), texts.get(0));
        tap(act.xmax / 2, act.ymax / 2);
        assertEquals(1, act.inicia);
        // The restart tap clears the stall counter.
        assertEquals(0, view.mbola.ticsparado, 0);
    }

    @Test
    public void clockShowsHoursMinutesSeconds() {
        chooseMatch(1);
        // Moving the start back by 1 h 2 min 7 s must format as 01:02:07.
        view.initime -= 3600_000L + 2 * 60_000 + 7_000;
        assertEquals("01:02:07", view.sstiempo());
    }

    @Test
    public void leavingFinishesAndStopsRenderThread() throws Exception {
        Andrflyball.MyThread thread = thread(Integer.MAX_VALUE);
        // The recording thread is injected into the private _thread field so that surfaceCreated
        // starts it.
        Field field = Andrflyball.andrflyballview.class.getDeclaredField("_thread");
        field.setAccessible(true);
        field.set(view, thread);
        view.surfaceCreated(view.getHolder());
        assertTrue(thread.isAlive());
        view.surfaceDestroyed(view.getHolder());
        // surfaceDestroyed returns only after the thread has ended.
        assertFalse(thread.isAlive());
        // Pausing the activity must finish it.
        controller.pause();
        assertTrue(act.isFinishing());
    }
}
